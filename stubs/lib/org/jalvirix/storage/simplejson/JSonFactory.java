// Replacement of the unavailable utility library: parses JSON text into a simple JSON tree.
package org.jalvirix.storage.simplejson;

import java.io.IOException;
import java.util.Map;

import org.jalvirix.storage.StorableObjectMapper;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * Objects come from createJSonObject() (subclasses may return their own kind, e.g. one that sorts its keys in
 * toString()). Duplicate keys: the last one wins.
 */
public class JSonFactory {
    private final String  json;
    private final boolean debug;

    /**
     * @param debug
     *            kept for the callers; this parser has no debug output
     */
    public JSonFactory(final String json, final boolean debug) {
        this.json = json;
        this.debug = debug;
    }

    protected JSonObject createJSonObject() {
        return new JsonObjectLinkedHashMap();
    }

    public JSonNode parse() throws ParserException {
        final JsonNode tree;
        try {
            tree = StorableObjectMapper.INSTANCE.reader().with(DeserializationFeature.FAIL_ON_TRAILING_TOKENS).readTree(this.json);
        } catch (final IOException | RuntimeException e) {
            throw new ParserException(e);
        }
        if (tree == null || tree.isMissingNode()) {
            throw new ParserException(new IOException("No JSON content" + (this.debug ? ": " + this.json : "")));
        }
        return convert(tree);
    }

    /** Builds the simple tree of a Jackson tree. */
    public JSonNode convert(final JsonNode node) {
        if (node.isObject()) {
            final JSonObject ret = createJSonObject();
            for (final Map.Entry<String, JsonNode> e : node.properties()) {
                ret.put(e.getKey(), convert(e.getValue()));
            }
            return ret;
        } else if (node.isArray()) {
            final JSonArray ret = new JSonArray();
            for (final JsonNode n : node) {
                ret.add(convert(n));
            }
            return ret;
        } else if (node.isNumber()) {
            return JSonValue.number(node.numberValue());
        } else if (node.isBoolean()) {
            return JSonValue.bool(node.booleanValue());
        } else if (node.isNull()) {
            return JSonValue.nullValue();
        }
        return JSonValue.string(node.asText());
    }
}
