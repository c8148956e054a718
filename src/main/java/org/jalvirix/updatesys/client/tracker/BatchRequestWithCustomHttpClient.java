/*
 * Batch request that is also an HTTPClientProvider: _getHTTPClient returns the HTTP client fixed
 * at construction and ignores its argument. The no-argument constructor leaves both the update
 * client and the HTTP client null.
 */
package org.jalvirix.updatesys.client.tracker;

import org.jalvirix.updatesys.client.HTTPClientProvider;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.client.UpdateClientBatchRequest;
import org.jalvirix.updatesys.client.http.HttpClientInterface;

public class BatchRequestWithCustomHttpClient extends UpdateClientBatchRequest implements HTTPClientProvider {

    protected final HttpClientInterface httpClient;

    public BatchRequestWithCustomHttpClient() {
        super(null);
        this.httpClient = null;
    }

    public BatchRequestWithCustomHttpClient(UpdateClient updateClient, HttpClientInterface httpClient) {
        super(updateClient);
        this.httpClient = httpClient;
    }

    @Override
    public HttpClientInterface _getHTTPClient(UpdateClient updateClient) {
        return httpClient;
    }

}
