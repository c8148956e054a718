// Replacement of the unavailable utility library: a PAC script loaded from a URL (http:, file:), handed on to proxy-vole.
package com.btr.proxy.selector.pac;

import java.io.IOException;

public class UrlPacScriptSource implements PacScriptSource {

    private final com.github.markusbernhardt.proxy.selector.pac.UrlPacScriptSource delegate;

    public UrlPacScriptSource(String url) {
        delegate = new com.github.markusbernhardt.proxy.selector.pac.UrlPacScriptSource(url);
    }

    @Override
    public String getScriptContent() throws IOException {
        return delegate.getScriptContent();
    }

    @Override
    public boolean isScriptValid() {
        return delegate.isScriptValid();
    }

    @Override
    public String toString() {
        return delegate.toString();
    }
}
