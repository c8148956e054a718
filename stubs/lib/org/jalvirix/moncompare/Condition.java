// Replacement of the unavailable utility library: a query document in a MongoDB-like condition language, and its evaluation.
package org.jalvirix.moncompare;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.jalvirix.storage.StorableObjectMapper;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.MissingNode;

/**
 * Stored as a JSON object. matches(object) evaluates it against the JSON form of the object (a Storable bean or a
 * map): {"key":value} needs that property to equal value; a property may instead be given an operator object.
 * Operators start with "§" (or "$"): eq, ne, gt, gte, lt, lte, in, nin, exists, regex, not, and, or, and any (some
 * element of an array matches the query). A missing property counts as null for eq/ne/in/nin; numbers compare by
 * value.
 */
public class Condition<T> extends HashMap<String, Object> {
    public boolean matches(final T object) {
        final JsonNode query = StorableObjectMapper.INSTANCE.valueToTree(this);
        return matchDocument(query, StorableObjectMapper.INSTANCE.valueToTree(object));
    }

    private static boolean matchDocument(final JsonNode query, final JsonNode target) {
        for (final Map.Entry<String, JsonNode> e : query.properties()) {
            final String op = operator(e.getKey());
            if (op != null ? !matchOperator(op, e.getValue(), target) : !matchValue(e.getValue(), target == null ? null : target.get(e.getKey()))) {
                return false;
            }
        }
        return true;
    }

    /** value may be null or a MissingNode for a missing property. */
    private static boolean matchValue(final JsonNode expected, final JsonNode value) {
        if (expected.isObject() && expected.size() > 0 && isOperatorObject(expected)) {
            return matchDocument(expected, value == null ? MissingNode.getInstance() : value);
        }
        return same(expected, value);
    }

    private static boolean matchOperator(final String op, final JsonNode arg, final JsonNode value) {
        switch (op) {
        case "eq":
            return same(arg, value);
        case "ne":
            return !same(arg, value);
        case "gt":
            return compare(value, arg) > 0;
        case "gte":
            return compare(value, arg) >= 0;
        case "lt":
            return compare(value, arg) < 0;
        case "lte":
            return compare(value, arg) <= 0;
        case "in":
        case "nin":
            boolean found = false;
            for (final JsonNode n : arg) {
                found |= same(n, value);
            }
            return found == op.equals("in");
        case "exists":
            return arg.asBoolean() == (value != null && !value.isMissingNode());
        case "regex":
            return value != null && value.isValueNode() && !value.isNull() && Pattern.compile(arg.asText()).matcher(value.asText()).matches();
        case "not":
            return !matchValue(arg, value);
        case "any":
            if (value != null && value.isArray()) {
                for (final JsonNode n : value) {
                    if (matchValue(arg, n)) {
                        return true;
                    }
                }
            }
            return false;
        case "and":
        case "or":
            for (final JsonNode q : arg) {
                if (matchValue(q, value) == op.equals("or")) {
                    return op.equals("or");
                }
            }
            return op.equals("and");
        default:
            throw new IllegalArgumentException("Unknown condition operator: " + op);
        }
    }

    private static boolean same(final JsonNode a, final JsonNode b) {
        final boolean aNull = a == null || a.isNull() || a.isMissingNode();
        final boolean bNull = b == null || b.isNull() || b.isMissingNode();
        if (aNull || bNull) {
            return aNull == bNull;
        } else if (a.isNumber() && b.isNumber()) {
            return a.decimalValue().compareTo(b.decimalValue()) == 0;
        }
        return a.equals(b);
    }

    /** Orders numbers by value and text by text; other pairs never match (Integer.MIN_VALUE). */
    private static int compare(final JsonNode value, final JsonNode arg) {
        if (value != null && value.isNumber() && arg.isNumber()) {
            return value.decimalValue().compareTo(arg.decimalValue());
        } else if (value != null && value.isTextual() && arg.isTextual()) {
            return Integer.signum(value.asText().compareTo(arg.asText()));
        }
        return Integer.MIN_VALUE;
    }

    private static boolean isOperatorObject(final JsonNode node) {
        for (final Map.Entry<String, JsonNode> e : node.properties()) {
            if (operator(e.getKey()) == null) {
                return false;
            }
        }
        return true;
    }

    private static String operator(final String key) {
        return key.startsWith("\u00a7") || key.startsWith("$") ? key.substring(1) : null;
    }
}
