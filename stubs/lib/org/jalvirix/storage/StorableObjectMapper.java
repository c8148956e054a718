// Replacement of the unavailable utility library: the Jackson mapper configured for Storable beans, shared by JSonStorage, SimpleMapper, JsonConfig and flexijson.
package org.jalvirix.storage;

import java.io.IOException;
import java.lang.reflect.Type;

import org.jalvirix.storage.converter.SelfJsonConverterForSerialization;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

/**
 * Bean rules: properties are public getX/isX getters and public setX setters (never fields, never the "_" helper
 * methods); a property without a setter is written but not read; the no-arg constructor may be private or
 * protected; enums by name; unknown JSON properties are ignored; nulls are written; dates as milliseconds.
 */
public final class StorableObjectMapper {
    public static final ObjectMapper INSTANCE = create();

    private StorableObjectMapper() {
    }

    private static ObjectMapper create() {
        final SimpleModule module = new SimpleModule("Storable");
        module.addSerializer(SelfJsonConverterForSerialization.class, new JsonSerializer<SelfJsonConverterForSerialization>() {
            @Override
            public void serialize(final SelfJsonConverterForSerialization value, final JsonGenerator gen, final SerializerProvider provider) throws IOException {
                provider.defaultSerializeValue(value.convertForSerialization(provider), gen);
            }
        });
        return JsonMapper.builder()
                .visibility(PropertyAccessor.FIELD, Visibility.NONE)
                .visibility(PropertyAccessor.GETTER, Visibility.PUBLIC_ONLY)
                .visibility(PropertyAccessor.IS_GETTER, Visibility.PUBLIC_ONLY)
                .visibility(PropertyAccessor.SETTER, Visibility.PUBLIC_ONLY)
                .visibility(PropertyAccessor.CREATOR, Visibility.NONE)
                .disable(MapperFeature.USE_GETTERS_AS_SETTERS)
                .disable(MapperFeature.INFER_PROPERTY_MUTATORS)
                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
                .addModule(module)
                .build();
    }

    public static JavaType type(final Type type) {
        return INSTANCE.getTypeFactory().constructType(type);
    }
}
