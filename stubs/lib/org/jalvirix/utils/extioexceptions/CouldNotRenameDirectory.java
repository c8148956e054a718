// Replacement of the unavailable utility library: Could not rename directory.
package org.jalvirix.utils.extioexceptions;

import java.io.File;

import org.jalvirix.utils.ExtIOException;

public class CouldNotRenameDirectory extends ExtIOException {
    public CouldNotRenameDirectory(final String message, final Throwable cause, final File dest, final File source) {
        super(cause, IOExceptionType.LOCAL, message != null ? message : "Could not rename directory", source + " -> " + dest);
    }
}
