package org.fenreto.updatev2;

import org.jalvirix.storage.Storable;
import org.jalvirix.utils.net.httpconnection.HTTPProxyStorable;

/**
 * One entry of the custom proxy list. A pac entry's address names its script: "pac://" for the
 * local script, "pac://" followed by the URL-encoded script, or the script's URL.
 */
public class ProxyData implements Storable {
    private boolean            enabled = true;
    private boolean            pac     = false;
    private FilterList         filter;
    private HTTPProxyStorable  proxy;

    public ProxyData() {
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isPac() {
        return pac;
    }

    public void setPac(boolean pac) {
        this.pac = pac;
    }

    public FilterList getFilter() {
        return filter;
    }

    public void setFilter(FilterList filter) {
        this.filter = filter;
    }

    public HTTPProxyStorable getProxy() {
        return proxy;
    }

    public void setProxy(HTTPProxyStorable proxy) {
        this.proxy = proxy;
    }
}
