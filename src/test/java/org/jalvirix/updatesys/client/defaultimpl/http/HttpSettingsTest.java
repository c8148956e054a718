package org.jalvirix.updatesys.client.defaultimpl.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.jalvirix.loggingv3.LogV3;
import org.jalvirix.storage.config.JsonConfig;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.net.httpconnection.HTTPProxyStorable;
import org.junit.jupiter.api.Test;

class HttpSettingsTest {
    @Test
    void proxyKeptBesideTheOldHttpSettingsMovesIntoTheProxySelectorList() throws Exception {
        Application.getResource("cfg/ProxySelector.proxies.json").delete();
        final File old = Application.getResource("cfg/updateclient/HttpSettings.proxy.json");
        old.getParentFile().mkdirs();
        Files.writeString(old.toPath(), "{\"type\":\"HTTP\",\"address\":\"127.0.0.1\",\"port\":3128}");

        new ProxySelectorImpl(LogV3.defaultLogger());
        assertFalse(old.exists());
        final List<HTTPProxyStorable> proxies = JsonConfig.create("cfg/ProxySelector", ProxySelectorSettings.class).getProxies();
        assertEquals(1, proxies.size());
        assertEquals("127.0.0.1", proxies.get(0).getAddress());
        assertEquals(3128, proxies.get(0).getPort());
        Application.getResource("cfg/ProxySelector.proxies.json").delete();
    }
}
