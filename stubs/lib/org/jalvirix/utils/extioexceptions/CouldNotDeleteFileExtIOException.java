// Replacement of the unavailable utility library: Could not delete file.
package org.jalvirix.utils.extioexceptions;

import java.io.File;

import org.jalvirix.utils.ExtIOException;

public class CouldNotDeleteFileExtIOException extends ExtIOException {
    public CouldNotDeleteFileExtIOException(final String message, final Throwable cause, final File file) {
        super(cause, IOExceptionType.LOCAL, message != null ? message : "Could not delete file", String.valueOf(file));
    }
}
