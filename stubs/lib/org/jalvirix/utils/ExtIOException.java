// Replacement of the unavailable utility library: IOException that tells where it happened (type) and on which path.
package org.jalvirix.utils;

import java.io.IOException;

public class ExtIOException extends IOException {
    public enum IOExceptionType {
        /** A problem of the local file system. */
        LOCAL
    }

    private final IOExceptionType type;
    private final String          pathInfo;

    /** Returns e itself when it already is an ExtIOException, else wraps it. */
    public static ExtIOException getInstance(final Throwable e, final IOExceptionType type) {
        if (e instanceof ExtIOException) {
            return (ExtIOException) e;
        }
        return new ExtIOException(e, type);
    }

    public ExtIOException(final Throwable cause, final IOExceptionType type) {
        this(cause, type, null, null);
    }

    public ExtIOException(final Throwable cause, final IOExceptionType type, final String pathInfo) {
        this(cause, type, null, pathInfo);
    }

    public ExtIOException(final Throwable cause, final IOExceptionType type, final String message, final String pathInfo) {
        super(message != null ? message : cause == null ? null : cause.toString(), cause);
        this.type = type;
        this.pathInfo = pathInfo;
    }

    public ExtIOException(final String message, final IOExceptionType type, final String pathInfo) {
        this(null, type, message, pathInfo);
    }

    @Override
    public String getMessage() {
        final String msg = super.getMessage();
        return pathInfo == null ? msg : msg == null ? pathInfo : msg + " (" + pathInfo + ")";
    }
}
