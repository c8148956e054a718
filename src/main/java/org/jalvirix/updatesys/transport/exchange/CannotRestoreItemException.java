/*
 * A checked exception with an optional wrapped cause and no message or state of its own.
 */
package org.jalvirix.updatesys.transport.exchange;

public class CannotRestoreItemException extends Exception {

    private static final long serialVersionUID = 1L;

    public CannotRestoreItemException() {
    }

    public CannotRestoreItemException(final Throwable e) {
        super(e);
    }

}
