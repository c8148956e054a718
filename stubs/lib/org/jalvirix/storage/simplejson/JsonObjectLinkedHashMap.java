// Replacement of the unavailable utility library: JSON object node that keeps the insertion order of its keys.
package org.jalvirix.storage.simplejson;

import java.util.LinkedHashMap;
import java.util.Map;

public class JsonObjectLinkedHashMap extends LinkedHashMap<String, JSonNode> implements JSonObject {
    public JsonObjectLinkedHashMap() {
    }

    public JsonObjectLinkedHashMap(final Map<String, JSonNode> map) {
        super(map);
    }

    protected String toStringKey(final String key) {
        return JSonValue.quote(key);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("{");
        for (final Map.Entry<String, JSonNode> e : entrySet()) {
            if (sb.length() > 1) {
                sb.append(",");
            }
            sb.append(toStringKey(e.getKey())).append(":").append(e.getValue());
        }
        return sb.append("}").toString();
    }
}
