/*
 * Factory whose four methods each build one collaborator for a given UpdateClient: an HTTP client,
 * a URL builder, a logger and a path builder.
 */
package org.jalvirix.updatesys.client;

import org.jalvirix.updatesys.client.http.HttpClientInterface;
import org.jalvirix.utils.logging2.LogInterface;

public interface ImplBuilder {

    HttpClientInterface createHTTPClient(UpdateClient updateClient);

    UrlFactoryInterface createUrlBuilder(UpdateClient updateClient);

    LogInterface createLogger(UpdateClient updateClient);

    PathBuilder createPathbuilder(UpdateClient updateClient);

}
