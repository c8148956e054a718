// Replacement of the unavailable utility library: proxy auto-detection, handed on to proxy-vole.
package com.btr.proxy.search;

import java.net.ProxySelector;

public class ProxySearch {

    private final com.github.markusbernhardt.proxy.ProxySearch delegate;

    private ProxySearch(com.github.markusbernhardt.proxy.ProxySearch delegate) {
        this.delegate = delegate;
    }

    /**
     * The platform's default strategies (environment, desktop, browser, Java settings).
     */
    public static ProxySearch getDefaultProxySearch() {
        return new ProxySearch(com.github.markusbernhardt.proxy.ProxySearch.getDefaultProxySearch());
    }

    /**
     * @return the selector of the first strategy that found a setting, null if none did
     */
    public ProxySelector getProxySelector() {
        return delegate.getProxySelector();
    }
}
