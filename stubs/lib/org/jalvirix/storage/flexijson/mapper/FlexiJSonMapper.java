// Replacement of the unavailable utility library: maps a FlexiJSonNode to an object.
package org.jalvirix.storage.flexijson.mapper;

import java.io.IOException;

import org.jalvirix.storage.StorableObjectMapper;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.storage.flexijson.FlexiJSonNode;

public class FlexiJSonMapper {
    public <T> T jsonToObject(final FlexiJSonNode node, final TypeRef<?> type) throws FlexiMapperException {
        try {
            return StorableObjectMapper.INSTANCE.readerFor(StorableObjectMapper.type(type.getType())).readValue(node.getJsonNode());
        } catch (final IOException | IllegalArgumentException e) {
            throw new FlexiMapperException(e);
        }
    }
}
