// Replacement of the unavailable utility library: Could not create hardlink.
package org.jalvirix.utils.extioexceptions;

import java.io.File;

import org.jalvirix.utils.ExtIOException;

public class CouldNotCreateHardlinkExtIOException extends ExtIOException {
    public CouldNotCreateHardlinkExtIOException(final String message, final Throwable cause, final File source, final File dest) {
        super(cause, IOExceptionType.LOCAL, message != null ? message : "Could not create hardlink", dest + " -> " + source);
    }
}
