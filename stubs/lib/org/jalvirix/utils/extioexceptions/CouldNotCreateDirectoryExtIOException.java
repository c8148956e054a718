// Replacement of the unavailable utility library: Could not create directory.
package org.jalvirix.utils.extioexceptions;

import java.io.File;

import org.jalvirix.utils.ExtIOException;

public class CouldNotCreateDirectoryExtIOException extends ExtIOException {
    public CouldNotCreateDirectoryExtIOException(final String message, final Throwable cause, final File file) {
        super(cause, IOExceptionType.LOCAL, message != null ? message : "Could not create directory", String.valueOf(file));
    }
}
