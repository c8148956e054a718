/*
 * Signs, verifies and hashes JSON text in a canonical form. The text is parsed into objects whose
 * toString writes keys in one sorted order, top-level keys named in the ignore list are dropped,
 * and the resulting string is encoded as UTF-8 before signing, verifying or hashing. create and
 * verifyParsed both go through parseAndCleanJSon, so a signature from create checks out in
 * verifyParsed whenever both sides pass the same ignore names, whatever key order the incoming
 * text had.
 */
package org.jalvirix.updatesys.transport.exchange.signature;

import java.nio.charset.Charset;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

import org.jalvirix.exceptions.WTFException;
import org.jalvirix.storage.simplejson.JSonFactory;
import org.jalvirix.storage.simplejson.JSonNode;
import org.jalvirix.storage.simplejson.JSonObject;
import org.jalvirix.storage.simplejson.JsonObjectLinkedHashMap;
import org.jalvirix.storage.simplejson.ParserException;
import org.jalvirix.utils.Hash;
import org.jalvirix.utils.crypto.AWSign;
import org.jalvirix.utils.crypto.SignatureViolationException;
import org.jalvirix.utils.encoding.Base64;

public class JSONSignaturefactory {
    /**
     * Parser that builds every JSON object through createJSonObject as a SortedJSonObject, which
     * makes the later toString output independent of input key order.
     */
    public static class SortedJsonFactory extends JSonFactory {
        public SortedJsonFactory(String json) {
            super(json, false);
        }

        @Override
        protected JSonObject createJSonObject() {
            return new SortedJSonObject();
        }
    }

    public static class SortedJSonObject extends JsonObjectLinkedHashMap {
        public SortedJSonObject() {
        }

        public SortedJSonObject(Map<String, JSonNode> map) {
            super(map);
        }

        /**
         * Writes keys in SORTER order; values are written with their own toString.
         */
        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append("{");
            final ArrayList<String> keys = new ArrayList<String>(keySet());
            Collections.sort(keys, SORTER);
            for (final String key : keys) {
                // The builder already holds the opening brace, so a length above one means an
                // entry was written and a comma must come first.
                if (sb.length() > 1) {
                    sb.append(",");
                }
                final JSonNode next = get(key);
                sb.append(toStringKey(key));
                sb.append(":");
                sb.append(next.toString());
            }
            sb.append("}");
            return sb.toString();
        }
    }

    private final static Charset  UTF8    = Charset.forName("UTF-8");
    public static final int       VERSION = 1;

    /**
     * Returns the Base64 text of the signature over the sorted JSON bytes; a parse error surfaces
     * as SignatureViolationException.
     */
    public static String create(String json, PrivateKey priv, String... ignore) throws SignatureViolationException {
        final JSonNode mapped = parseAndCleanJSon(json, ignore);
        return Base64.encodeToString(AWSign.createSign(mapped.toString().getBytes(UTF8), priv, true));
    }

    protected static JSonNode parseAndCleanJSon(String json, String... ignore) throws SignatureViolationException {
        JSonNode mapped;
        try {
            mapped = new SortedJsonFactory(json).parse();
        } catch (ParserException e) {
            throw new SignatureViolationException(e);
        }

        // Only keys at the top level are removed; a null ignore array or a root that is not an
        // object, such as an array, leaves the tree as parsed.
        if (ignore != null && mapped instanceof JSonObject) {
            for (final String s : ignore) {
                ((JSonObject) mapped).remove(s);
            }
        }

        return mapped;
    }

    /**
     * Orders by UTF-16 code units, then by length, so a prefix sorts first: "ab" comes before
     * "abc" because the loop finds no difference and 2 - 3 is negative.
     */
    private final static Comparator<? super String> SORTER = new Comparator<String>() {
        @Override
        public int compare(String s1, String s2) {

            int n1 = s1.length();
            int n2 = s2.length();
            int min = Math.min(n1, n2);
            for (int i = 0; i < min; i++) {
                char c1 = s1.charAt(i);
                char c2 = s2.charAt(i);
                if (c1 != c2) {
                    // Both chars are 16-bit values, so their difference cannot overflow an int.
                    return c1 - c2;
                }
            }
            return n1 - n2;

        }
    };

    public static void verifyParsed(String json, String signature, PublicKey pub, String... ignore) throws SignatureViolationException {
        // A missing signature is rejected before any parsing is done.
        if (signature == null) {
            throw new SignatureViolationException("signature is null");
        }
        final JSonNode mapped = parseAndCleanJSon(json, ignore);
        final String sortedJson = mapped.toString();
        try {
            AWSign.verify(sortedJson.getBytes(UTF8), pub, Base64.decode(signature), true);
        } catch (SignatureViolationException e) {
            // Attaches the canonical JSON that was checked as a suppressed exception with an empty
            // stack trace, so the failure shows exactly which text was verified.
            final Exception stack = new Exception("JSON: " + sortedJson);
            stack.setStackTrace(new StackTraceElement[0]);
            e.addSuppressed(stack);
            throw e;
        }
    }

    public static String getDataHashSha256(String json, String... ignore) {
        JSonNode mapped;
        try {
            mapped = parseAndCleanJSon(json, ignore);
        } catch (SignatureViolationException e) {
            throw new WTFException(e);
        }
        return Hash.getSHA256(mapped.toString());

    }
}
