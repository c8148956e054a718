/*
 * No-op implementation of ProgressCallback where every method body is empty. Callers can pass it
 * when they don't need progress reporting, or subclass it and override only the events they care
 * about.
 */
package org.jalvirix.updatesys.client.http;

import java.io.IOException;

import org.jalvirix.utils.net.httpconnection.HTTPConnection;

public class GETProgressAdapter implements ProgressCallback {

    @Override
    public void onConnect(HTTPConnection conn) throws IOException {
    }

    @Override
    public void setLoadedBytes(long loaded) {
    }

    @Override
    public void updateTotalBytes(long total) {
    }

    @Override
    public void updateLoadedBytes(long loaded) {
    }

    @Override
    public void onConnected(HTTPConnection conn) throws IOException {
    }

    @Override
    public void onException(HTTPConnection conn, Throwable e) {
    }

    @Override
    public void onDisconnected(HTTPConnection conn) {
    }

}
