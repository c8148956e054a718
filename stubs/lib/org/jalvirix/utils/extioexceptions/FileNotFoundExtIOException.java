// Replacement of the unavailable utility library: File not found.
package org.jalvirix.utils.extioexceptions;

import java.io.File;

import org.jalvirix.utils.ExtIOException;

public class FileNotFoundExtIOException extends ExtIOException {
    public FileNotFoundExtIOException(final String message, final Throwable cause, final File file) {
        super(cause, IOExceptionType.LOCAL, message != null ? message : "File not found", String.valueOf(file));
    }
}
