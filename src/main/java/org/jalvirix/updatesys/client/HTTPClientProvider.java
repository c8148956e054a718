package org.jalvirix.updatesys.client;

import org.jalvirix.updatesys.client.http.HttpClientInterface;

/**
 * Provides the {@link HttpClientInterface} for an {@link UpdateClient}
 * 
 *
 */
public interface HTTPClientProvider {

    HttpClientInterface _getHTTPClient(UpdateClient updateClient);

}
