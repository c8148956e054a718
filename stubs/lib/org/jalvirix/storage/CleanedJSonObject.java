// Replacement of the unavailable utility library: a Storable as a JSON-ready map without the values it would have anyway.
package org.jalvirix.storage;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class CleanedJSonObject {
    private final Object storable;

    public CleanedJSonObject(final Object storable) {
        this.storable = storable;
    }

    /**
     * The properties of the object as a map, leaving out those equal to the ones of a new instance (made with the
     * no-arg constructor), also inside nested objects. Reading the map back into the type gives the same object.
     */
    public Object storableToMap() throws NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
        final Constructor<?> constructor = this.storable.getClass().getDeclaredConstructor();
        constructor.setAccessible(true);
        final JsonNode defaults = StorableObjectMapper.INSTANCE.valueToTree(constructor.newInstance());
        final JsonNode tree = StorableObjectMapper.INSTANCE.valueToTree(this.storable);
        strip(tree, defaults);
        return StorableObjectMapper.INSTANCE.convertValue(tree, Object.class);
    }

    private static void strip(final JsonNode tree, final JsonNode defaults) {
        if (!(tree instanceof ObjectNode) || !(defaults instanceof ObjectNode)) {
            return;
        }
        for (final Iterator<Map.Entry<String, JsonNode>> it = tree.properties().iterator(); it.hasNext();) {
            final Map.Entry<String, JsonNode> e = it.next();
            final JsonNode def = defaults.get(e.getKey());
            if (e.getValue().equals(def)) {
                it.remove();
            } else {
                strip(e.getValue(), def);
            }
        }
    }
}
