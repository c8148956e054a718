// Replacement of the unavailable utility library: Could not write file.
package org.jalvirix.utils.extioexceptions;

import java.io.File;

import org.jalvirix.utils.ExtIOException;

public class CouldNotWriteFileExtIOException extends ExtIOException {
    public CouldNotWriteFileExtIOException(final String message, final Throwable cause, final File file) {
        super(cause, IOExceptionType.LOCAL, message != null ? message : "Could not write file", String.valueOf(file));
    }
}
