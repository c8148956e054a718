// Replacement of the unavailable utility library: failure of the object to JSON-tree mapper.
package org.jalvirix.storage.simplejson.mapper;

public class MapperException extends Exception {
    public MapperException(final Throwable cause) {
        super(cause);
    }
}
