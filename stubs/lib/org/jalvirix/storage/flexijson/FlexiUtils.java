// Replacement of the unavailable utility library: pretty JSON output for the developer tools.
package org.jalvirix.storage.flexijson;

import java.lang.reflect.AnnotatedElement;
import java.util.Arrays;
import java.util.Collection;

import org.jalvirix.storage.Storable;
import org.jalvirix.storage.StorableDoc;
import org.jalvirix.storage.StorableObjectMapper;
import org.jalvirix.storage.converter.SelfJsonConverterForSerialization;
import org.jalvirix.storage.flexijson.mapper.FlexiMapperException;
import org.jalvirix.storage.simplejson.JSonValue;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.introspect.AnnotatedMember;
import com.fasterxml.jackson.databind.introspect.BeanPropertyDefinition;

public class FlexiUtils {
    public static String serializeToPrettyJson(final Object object) throws FlexiMapperException {
        try {
            return StorableObjectMapper.INSTANCE.writerWithDefaultPrettyPrinter().writeValueAsString(object).replace("\r\n", "\n");
        } catch (final JsonProcessingException e) {
            throw new FlexiMapperException(e);
        }
    }

    /**
     * Pretty JSON of the object in config file style: the @StorableDoc text of the type and of each property (on
     * its getter or its field) is written as // comment lines above it, also inside nested Storables.
     */
    public static String serializeConfigStorable(final Object object) throws FlexiMapperException {
        final StringBuilder sb = new StringBuilder();
        if (object != null) {
            appendDoc(sb, "", object.getClass().getAnnotation(StorableDoc.class));
        }
        write(sb, object, "");
        return sb.toString();
    }

    private static void write(final StringBuilder sb, final Object value, final String indent) throws FlexiMapperException {
        if (value instanceof Storable && !(value instanceof SelfJsonConverterForSerialization) && !(value instanceof java.util.Map)) {
            final BeanDescription bean = StorableObjectMapper.INSTANCE.getSerializationConfig().introspect(StorableObjectMapper.type(value.getClass()));
            sb.append("{");
            boolean first = true;
            for (final BeanPropertyDefinition p : bean.findProperties()) {
                final AnnotatedMember getter = p.getAccessor();
                if (getter == null) {
                    continue;
                }
                sb.append(first ? "\n" : ",\n");
                first = false;
                appendDoc(sb, indent + "  ", findDoc(value.getClass(), p));
                sb.append(indent).append("  ").append(JSonValue.quote(p.getName())).append(" : ");
                try {
                    write(sb, getter.getValue(value), indent + "  ");
                } catch (final IllegalArgumentException e) {
                    throw new FlexiMapperException(e);
                }
            }
            sb.append(first ? "" : "\n" + indent).append("}");
        } else if (items(value) != null && Arrays.stream(items(value)).anyMatch(o -> o instanceof Storable)) {
            final Object[] items = items(value);
            sb.append("[");
            for (int i = 0; i < items.length; i++) {
                sb.append(i == 0 ? "\n" : ",\n").append(indent).append("  ");
                write(sb, items[i], indent + "  ");
            }
            sb.append("\n").append(indent).append("]");
        } else {
            sb.append(serializeToPrettyJson(value).replace("\n", "\n" + indent));
        }
    }

    /** The items of a collection or an object array, else null. */
    private static Object[] items(final Object value) {
        if (value instanceof Collection) {
            return ((Collection<?>) value).toArray();
        }
        return value instanceof Object[] ? (Object[]) value : null;
    }

    private static StorableDoc findDoc(final Class<?> type, final BeanPropertyDefinition p) {
        final AnnotatedElement getter = p.getAccessor().getAnnotated();
        if (getter.isAnnotationPresent(StorableDoc.class)) {
            return getter.getAnnotation(StorableDoc.class);
        }
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(p.getInternalName()).getAnnotation(StorableDoc.class);
            } catch (final NoSuchFieldException e) {
                // look in the super class
            }
        }
        return null;
    }

    private static void appendDoc(final StringBuilder sb, final String indent, final StorableDoc doc) {
        if (doc != null) {
            for (final String line : doc.value().split("\r?\n")) {
                sb.append(indent).append("// ").append(line).append("\n");
            }
        }
    }
}
