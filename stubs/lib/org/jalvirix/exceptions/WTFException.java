// Replacement of the unavailable utility library: unchecked "should never happen" exception.
package org.jalvirix.exceptions;

public class WTFException extends RuntimeException {
    public WTFException() {
        super();
    }

    public WTFException(final String message) {
        super(message);
    }

    public WTFException(final Throwable cause) {
        super(cause);
    }
}
