package org.fenreto.updatev2;

import java.util.ArrayList;

import org.jalvirix.storage.config.ConfigInterface;
import org.jalvirix.storage.config.annotations.DefaultBooleanValue;
import org.jalvirix.storage.config.annotations.DefaultIntValue;

/**
 * The connection settings the updater shares with the application.
 */
public interface InternetConnectionSettings extends ConfigInterface {

    /**
     * Proxies the user defined, tried before the detected ones.
     */
    public ArrayList<ProxyData> getCustomProxyList();

    /**
     * The PAC script that a custom proxy with the address "pac://" evaluates.
     */
    public String getLocalPacScript();

    @DefaultBooleanValue(true)
    public boolean isProxyVoleAutodetectionEnabled();

    @DefaultIntValue(10 * 1000)
    public int getHttpConnectTimeout();

    @DefaultIntValue(30 * 1000)
    public int getHttpReadTimeout();
}
