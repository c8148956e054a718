/*
 * Events reported during a POST: proxy attempts, connection stages, upload and download progress
 * as current and total counts, disconnection and exceptions. Every connection event names the
 * proxy in use.
 */
package org.jalvirix.updatesys.client.http;

import java.io.IOException;

import org.jalvirix.utils.net.httpconnection.HTTPConnection;
import org.jalvirix.utils.net.httpconnection.HTTPProxy;

public interface PostProgressCallback {
    void onTry(HTTPProxy proxy);

    void onBeforeConnect(HTTPProxy proxy, HTTPConnection conn);

    void onConnected(HTTPProxy proxy, HTTPConnection conn) throws IOException;


    void onUploadProgress(long current, long total);

    void onDownloadProgress(long current, long total);

    void onDisconnected(HTTPProxy proxy, HTTPConnection conn);

    void onException(Throwable e);
}
