/*
 * Checked exception for failures while cleaning up or resolving action paths; it wraps a cause,
 * carries a message, or both.
 */
package org.jalvirix.updatesys.client.install;

import org.jalvirix.utils.ExtIOException;

public class CleanupException extends Exception {
    private static final long serialVersionUID = 8931007495738043998L;

    public CleanupException(final Throwable e) {
        super(e);
    }

    public CleanupException(final String string) {
        super(string);
    }

    public CleanupException(final String string, final ExtIOException e1) {
        super(string, e1);
    }

}
