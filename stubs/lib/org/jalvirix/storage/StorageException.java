// Replacement of the unavailable utility library: unchecked failure to serialise or store an object.
package org.jalvirix.storage;

public class StorageException extends RuntimeException {
    public StorageException(final Throwable cause) {
        super(cause);
    }
}
