/*
 * Checked exception for update transport failures; Pkg wraps unparseable or unusable server
 * replies in it.
 */
package org.jalvirix.updatesys.transport;

public class TransportException extends Exception {

    public TransportException(final String message) {
        super(message);
    }

    public TransportException(final String message, final Throwable cause) {
        super(message, cause);

    }

    public TransportException(final Throwable cause) {
        super(cause);
    }

}
