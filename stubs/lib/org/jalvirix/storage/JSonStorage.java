// Replacement of the unavailable utility library: the static JSON facade (compact JSON, see StorableObjectMapper for the bean rules).
package org.jalvirix.storage;

public class JSonStorage {
    private static final SimpleMapper MAPPER = new SimpleMapper();
    private static final SimpleMapper PRETTY = new SimpleMapper();
    static {
        MAPPER.setPrettyPrintEnabled(false);
    }

    public static JSONMapper getMapper() {
        return MAPPER;
    }

    /** Null or the JSON text null give null; bad JSON or a type mismatch throw JSonMapperException. */
    public static <T> T restoreFromString(final String json, final TypeRef<T> type) {
        return MAPPER.stringToObject(json, type);
    }

    public static String serializeToJson(final Object object) throws StorageException {
        return MAPPER.objectToString(object);
    }

    public static byte[] serializeToJsonByteArray(final Object object) throws StorageException {
        return MAPPER.objectToByteArray(object);
    }

    /** Pretty JSON for log and console output; String.valueOf(object) when it cannot be mapped. */
    public static String toString(final Object object) {
        try {
            return PRETTY.objectToString(object);
        } catch (final StorageException e) {
            return String.valueOf(object);
        }
    }
}
