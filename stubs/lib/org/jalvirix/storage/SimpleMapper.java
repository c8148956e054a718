// Replacement of the unavailable utility library: the default JSONMapper (Jackson underneath, see StorableObjectMapper).
package org.jalvirix.storage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.jalvirix.storage.simplejson.mapper.JSonMapper;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectWriter;

public class SimpleMapper implements JSONMapper {
    private volatile boolean prettyPrintEnabled = true;

    public void setPrettyPrintEnabled(final boolean prettyPrintEnabled) {
        this.prettyPrintEnabled = prettyPrintEnabled;
    }

    /** The object to JSON-tree mapper (simplejson nodes, whose toString() is the JSON). */
    public JSonMapper getMapper() {
        return new JSonMapper();
    }

    private ObjectWriter writer() {
        final ObjectWriter writer = StorableObjectMapper.INSTANCE.writer().without(JsonGenerator.Feature.AUTO_CLOSE_TARGET);
        return this.prettyPrintEnabled ? writer.withDefaultPrettyPrinter() : writer;
    }

    @Override
    public byte[] objectToByteArray(final Object object) {
        try {
            return writer().writeValueAsBytes(object);
        } catch (final IOException e) {
            throw new StorageException(e);
        }
    }

    @Override
    public String objectToString(final Object object) {
        try {
            return writer().writeValueAsString(object);
        } catch (final IOException e) {
            throw new StorageException(e);
        }
    }

    @Override
    public <T> T stringToObject(final String json, final TypeRef<T> type) {
        if (json == null) {
            return null;
        }
        try {
            return StorableObjectMapper.INSTANCE.readValue(json, StorableObjectMapper.type(type.getType()));
        } catch (final IOException | IllegalArgumentException e) {
            throw new JSonMapperException(e);
        }
    }

    @Override
    public <T> T inputStreamToObject(final InputStream in, final TypeRef<T> type) {
        try {
            return StorableObjectMapper.INSTANCE.readValue(in, StorableObjectMapper.type(type.getType()));
        } catch (final IOException | IllegalArgumentException e) {
            throw new JSonMapperException(e);
        }
    }

    @Override
    public void writeObject(final OutputStream out, final Object object) {
        try {
            writer().writeValue(out, object);
        } catch (final IOException e) {
            throw new StorageException(e);
        }
    }
}
