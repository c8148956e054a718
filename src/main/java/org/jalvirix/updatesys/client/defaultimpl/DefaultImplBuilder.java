/*
 * Supplies the default parts an update client is built from: an HTTP client, a URL factory, a path
 * builder and a console logger. The HTTP client receives the client's logger when it is created,
 * so it uses whichever logger the client holds at that moment. The URL factory and the path
 * builder keep a reference to the client.
 */
package org.jalvirix.updatesys.client.defaultimpl;

import org.jalvirix.updatesys.client.DefaultPathBuilder;
import org.jalvirix.updatesys.client.ImplBuilder;
import org.jalvirix.updatesys.client.PathBuilder;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.client.UrlFactoryInterface;
import org.jalvirix.updatesys.client.defaultimpl.http.HttpClientImpl;
import org.jalvirix.updatesys.client.http.HttpClientInterface;
import org.jalvirix.utils.logging2.ConsoleLogImpl;
import org.jalvirix.utils.logging2.LogInterface;

public class DefaultImplBuilder implements ImplBuilder {

    @Override
    public HttpClientInterface createHTTPClient(UpdateClient client) {
        return new HttpClientImpl(client.getLogger());
    }

    @Override
    public UrlFactoryInterface createUrlBuilder(UpdateClient client) {
        return new UrlFactoryImpl(client);
    }

    @Override
    public LogInterface createLogger(UpdateClient client) {
        return new ConsoleLogImpl();
    }

    @Override
    public PathBuilder createPathbuilder(UpdateClient client) {
        return new DefaultPathBuilder(client);
    }

}
