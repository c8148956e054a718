// Replacement of the unavailable utility library: ProxySelector that evaluates a PAC script, handed on to proxy-vole.
package com.btr.proxy.selector.pac;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

public class PacProxySelector extends ProxySelector {

    private final com.github.markusbernhardt.proxy.selector.pac.PacProxySelector delegate;

    public PacProxySelector(final PacScriptSource source) {
        delegate = new com.github.markusbernhardt.proxy.selector.pac.PacProxySelector(new com.github.markusbernhardt.proxy.selector.pac.PacScriptSource() {
            @Override
            public String getScriptContent() throws IOException {
                return source.getScriptContent();
            }

            @Override
            public boolean isScriptValid() {
                return source.isScriptValid();
            }

            @Override
            public String toString() {
                return String.valueOf(source);
            }
        });
    }

    @Override
    public List<Proxy> select(URI uri) {
        return delegate.select(uri);
    }

    @Override
    public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
        delegate.connectFailed(uri, sa, ioe);
    }
}
