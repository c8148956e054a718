// Stand-in for the connect service (a Windows host program that runs signed packages elevated): a loopback service that runs them unelevated.
package org.fenreto.standin.connect;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.fenreto.standin.server.StandInUpdateServer;
import org.jalvirix.loggingv3.LogV3;
import org.jalvirix.storage.JSonStorage;
import org.jalvirix.updatesys.service.RuntimeInfo;
import org.jalvirix.updatesys.service.ServiceUtils;
import org.jalvirix.updatesys.service.ServiceUtils.CSValidationException;
import org.jalvirix.utils.os.CrossSystem;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Listens on 127.0.0.1 and writes its port and a new access token into its installation folder (http.port,
 * access.token), where StandInConnectService finds them; stop() removes both. Every request needs the token
 * (accessToken=..), else 401:
 * <ul>
 * <li>/info: the RuntimeInfo JSON with the version the client reads: the start time of this service.</li>
 * <li>/elevate?path=..: checks the package with ServiceUtils.validateConnectServicePackage (403 when that fails),
 * unpacks it into a temporary folder, runs its launch.bat there (through sh outside Windows) without elevation,
 * streams the output lines and ends with "ExitCode: N".</li>
 * </ul>
 */
public class StandInConnectServer {
    private final File            dir;
    private final String          token;
    private final long            started  = System.currentTimeMillis();
    private final HttpServer      server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public StandInConnectServer(File dir, int port) throws IOException {
        this.dir = dir.getAbsoluteFile();
        final byte[] random = new byte[16];
        new SecureRandom().nextBytes(random);
        this.token = HexFormat.of().formatHex(random);
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    public static void main(String[] args) throws Exception {
        File dir = null;
        int port = 0;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if ("--dir".equals(args[i])) {
                dir = new File(args[i + 1]);
            } else if ("--port".equals(args[i])) {
                port = Integer.parseInt(args[i + 1]);
            }
        }
        if (dir == null) {
            System.err.println("Usage: java -cp FenreTo.jar " + StandInConnectServer.class.getName() + " --dir DIR [--port N]");
            System.exit(2);
        }
        final StandInConnectServer server = new StandInConnectServer(dir, port);
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("Stand-in connect service: http://127.0.0.1:" + server.getPort() + "/ (installation " + server.dir + ")");
    }

    public void start() throws IOException {
        server.start();
        dir.mkdirs();
        Files.writeString(new File(dir, "http.port").toPath(), String.valueOf(getPort()));
        Files.writeString(new File(dir, "access.token").toPath(), token);
    }

    public void stop() {
        new File(dir, "http.port").delete();
        new File(dir, "access.token").delete();
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            final String path = exchange.getRequestURI().getPath();
            final Map<String, String> query = StandInUpdateServer.parseQuery(exchange.getRequestURI().getRawQuery());
            LogV3.defaultLogger().info("Stand-in connect service: " + path);
            if (!token.equals(query.get("accessToken"))) {
                StandInUpdateServer.send(exchange, 401, "Bad access token".getBytes(StandardCharsets.UTF_8));
            } else if ("/info".equals(path)) {
                StandInUpdateServer.send(exchange, 200, JSonStorage.serializeToJson(new RuntimeInfo().version(started)).getBytes(StandardCharsets.UTF_8));
            } else if ("/elevate".equals(path) && query.get("path") != null) {
                elevate(exchange, new File(query.get("path")));
            } else {
                StandInUpdateServer.send(exchange, 404, null);
            }
        } catch (Exception e) {
            LogV3.defaultLogger().log(e);
            if (exchange.getResponseCode() == -1) {
                StandInUpdateServer.send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    private void elevate(HttpExchange exchange, File pkg) throws Exception {
        try {
            ServiceUtils.validateConnectServicePackage(pkg);
        } catch (CSValidationException e) {
            StandInUpdateServer.send(exchange, 403, String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
            return;
        }
        final Path work = Files.createTempDirectory("connectservice");
        try {
            try (ZipFile zip = new ZipFile(pkg)) {
                for (final Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();) {
                    final ZipEntry entry = entries.nextElement();
                    final Path target = work.resolve(entry.getName());
                    Files.createDirectories(entry.isDirectory() ? target : target.getParent());
                    if (!entry.isDirectory()) {
                        try (InputStream in = zip.getInputStream(entry)) {
                            Files.copy(in, target);
                        }
                    }
                }
            }
            final String[] command = CrossSystem.isWindows() ? new String[] { "cmd", "/c", "launch.bat" } : new String[] { "sh", "launch.bat" };
            final Process process = new ProcessBuilder(command).directory(work.toFile()).redirectErrorStream(true).start();
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody(); BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                out.write(("Run launch.bat of " + pkg.getName() + "\r\n").getBytes(StandardCharsets.UTF_8));
                for (String line; (line = reader.readLine()) != null;) {
                    out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
                out.write(("ExitCode: " + process.waitFor() + "\r\n").getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            try (Stream<Path> walk = Files.walk(work)) {
                walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
    }
}
