/*
 * Checks what ProxySelectorImpl does to config files in the application's resource folder when it
 * is built. A proxy kept in the old HttpSettings file is moved into the ProxySelector list, and
 * the old file is removed. A restored custom proxy is logged without its password. The files live
 * in the real resource folder, so each test deletes the list file it uses.
 */
package org.jalvirix.updatesys.client.defaultimpl.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.jalvirix.loggingv3.LogV3;
import org.jalvirix.storage.config.JsonConfig;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.logging2.ConsoleLogImpl;
import org.jalvirix.utils.net.httpconnection.HTTPProxyStorable;
import org.junit.jupiter.api.Test;

class HttpSettingsTest {
    @Test
    void proxyKeptBesideTheOldHttpSettingsMovesIntoTheProxySelectorList() throws Exception {
        // Deleted first so the move starts from an empty list.
        Application.getResource("cfg/ProxySelector.proxies.json").delete();
        final File old = Application.getResource("cfg/updateclient/HttpSettings.proxy.json");
        old.getParentFile().mkdirs();
        Files.writeString(old.toPath(), "{\"type\":\"HTTP\",\"address\":\"127.0.0.1\",\"port\":3128}");

        // Only the constructor's side effects are needed.
        new ProxySelectorImpl(LogV3.defaultLogger());
        assertFalse(old.exists());
        // The stored list is read back through ProxySelectorSettings.
        final List<HTTPProxyStorable> proxies = JsonConfig.create("cfg/ProxySelector", ProxySelectorSettings.class).getProxies();
        assertEquals(1, proxies.size());
        assertEquals("127.0.0.1", proxies.get(0).getAddress());
        assertEquals(3128, proxies.get(0).getPort());
        Application.getResource("cfg/ProxySelector.proxies.json").delete();
    }

    @Test
    void aCustomProxysPasswordStaysOutOfTheLog() throws Exception {
        final File list = Application.getResource("cfg/ProxySelector.proxies.json");
        list.getParentFile().mkdirs();
        Files.writeString(list.toPath(), "[{\"type\":\"HTTP\",\"address\":\"127.0.0.1\",\"port\":3128,\"username\":\"bob\",\"password\":\"pw123secret\"}]");
        final StringBuilder log = new StringBuilder();
        new ProxySelectorImpl(new ConsoleLogImpl() {
            @Override
            public void info(String msg) {
                log.append(msg).append('\n');
            }
        });
        // Deleted before the asserts, so a failing assert leaves no list behind.
        list.delete();
        // The log is passed as the failure message so a failure shows what was logged.
        assertTrue(log.toString().contains("Restore Custom Proxy(0|1)"), log.toString());
        assertFalse(log.toString().contains("pw123secret"), log.toString());
    }
}
