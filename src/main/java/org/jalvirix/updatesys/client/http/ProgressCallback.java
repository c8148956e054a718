/*
 * Events reported during a GET or download: connection stages, total and loaded byte counts, and
 * failures. Unlike PostProgressCallback, events carry the connection but no proxy.
 */
package org.jalvirix.updatesys.client.http;

import java.io.IOException;

import org.jalvirix.utils.net.httpconnection.HTTPConnection;

public interface ProgressCallback {
    void onConnect(HTTPConnection conn) throws IOException;

    void setLoadedBytes(long loaded);

    void updateTotalBytes(long total);

    void updateLoadedBytes(long loaded);

    void onConnected(HTTPConnection conn) throws IOException;

    void onException(HTTPConnection conn, Throwable e);

    void onDisconnected(HTTPConnection httpConnection);
}
