// Replacement of the unavailable utility library: the proxy asked for (other) credentials.
package org.jalvirix.utils.net.httpconnection;

import java.io.IOException;

public class ProxyAuthException extends IOException {

    public ProxyAuthException(String message, Throwable cause) {
        super(message, cause);
    }
}
