/*
 * Contract for the HTTP transport: GET and POST return the response body as bytes, and download
 * writes to a File and returns a String. The proxy selector can be read and replaced. The get
 * overloads differ in whether a ProgressCallback is given and whether askForConnection is set.
 * Failures surface as TransportException or ProxySelectorException, and every request may be
 * interrupted. cancel() takes no arguments, so it applies to the client as a whole.
 */
package org.jalvirix.updatesys.client.http;

import java.io.File;
import java.net.URL;

import org.jalvirix.updatesys.transport.TransportException;

public interface HttpClientInterface {

    void cancel();

    String download(Object caller, URL url, File file, ProgressCallback progressCallback, DownloadHooksInterface downloadHooks) throws TransportException, InterruptedException, ProxySelectorException;

    byte[] get(Object caller, URL url) throws TransportException, InterruptedException, ProxySelectorException;

    byte[] get(Object caller, URL url, ProgressCallback progressCallback, boolean askForConnection) throws TransportException, InterruptedException, ProxySelectorException;

    public ProxySelectorInterface getProxySelector();

    void setProxySelector(ProxySelectorInterface selector);

    public byte[] get(Object caller, URL url, boolean askForConnection) throws TransportException, InterruptedException, ProxySelectorException;

    byte[] post(Object caller, URL url, byte[] postBytes, boolean askForConnection, PostProgressCallback postProgressCallback) throws TransportException, InterruptedException, ProxySelectorException;
}
