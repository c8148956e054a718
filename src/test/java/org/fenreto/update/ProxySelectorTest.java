/*
 * Checks which proxies carry update and HTTP traffic. Each test writes the connection settings
 * JSON into the application folder, then builds a new ProxySelector through its no-argument
 * constructor. It then either asks the selector for proxies directly, or sends HttpClientImpl
 * requests through it to a local HttpServer and reads StandInProxy's log of request lines and
 * logins. start records which CREATED resources already existed, and stop deletes only the ones a
 * test added. Settings are always written before newSelector is called; the SOCKS5 case writes new
 * settings and builds a second selector.
 */
package org.fenreto.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.fenreto.standin.proxy.StandInProxy;
import org.fenreto.standin.server.StandInUpdateServer;
import org.jalvirix.storage.config.JsonConfig;
import org.jalvirix.updatesys.client.PathBuilder;
import org.jalvirix.updatesys.client.Setup;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.client.defaultimpl.DefaultImplBuilder;
import org.jalvirix.updatesys.client.defaultimpl.http.HttpClientImpl;
import org.jalvirix.updatesys.client.defaultimpl.http.ProxySelectorImpl;
import org.jalvirix.updatesys.client.http.POSTProgressAdapter;
import org.jalvirix.updatesys.client.http.HttpClientInterface;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.logging2.LogInterface;
import org.jalvirix.utils.net.httpconnection.HTTPProxy;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/**
 * The update traffic's proxies as the connection settings (cfg/org.fenreto.settings.InternetConnectionSettings.json)
 * name them, through the stand-in proxy. Each test gets a new ProxySelector, as a new start of the program would.
 */
class ProxySelectorTest {
    /**
     * Paths under the application root that a test may create: connection settings, update
     * settings, version info and the download folder.
     */
    private static final String[] CREATED = { "cfg/org.fenreto.settings.InternetConnectionSettings.json", "cfg/org.fenreto.updatev2.UpdateSettings.json", "update/versioninfo/JD", "tmp/update" };

    /**
     * Holds Setup.json and the update server's revision tree, laid out as
     * <app>/<revision>/<files>.
     */
    @TempDir
    File                          data;
    /**
     * One flag per index of CREATED: whether that resource was present before the test ran.
     */
    private boolean[]             existed = new boolean[CREATED.length];
    /**
     * Local server that requests reach after passing the proxy; url() builds its addresses.
     */
    private HttpServer            target;
    /**
     * Only tests that need a proxy set this, so stop() checks it for null.
     */
    private StandInProxy          proxy;

    @BeforeEach
    void start() throws IOException {
        for (int i = 0; i < CREATED.length; i++) {
            // Recorded before anything is written, so stop() can tell a test's leftovers from
            // files that were already there.
            existed[i] = Application.getResource(CREATED[i]).exists();
        }
        // Port 0 lets the system pick a free port; url() reads it back through getAddress().
        target = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Returns the request body unchanged, so a POST test can see whether its data arrived
        // after a retry.
        target.createContext("/echo", ex -> {
            final byte[] body = ex.getRequestBody().readAllBytes();
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        });
        target.createContext("/ok", ex -> {
            // The length 2 matches the two UTF-8 bytes of "ok".
            ex.sendResponseHeaders(200, 2);
            try (OutputStream os = ex.getResponseBody()) {
                os.write("ok".getBytes(StandardCharsets.UTF_8));
            }
        });
        target.start();
    }

    @AfterEach
    void stop() throws IOException {
        target.stop(0);
        if (proxy != null) {
            proxy.stop();
        }
        // Only resources absent at start are removed; each one is deleted recursively.
        for (int i = 0; i < CREATED.length; i++) {
            if (!existed[i]) {
                delete(Application.getResource(CREATED[i]).toPath());
            }
        }
    }

    @Test
    void updateGoesThroughTheProxyOfTheSettings() throws Exception {
        // Revision 1 of application JD with a single file, served from data.
        write("JD/1/standin-proxy-app/a.txt", "one");
        final StandInUpdateServer server = new StandInUpdateServer(data, 0);
        server.start();
        try {
            // A proxy without a login; start(null) also leaves the password null.
            proxy = start(null);
            // One plain HTTP entry at the proxy's port, and no further settings.
            settings("", entry("HTTP", proxy.getPort(), null));
            // Built after the settings are on disk, as a fresh program start would be.
            final ProxySelector selector = newSelector();
            // Setup.json names the local server as the only update server and carries its public
            // key; it is written beside the path data/Setup that JsonConfig.create is given below.
            write("Setup.json", "{\"applicationIdentifier\":\"JD\",\"namespace\":\"JD\",\"updateServers\":[\"http://127.0.0.1:" + server.getPort() + "/jcgi/\"],\"publicSignatureKey\":\"" + server.getPublicKey() + "\"}");
            // the update client gets the selector as UpdateManager hands it on
            final JDUpdateClient client = new JDUpdateClient(JsonConfig.create(new File(data, "Setup").getAbsolutePath(), Setup.class), new DefaultImplBuilder() {
                // Every HTTP client that the update client builds gets the selector from above.
                @Override
                public HttpClientInterface createHTTPClient(UpdateClient updateClient) {
                    final HttpClientInterface ret = super.createHTTPClient(updateClient);
                    ret.setProxySelector(selector);
                    return ret;
                }

                @Override
                public PathBuilder createPathbuilder(UpdateClient updateClient) {
                    return new PathBuilderImpl(updateClient);
                }
            });
            // The package found by checkForUpdate is downloaded, and its length must be greater
            // than zero.
            assertTrue(client.downloadPackage(client.checkForUpdate()).length() > 0);
            final String base = "GET http://127.0.0.1:" + server.getPort() + "/jcgi/";
            // Both the package query (pkg?) and the download (dl/) must pass the proxy; the full
            // log is the failure message.
            assertTrue(proxy.getLog().stream().anyMatch(l -> l.startsWith(base + "pkg?")), proxy.getLog().toString());
            assertTrue(proxy.getLog().stream().anyMatch(l -> l.startsWith(base + "dl/")), proxy.getLog().toString());
        } finally {
            // Stops the update server even when an assertion fails; stop() takes care of the
            // proxy.
            server.stop();
        }
    }

    @Test
    void proxiesComeInTheOrderOfTheSettingsThenSystemThenDirectAndTheWorkingOneAlone() throws Exception {
        settings(",\"localPacScript\":\"function FindProxyForURL(url, host) { return 'PROXY 127.0.0.1:2005'; }\"", //
                "{\"enabled\":false," + entry("HTTP", 2001, null).substring(1), //
                "{\"filter\":{\"type\":\"WHITELIST\",\"entries\":[\"*.example\"]}," + entry("HTTP", 2002, null).substring(1), //
                "{\"filter\":{\"type\":\"BLACKLIST\",\"entries\":[\"host.*\"]}," + entry("HTTP", 2003, null).substring(1), //
                entry("HTTP", 2004, null), pac("pac://", null));
        final ProxySelector selector;
        // Set only while the selector is built and cleared in finally, so no other test sees them;
        // the expected list below still holds 2006 afterwards.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "2006");
        try {
            selector = newSelector();
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
        final URL url = new URL("http://host.example/jcgi/pkg");
        // For host.example: 2001 is dropped because it is disabled, 2002 passes its whitelist, and
        // 2003 is dropped by its blacklist. Then come 2004, 2005 from the PAC script, 2006 from
        // the system properties, and last the direct connection.
        assertEquals(Arrays.asList(http(2002), http(2004), http(2005), http(2006), HTTPProxy.NONE), selector.getProxies(null, url));
        // After 2005 is reported as working for this URL, getProxies returns only that proxy.
        selector.onSuccess(null, url, http(2005));
        assertEquals(List.of(http(2005)), selector.getProxies(null, url));
    }

    @Test
    void pacScriptsAreEvaluatedForTheUrlAndGiveTheirProxiesTheEntrysLogin(@TempDir Path dir) throws Exception {
        // A PAC script on disk, which the third entry names by its file URI.
        final Path file = dir.resolve("proxy.pac");
        Files.write(file, "function FindProxyForURL(url, host) { return 'PROXY 127.0.0.1:3003'; }".getBytes(StandardCharsets.UTF_8));
        settings(",\"localPacScript\":\"function FindProxyForURL(url, host) { return host == 'a.example' ? 'PROXY 127.0.0.1:3001' : 'SOCKS 127.0.0.1:3011'; }\"", //
                pac("pac://", "alice"), //
                pac("pac://" + URLEncoder.encode("function FindProxyForURL(url, host) { return 'PROXY 127.0.0.1:3002'; }", "UTF-8"), null), //
                pac(file.toUri().toString(), null));
        final ProxySelector selector = newSelector();
        // Only the entry that has a user passes the login on to its proxies, so 3002 and 3003
        // carry none.
        final HTTPProxy a = http(3001);
        a.setUser("alice");
        a.setPass("s3cret");
        assertEquals(Arrays.asList(a, http(3002), http(3003), HTTPProxy.NONE), selector.getProxies(null, new URL("http://a.example/jcgi/pkg")));
        // For b.example the local script's SOCKS answer becomes a SOCKS5 proxy with the same
        // login; only the first element of the list is checked.
        final HTTPProxy socks = new HTTPProxy(HTTPProxy.TYPE.SOCKS5, "127.0.0.1", 3011);
        socks.setUser("alice");
        socks.setPass("s3cret");
        assertEquals(socks, selector.getProxies(null, new URL("http://b.example/jcgi/pkg")).get(0));
    }

    @Test
    void aDeadProxyFallsBackToTheNextAndTheOneThatWorkedIsKept() throws Exception {
        // Listed first, so the client tries it before the working proxy.
        final int dead = closedPort();
        proxy = start(null);
        settings("", entry("HTTP", dead, null), entry("HTTP", proxy.getPort(), null));
        final ProxySelector selector = newSelector();
        // The request still succeeds, through the second entry.
        assertEquals("ok", new String(client(selector).get(null, url("/ok")), StandardCharsets.UTF_8));
        // The live proxy saw exactly one request, and without a login.
        assertEquals(List.of("GET " + url("/ok") + " login=none"), proxy.getLog());
        // The proxy that worked is kept as the only answer for this URL.
        assertEquals(List.of(http(proxy.getPort())), selector.getProxies(null, url("/ok")));
    }

    @Test
    void theLoginOfTheSettingsReachesTheProxyOnHttpOnTheTunnelAndOnSocks() throws Exception {
        // This proxy requires the given user with the password "s3cret", the same pair entry()
        // writes.
        proxy = start("alice");
        settings("", entry("HTTP", proxy.getPort(), "alice"));
        final HttpClientImpl http = client(newSelector());
        assertEquals("ok", new String(http.get(null, url("/ok")), StandardCharsets.UTF_8));
        // https to a closed port: the proxy is asked for the tunnel with the login, then cannot reach the port
        final int closed = closedPort();
        assertThrows(Exception.class, () -> http.get(null, new URL("https://127.0.0.1:" + closed + "/ok")));
        // The HTTP request carries the login at once. The tunnel first asks without a login, is
        // refused, then asks again with it, and the proxy then cannot reach the closed port.
        assertEquals(List.of("GET " + url("/ok") + " login=alice", "CONNECT 127.0.0.1:" + closed + " login=none refused", "CONNECT 127.0.0.1:" + closed + " login=alice unreachable"), proxy.getLog());

        // New settings with a SOCKS5 entry; a new selector has to be built to read them.
        settings("", entry("SOCKS5", proxy.getPort(), "alice"));
        assertEquals("ok", new String(client(newSelector()).get(null, url("/ok")), StandardCharsets.UTF_8));
        // Index 3 follows the three lines logged above: the SOCKS5 connection to the target's
        // port, made with the login.
        assertEquals("SOCKS5 127.0.0.1:" + target.getAddress().getPort() + " login=alice", proxy.getLog().get(3));
    }

    @Test
    void aWrongLoginIsSentOnceOnHttpAndOnTheTunnel() throws Exception {
        // The proxy expects the password "other" while the settings give "s3cret", so it logs the
        // login as wrong.
        proxy = new StandInProxy(0, "alice", "other");
        proxy.start();
        settings("", entry("HTTP", proxy.getPort(), "alice"));
        final HttpClientImpl http = client(newSelector());
        // to a closed port, so that the direct try after the proxy fails too
        final String closed = "127.0.0.1:" + closedPort();
        // Plain HTTP: the proxy refuses the wrong login, and the direct try fails at the closed
        // port.
        assertThrows(Exception.class, () -> http.get(null, new URL("http://" + closed + "/ok")));
        assertThrows(Exception.class, () -> http.get(null, new URL("https://" + closed + "/ok")));
        // Each wrong login shows up once: one GET, and for the tunnel one CONNECT without a login
        // followed by one with it. No further retries follow.
        assertEquals(List.of("GET http://" + closed + "/ok login=wrong refused", "CONNECT " + closed + " login=none refused", "CONNECT " + closed + " login=wrong refused"), proxy.getLog());
    }

    @Test
    void aPostRetriedWithTheLoginThatTheSelectorGivesSendsItsData() throws Exception {
        proxy = start("alice");
        // The proxy with credentials that updateProxyAuth hands out on the first retry.
        final HTTPProxy login = http(proxy.getPort());
        login.setUser("alice");
        login.setPass("s3cret");
        final HttpClientImpl http = new HttpClientImpl(null);
        // The selector always offers the proxy without a login, and answers null for any retry
        // after the first. The cast picks the constructor overload for a null argument.
        http.setProxySelector(new ProxySelectorImpl((LogInterface) null) {
            @Override
            public synchronized List<HTTPProxy> getProxies(Object caller, URL url) {
                return List.of(http(proxy.getPort()));
            }

            @Override
            public HTTPProxy updateProxyAuth(Object caller, int retries, HTTPProxy used, List<String> authenticates, URL url) {
                return retries == 1 ? login : null;
            }
        });
        // The echoed body must be "data", which shows the retried POST sent its body again.
        assertEquals("data", new String(http.post(null, url("/echo"), "data".getBytes(StandardCharsets.UTF_8), false, new POSTProgressAdapter()), StandardCharsets.UTF_8));
        // First the POST without a login is refused, then the same POST goes through with the
        // login.
        assertEquals(List.of("POST " + url("/echo") + " login=none refused", "POST " + url("/echo") + " login=alice"), proxy.getLog());
    }

    /**
     * A null user means the proxy asks for no login; otherwise it expects that user with "s3cret".
     */
    private static StandInProxy start(String user) throws IOException {
        final StandInProxy ret = new StandInProxy(0, user, user == null ? null : "s3cret");
        ret.start();
        return ret;
    }

    /**
     * Binds a free port and releases it at once, so nothing listens there when the test connects.
     */
    private static int closedPort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * Reflection reaches the no-argument constructor whatever its access. Each call yields a new
     * instance that starts from the settings currently on disk.
     */
    private static ProxySelector newSelector() throws Exception {
        final Constructor<ProxySelector> c = ProxySelector.class.getDeclaredConstructor();
        c.setAccessible(true);
        final ProxySelector ret = c.newInstance();
        // no dialog may wait for an answer in a test
        ret.setDialogAskAuthRequiredAllowedForCurrentThread(false);
        ret.setDialogAskNoConnectionAllowedForCurrentThread(false);
        return ret;
    }

    /**
     * A client whose proxies all come from the given selector.
     */
    private static HttpClientImpl client(ProxySelector selector) {
        final HttpClientImpl ret = new HttpClientImpl(null);
        ret.setProxySelector(selector);
        return ret;
    }

    private URL url(String path) throws IOException {
        return new URL("http://127.0.0.1:" + target.getAddress().getPort() + path);
    }

    private static HTTPProxy http(int port) {
        return new HTTPProxy(HTTPProxy.TYPE.HTTP, "127.0.0.1", port);
    }

    /**
     * One entry of the custom proxy list; a user gets the password "s3cret".
     */
    private static String entry(String type, int port, String user) {
        return "{\"proxy\":{\"type\":\"" + type + "\",\"address\":\"127.0.0.1\",\"port\":" + port + (user == null ? "" : ",\"username\":\"" + user + "\",\"password\":\"s3cret\"") + "}}";
    }

    private static String pac(String address, String user) {
        return "{\"pac\":true,\"proxy\":{\"address\":\"" + address + "\"" + (user == null ? "" : ",\"username\":\"" + user + "\",\"password\":\"s3cret\"") + "}}";
    }

    /**
     * Writes the connection settings: the custom proxy list, more settings (",\"name\":value..." or "") and
     * auto-detection off, so that the machine's own proxy settings stay out.
     */
    private static void settings(String more, String... entries) throws IOException {
        final File file = Application.getResource("cfg/org.fenreto.settings.InternetConnectionSettings.json");
        file.getParentFile().mkdirs();
        // The more text goes in before the closing brace, so it must start with a comma; for
        // example, settings("", e) writes
        // {"proxyVoleAutodetectionEnabled":false,"customProxyList":[e]}.
        Files.write(file.toPath(), ("{\"proxyVoleAutodetectionEnabled\":false,\"customProxyList\":[" + String.join(",", entries) + "]" + more + "}").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Paths are relative to data; missing parent directories are created first.
     */
    private void write(String rel, String text) throws IOException {
        final File file = new File(data, rel);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A missing path is ignored.
     */
    private static void delete(Path path) throws IOException {
        if (Files.exists(path)) {
            try (Stream<Path> walk = Files.walk(path)) {
                // Reverse order puts every child before its directory, so each directory is empty
                // when it is deleted.
                for (final Path p : (Iterable<Path>) walk.sorted(Comparator.reverseOrder())::iterator) {
                    Files.delete(p);
                }
            }
        }
    }
}
