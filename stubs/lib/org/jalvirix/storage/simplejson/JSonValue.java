// Replacement of the unavailable utility library: JSON string, number, boolean or null node.
package org.jalvirix.storage.simplejson;

public class JSonValue implements JSonNode {
    private final String json;

    private JSonValue(final String json) {
        this.json = json;
    }

    public static JSonValue string(final String value) {
        return new JSonValue(quote(value));
    }

    /** Integral numbers as plain digits, floating point ones as Double.toString / Float.toString. */
    public static JSonValue number(final Number value) {
        return new JSonValue(value.toString());
    }

    public static JSonValue bool(final boolean value) {
        return new JSonValue(String.valueOf(value));
    }

    public static JSonValue nullValue() {
        return new JSonValue("null");
    }

    /** Quotes s: escapes '"', '\\' and the control characters, leaves all other characters as they are. */
    public static String quote(final String s) {
        final StringBuilder sb = new StringBuilder(s.length() + 2).append('"');
        for (int i = 0; i < s.length(); i++) {
            final char c = s.charAt(i);
            switch (c) {
            case '"':
                sb.append("\\\"");
                break;
            case '\\':
                sb.append("\\\\");
                break;
            case '\n':
                sb.append("\\n");
                break;
            case '\r':
                sb.append("\\r");
                break;
            case '\t':
                sb.append("\\t");
                break;
            case '\b':
                sb.append("\\b");
                break;
            case '\f':
                sb.append("\\f");
                break;
            default:
                if (c < 0x20) {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
        }
        return sb.append('"').toString();
    }

    @Override
    public String toString() {
        return this.json;
    }
}
