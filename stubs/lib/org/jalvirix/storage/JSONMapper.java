// Replacement of the unavailable utility library: object <-> JSON mapper interface.
package org.jalvirix.storage;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writing failures throw StorageException, reading failures JSonMapperException (both unchecked).
 */
public interface JSONMapper {
    byte[] objectToByteArray(Object object);

    String objectToString(Object object);

    <T> T stringToObject(String json, TypeRef<T> type);

    <T> T inputStreamToObject(InputStream in, TypeRef<T> type);

    /** Writes the JSON of object to out; out stays open. */
    void writeObject(OutputStream out, Object object);
}
