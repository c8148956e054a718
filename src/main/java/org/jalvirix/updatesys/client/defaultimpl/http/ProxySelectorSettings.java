/*
 * Configuration holding the saved custom proxy list, read by the selector's constructor and
 * rewritten when legacy stores are merged.
 */
package org.jalvirix.updatesys.client.defaultimpl.http;

import java.util.ArrayList;

import org.jalvirix.storage.config.ConfigInterface;
import org.jalvirix.utils.net.httpconnection.HTTPProxyStorable;

public interface ProxySelectorSettings extends ConfigInterface {

    public ArrayList<HTTPProxyStorable> getProxies();

    public void setProxies(ArrayList<HTTPProxyStorable> proxies);

}
