/*
 * Chooses proxies for a URL and reacts when a proxy needs authentication, when no connection
 * works, or when one succeeds. Per-thread flags control whether dialogs may ask the user, and both
 * setters return a boolean. The auth and no-connection handlers may throw ProxySelectorException.
 */
package org.jalvirix.updatesys.client.http;

import java.net.URL;
import java.util.List;

import org.jalvirix.utils.net.httpconnection.HTTPProxy;

public interface ProxySelectorInterface {
    List<HTTPProxy> getProxies(Object caller, URL url);

    HTTPProxy updateProxyAuth(Object caller, int step, HTTPProxy currentProxy, List<String> proxyAuth, URL url) throws ProxySelectorException;

    HTTPProxy onNoConnection(Object caller, List<HTTPProxy> proxies, URL url) throws ProxySelectorException;

    boolean onSuccess(Object caller, URL url, HTTPProxy proxy);

    boolean setDialogAskAuthRequiredAllowedForCurrentThread(boolean b);

    boolean setDialogAskNoConnectionAllowedForCurrentThread(boolean b);

    boolean isDialogAskAuthRequiredAllowedForCurrentThread(Object caller);

    boolean isDialogAskNoConnectionAllowedForCurrentThread(Object caller);
}
