// Replacement of the unavailable utility library: Could not rename file.
package org.jalvirix.utils.extioexceptions;

import java.io.File;

import org.jalvirix.utils.ExtIOException;

public class CouldNotRenameFile extends ExtIOException {
    public CouldNotRenameFile(final String message, final Throwable cause, final File dest, final File source) {
        super(cause, IOExceptionType.LOCAL, message != null ? message : "Could not rename file", source + " -> " + dest);
    }
}
