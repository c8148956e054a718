/*
 * Configuration interface for the update client's HTTP settings. It holds connect and read
 * timeouts with defaults of 10000 and 30000, and a stored proxy getter marked deprecated.
 */
package org.jalvirix.updatesys.client.defaultimpl.http;

import org.jalvirix.storage.config.ConfigInterface;
import org.jalvirix.storage.config.annotations.DefaultIntValue;
import org.jalvirix.utils.net.httpconnection.HTTPProxyStorable;

public interface UpdateHttpClientOptions extends ConfigInterface {
    @Deprecated
    HTTPProxyStorable getProxy();

    @DefaultIntValue(10 * 1000)
    int getConnectTimeout();

    @DefaultIntValue(30 * 1000)
    int getReadTimeout();

    void setConnectTimeout(int i);

    void setReadTimeout(int i);

}
