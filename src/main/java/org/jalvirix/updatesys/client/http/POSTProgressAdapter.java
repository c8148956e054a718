/*
 * No-op PostProgressCallback in which each method body is empty. It serves as a default, or as a
 * base class where a caller overrides only the events it needs, such as upload or download
 * progress. onConnected is declared to throw IOException but never does here.
 */
package org.jalvirix.updatesys.client.http;

import java.io.IOException;

import org.jalvirix.utils.net.httpconnection.HTTPConnection;
import org.jalvirix.utils.net.httpconnection.HTTPProxy;

public class POSTProgressAdapter implements PostProgressCallback {

    @Override
    public void onTry(HTTPProxy proxy) {
    }

    @Override
    public void onBeforeConnect(HTTPProxy proxy, HTTPConnection conn) {
    }

    @Override
    public void onConnected(HTTPProxy proxy, HTTPConnection conn) throws IOException {
    }

    @Override
    public void onUploadProgress(long current, long total) {
    }

    @Override
    public void onDownloadProgress(long current, long total) {
    }

    @Override
    public void onDisconnected(HTTPProxy proxy, HTTPConnection conn) {
    }

    @Override
    public void onException(Throwable e) {
    }

}
