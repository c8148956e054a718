// Replacement of the unavailable utility library: progress and lifecycle callback of BasicHTTP.
package org.jalvirix.utils.net;

import java.io.IOException;

import org.jalvirix.utils.net.httpconnection.HTTPConnection;

/**
 * BasicHTTP calls onConnect before the request is sent, onConnected when the response head has
 * arrived, setTotal/setLoaded once the size is known, onBytesLoaded and increaseLoaded for each
 * block, onException on failure and onDisconnected at the end.
 */
public class DownloadProgress {

    private volatile long loaded = 0;
    private volatile long total  = -1;

    public void onConnect(HTTPConnection connection) throws IOException {
    }

    public void onConnected(HTTPConnection connection) throws IOException {
    }

    public void onException(HTTPConnection connection, Throwable exception) {
    }

    public void onDisconnected(HTTPConnection connection) {
    }

    public void onBytesLoaded(byte[] b, int len) {
    }

    public void setLoaded(long loaded) {
        this.loaded = loaded;
    }

    public void increaseLoaded(long increase) {
        loaded += increase;
    }

    public long getLoaded() {
        return loaded;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public long getTotal() {
        return total;
    }
}
