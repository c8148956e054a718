package org.jalvirix.updatesys.transport;

import java.io.IOException;

/**
 * This Exception indicates that there happened a IOException, when calling the url This should not be retried with other gateways.
 * 
 *
 */
public class DoNOTTryNextGatewayOrProxyException extends Exception {
    /**
     * The IOException is kept as cause so callers can still inspect it.
     */
    public DoNOTTryNextGatewayOrProxyException(IOException e) {
        super(e);
    }
}
