package org.jalvirix.updatesys.client;

import java.net.URL;

import org.jalvirix.updatesys.transport.DataExchange;

public interface UrlFactoryInterface {

    /**
     * Creates a URL for the given DataExchange object
     */
    URL createUrl(DataExchange<?> de)  throws InterruptedException;

    void addModifier(UrlModifier modifier) throws InterruptedException;

}
