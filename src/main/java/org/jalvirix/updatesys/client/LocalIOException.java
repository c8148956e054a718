/*
 * Deprecated ExtIOException subtype whose constructors all tag the exception with
 * IOExceptionType.LOCAL, optionally adding a message and path info.
 */
package org.jalvirix.updatesys.client;

import java.io.File;

import org.jalvirix.utils.ExtIOException;

/**
 * Marks an IO Exception as local
 * 
 *
 */
@Deprecated
public class LocalIOException extends ExtIOException {

    private LocalIOException(final Exception e) {
        super(e, IOExceptionType.LOCAL);

    }

    private LocalIOException(final Exception e, String message) {
        super(e, IOExceptionType.LOCAL, message);
    }

    public static LocalIOException getInstance(final Exception e) {

        // An exception that already is a LocalIOException is returned unchanged instead of being
        // wrapped again.
        if (e instanceof LocalIOException) {
            return (LocalIOException) e;
        }

        return new LocalIOException(e);
    }

    public LocalIOException(Exception e, String string, String pathinfo) {
        super(e, IOExceptionType.LOCAL, string, pathinfo);

    }

    public LocalIOException(String string, String pathinfo) {
        super(string, IOExceptionType.LOCAL, pathinfo);
    }

    public LocalIOException(String string, File localFile) {
        // localFile must not be null, because its absolute path becomes the path info.
        this(string, localFile.getAbsolutePath());

    }
}
