/*
 * Batch request that also holds the client it belongs to and an optional hook that receives
 * callbacks around the HTTP exchange.
 */
package org.jalvirix.updatesys.client;

import org.jalvirix.updatesys.client.http.HttpClientInterface;
import org.jalvirix.updatesys.transport.exchange.batch.BatchRequest;
import org.jalvirix.utils.net.httpconnection.HTTPConnection;
import org.jalvirix.utils.net.httpconnection.HTTPProxy;

public class UpdateClientBatchRequest extends BatchRequest {

    private ConnectionHook connectionHook;
    protected final UpdateClient updateClient;

    public ConnectionHook _getConnectionHook() {
        return this.connectionHook;
    }

    /**
     * Returns this, so callers can chain it onto a new request.
     */
    public BatchRequest _setConnectionHook(ConnectionHook hook) {
        this.connectionHook = hook;
        return this;
    }

    public UpdateClient _getUpdateClient() {
        return this.updateClient;
    }

    public UpdateClientBatchRequest() {
        // Creates a request with no client; _getUpdateClient then returns null.
        this(null);
    }

    public UpdateClientBatchRequest(UpdateClient updateClient) {
        super();
        this.updateClient = updateClient;
    }

    /**
     * Callbacks that receive the HTTP client, and for the connect stages also the proxy and
     * connection; when each is invoked depends on the code that sends the request.
     */
    public static interface ConnectionHook {
        public void onBeforePost(HttpClientInterface httpClient);

        public void onConnected(HttpClientInterface httpClient, HTTPProxy proxy, HTTPConnection connection);

        public void onResponseBytes(HttpClientInterface httpClient, byte[] bytes);

        public void onBeforeConnect(HttpClientInterface httpClient, HTTPProxy proxy, HTTPConnection connection);
    }

}
