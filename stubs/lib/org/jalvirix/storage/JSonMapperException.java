// Replacement of the unavailable utility library: unchecked failure to read JSON into an object (bad JSON or a type mismatch).
package org.jalvirix.storage;

public class JSonMapperException extends RuntimeException {
    public JSonMapperException(final Throwable cause) {
        super(cause);
    }
}
