// Replacement of the unavailable utility library: a request to end the process (project classes subclass it).
package org.jalvirix.shutdown;

public class ShutdownRequest {
    public ShutdownRequest() {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
