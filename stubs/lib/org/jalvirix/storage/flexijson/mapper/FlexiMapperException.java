// Replacement of the unavailable utility library: mapping failure of the flexi mapper and serialiser.
package org.jalvirix.storage.flexijson.mapper;

public class FlexiMapperException extends Exception {
    public FlexiMapperException(final Throwable cause) {
        super(cause);
    }
}
