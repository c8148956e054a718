/*
 * Produces and checks signatures that bind a zip or jar file to a revision number and a relative
 * path. There are two formats. V1 signs a random salt, a header text and then every entry name and
 * entry content in name order, all through fillSig. V2 signs the header text plus the hex SHA-256
 * digest that getContentSHA256 computes over the same entry stream, through AWSign. create picks
 * V1 only when setCompatibilityModeV1(true) was called beforehand. verify reads the sibling
 * ".jarSignature" file, checks its revision and chooses the branch by an optional fourth line
 * "V2".
 */
package org.jalvirix.updatesys.transport.exchange;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jalvirix.exceptions.WTFException;
import org.jalvirix.utils.IO;
import org.jalvirix.utils.Regex;
import org.jalvirix.utils.crypto.AWSign;
import org.jalvirix.utils.crypto.SignatureViolationException;
import org.jalvirix.utils.encoding.Base64;
import org.jalvirix.utils.formatter.HexFormatter;

/**
 * The JarSignature class is used to create and verify the program's sign
 *
 */
public class JarSignature {
    public enum JARDIFFSUPPORT {
        NONE,
        DEPRECATED,
        V2
    }
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private final File file;
    private final int revision;
    private final String path;
    /**
     * Selects the format create emits; verify ignores this flag and goes by the text of the
     * signature file.
     */
    private boolean compatibilityModeV1 = false;
    /**
     * Cached digest of the archive entries; a value passed to the constructor is used as-is, and
     * the file is then never read to compute it.
     */
    private byte[] contentSHA256 = null;

    public JarSignature(File f, int revision, String rel) {
        this(f, revision, rel, null);
    }

    public File getFile() {
        return file;
    }

    public String getPath() {
        return path;
    }

    public int getRevision() {
        return revision;
    }

    public JarSignature(File f, int revision, String rel, byte[] contentSHA256) {
        this.file = f;
        this.revision = revision;
        // Only one trailing slash is removed: "lib/" becomes "lib", but "lib//" becomes "lib/".
        // The path is part of the signed text, so signer and verifier must normalize it alike.
        if (rel.endsWith("/")) {
            rel = rel.substring(0, rel.length() - 1);
        }
        this.path = rel;
        this.contentSHA256 = contentSHA256;
    }

    public byte[] create(PrivateKey privateKey) throws SignatureViolationException {
        if (isCompatibilityModeV1()) {
            return this.createV1(privateKey);
        }
        return this.createV2(privateKey);
    }

    public byte[] createV1(PrivateKey privateKey) throws SignatureViolationException {
        // The path is signed but not written to the output; the verifier supplies its own path, so
        // a signature matches only the same relative location.
        final String toSign = "J\r\n" + getRevision() + "\r\n" + getPath();
        try {
            Signature sig;

            sig = Signature.getInstance("Sha256WithRSA");
            sig.initSign(privateKey);
            // salt and sign.
            byte[] saltBytes = AWSign.get16ByteSalt(true);
            // The salt is fed before the header and the entries, so verify must update with the
            // same salt bytes first.
            sig.update(saltBytes);
            fillSig(sig, toSign);
            final byte[] ret = sig.sign();
            // The output holds the salt followed by the RSA signature. verify splits it by
            // treating the last 256 bytes as the signature, e.g. a 272-byte value gives 16 salt
            // bytes and 256 signature bytes.
            final byte[] signature = new byte[ret.length + saltBytes.length];
            System.arraycopy(saltBytes, 0, signature, 0, saltBytes.length);
            System.arraycopy(ret, 0, signature, saltBytes.length, ret.length);
            StringBuilder sb = new StringBuilder();
            // The result is three CRLF-separated lines: "J", the revision, and the Base64 of salt
            // plus signature. There is no fourth line, which sends verify to the V1 branch.
            sb.append("J\r\n");
            sb.append(getRevision());
            sb.append("\r\n");
            sb.append(Base64.encodeToString(signature, false));
            return sb.toString().getBytes(UTF8);
        } catch (Exception e) {
            throw new SignatureViolationException(e);
        }
    }

    public byte[] createV2(PrivateKey privateKey) throws SignatureViolationException {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("J\r\n");
            sb.append(getRevision());
            sb.append("\r\n");
            // getContentSHA256 may open and read the whole archive here unless a digest was given
            // to the constructor; its hex form ends the signed text.
            final String toSign = "J\r\n" + getRevision() + "\r\n" + getPath() + "\r\n" + HexFormatter.byteArrayToHex(getContentSHA256());
            byte[] v2Signature = AWSign.createSign(toSign.getBytes(UTF8), privateKey, true);
            sb.append(Base64.encodeToString(v2Signature, false));
            sb.append("\r\n");
            // This fourth line "V2" is what makes verify take the digest-based branch.
            sb.append("V2");
            return sb.toString().getBytes(UTF8);
        } catch (Exception e) {
            throw new SignatureViolationException(e);
        }
    }

    /**
     * Feeds toSign and then every entry to sig. Entries are sorted by name, so the byte stream and
     * thus the signature do not depend on the order in which entries are stored in the zip. Each
     * entry contributes "D," or "J," plus its name, and regular entries also add their
     * uncompressed content. Any change to this sequence invalidates every existing V1 signature.
     */
    protected void fillSig(Signature sig, final String toSign) throws IOException, UnsupportedEncodingException, SignatureException, NoSuchAlgorithmException, InvalidKeyException {
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(getFile());
            final ArrayList<ZipEntry> list = new ArrayList<ZipEntry>();
            final Enumeration<? extends ZipEntry> enume = zipFile.entries();
            while (enume.hasMoreElements()) {
                final ZipEntry jarEntry = enume.nextElement();

                list.add(jarEntry);
            }
            Collections.sort(list, new Comparator<ZipEntry>() {
                @Override
                public int compare(ZipEntry entry1, ZipEntry entry2) {
                    return entry1.getName().compareTo(entry2.getName());
                }
            });
            InputStream input = null;
            sig.update(toSign.getBytes(UTF8));
            final byte[] buffer = new byte[32767];
            int len;
            for (final ZipEntry e : list) {
                if (e.isDirectory()) {
                    sig.update("D,".getBytes(UTF8));
                    sig.update(e.getName().getBytes(UTF8));
                } else {
                    sig.update("J,".getBytes(UTF8));
                    sig.update(e.getName().getBytes(UTF8));
                    input = zipFile.getInputStream(e);
                    try {
                        while ((len = input.read(buffer)) != -1) {
                            if (len > 0) {
                                sig.update(buffer, 0, len);
                            }
                        }
                    } finally {
                        try {
                            input.close();
                        } catch (final Exception e1) {
                        }
                    }
                }
            }
        } finally {
            if (zipFile != null) {
                zipFile.close();
            }
        }
    }

    /**
     * Builds the same per-entry byte sequence as fillSig, minus the leading header text, and feeds
     * it to SHA-256. The result is cached, so later calls, including verify, reuse it. Any change
     * to this sequence breaks every existing V2 signature.
     */
    public byte[] getContentSHA256() throws IOException {
        if (this.contentSHA256 != null) {
            return contentSHA256;
        }
        final File file = getFile();
        // isFile is false for directories and for missing paths, so both are rejected before
        // ZipFile is opened.
        if (!file.isFile()) {
            throw new WTFException("ContentSHA256 of directory!?");
        }
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(file);
            final ArrayList<ZipEntry> list = new ArrayList<ZipEntry>();
            final Enumeration<? extends ZipEntry> enume = zipFile.entries();
            while (enume.hasMoreElements()) {
                final ZipEntry jarEntry = enume.nextElement();

                list.add(jarEntry);
            }
            Collections.sort(list, new Comparator<ZipEntry>() {
                @Override
                public int compare(ZipEntry entry1, ZipEntry entry2) {
                    return entry1.getName().compareTo(entry2.getName());
                }
            });
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            final byte[] buffer = new byte[32767];
            int len;
            InputStream is = null;
            for (final ZipEntry e : list) {
                if (e.isDirectory()) {
                    md.update("D,".getBytes(UTF8));
                    md.update(e.getName().getBytes(UTF8));
                } else {
                    md.update("J,".getBytes(UTF8));
                    md.update(e.getName().getBytes(UTF8));
                    is = zipFile.getInputStream(e);
                    try {
                        while ((len = is.read(buffer)) != -1) {
                            if (len > 0) {
                                md.update(buffer, 0, len);
                            }
                        }
                    } finally {
                        try {
                            is.close();
                        } catch (final Exception e1) {
                        }
                    }
                }
            }
            this.contentSHA256 = md.digest();
            return this.contentSHA256;
        } catch (NoSuchAlgorithmException e) {
            // A missing SHA-256 provider is reported as IOException, matching the declared
            // exceptions.
            throw new IOException(e);
        } finally {
            if (zipFile != null) {
                zipFile.close();
            }
        }
    }

    public boolean isCompatibilityModeV1() {
        return this.compatibilityModeV1;
    }

    public String readSignatureString() throws IOException {
        // The signature is read from a file next to the archive, e.g. /x/app.jar is checked
        // against /x/app.jar.jarSignature. Surrounding whitespace is trimmed before the text is
        // split into lines.
        return IO.readFileToTrimmedString(new File(getFile().getAbsolutePath() + ".jarSignature"));
    }

    public void setCompatibilityModeV1(boolean compatibilityModeV1) {
        this.compatibilityModeV1 = compatibilityModeV1;
    }

    public void verify(PublicKey key) throws SignatureViolationException {
        try {
            String[] lines = Regex.getLines(readSignatureString());
            // lines[0] is expected to be "J" but is not checked; lines[1] holds the revision and
            // lines[2] the Base64 signature.
            int signatureRevision = Integer.parseInt(lines[1]);
            byte[] signature = Base64.decode(lines[2]);
            // A revision of -1 in the signature file skips this match; any other value must equal
            // this object's revision.
            if (signatureRevision != -1 && signatureRevision != this.getRevision()) {
                throw new SignatureViolationException(Arrays.toString(lines) + " does not match " + getFile() + " (Revision Mismatch " + this.getRevision() + "!=" + signatureRevision + ")");

            }
            if (lines.length >= 4 && "V2".equals(lines[3])) {
                // The V2 text uses this object's revision rather than the one in the file, so a -1
                // entry is checked against the local revision. This branch checks no return value;
                // only an exception from AWSign.verify makes verify fail.
                final String toSign = "J\r\n" + getRevision() + "\r\n" + getPath() + "\r\n" + HexFormatter.byteArrayToHex(getContentSHA256());
                AWSign.verify(toSign.getBytes(UTF8), key, signature, true);
            } else {
                // The V1 text uses the revision read from the file, so a -1 signature verifies
                // only if -1 was in the text it signed.
                final String toSign = "J\r\n" + signatureRevision + "\r\n" + getPath();
                Signature sig = Signature.getInstance("Sha256WithRSA");
                sig.initVerify(key);
                // signature format here is salt + 256 byte signature
                byte[] tmp = new byte[signature.length - 256];
                System.arraycopy(signature, 0, tmp, 0, tmp.length);
                final byte[] ret = new byte[256];
                System.arraycopy(signature, signature.length - 256, ret, 0, ret.length);
                signature = ret;
                sig.update(tmp);
                tmp = null;
                fillSig(sig, toSign);
                if (sig.verify(signature)) {
                    return;
                }
                throw new SignatureViolationException("Sig Check Failed");
            }
        } catch (SignatureViolationException e) {
            // Errors are rethrown with the path added to the message, and a cause, when present,
            // is kept.
            if (e.getCause() == null) {
                throw new SignatureViolationException("Path:" + getPath() + "|" + e.getMessage());
            }
            throw new SignatureViolationException("Path:" + getPath(), e.getCause());
        } catch (Exception e) {
            throw new SignatureViolationException("Path:" + getPath(), e.getCause());
        }
    }

}
