// Replacement of the unavailable utility library: maps an object (Storable bean, map, list, value) to a simple JSON tree.
package org.jalvirix.storage.simplejson.mapper;

import org.jalvirix.storage.StorableObjectMapper;
import org.jalvirix.storage.simplejson.JSonFactory;
import org.jalvirix.storage.simplejson.JSonNode;

public class JSonMapper {
    public JSonNode create(final Object object) throws MapperException {
        try {
            return new JSonFactory(null, false).convert(StorableObjectMapper.INSTANCE.valueToTree(object));
        } catch (final IllegalArgumentException e) {
            throw new MapperException(e);
        }
    }
}
