// Replacement of the unavailable utility library: a signature that does not verify (or cannot be made).
package org.jalvirix.utils.crypto;

public class SignatureViolationException extends Exception {
    public SignatureViolationException(final String message) {
        super(message);
    }

    public SignatureViolationException(final Throwable cause) {
        super(cause);
    }

    public SignatureViolationException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
