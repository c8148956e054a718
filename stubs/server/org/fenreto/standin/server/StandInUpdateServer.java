// Stand-in for the update server (/jcgi/pkg, dl, ids, batch, lastchance), serving revision folders on 127.0.0.1.
package org.fenreto.standin.server;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jalvirix.loggingv3.LogV3;
import org.jalvirix.updatesys.transport.exchange.DownloadUrlList;
import org.jalvirix.updatesys.transport.exchange.ErrorCode;
import org.jalvirix.updatesys.transport.exchange.ResponseStatus;
import org.jalvirix.updatesys.transport.exchange.batch.BatchRequest;
import org.jalvirix.updatesys.transport.exchange.batch.BatchResponse;
import org.jalvirix.updatesys.transport.exchange.batch.JobRequest;
import org.jalvirix.updatesys.transport.exchange.batch.JobResponse;
import org.jalvirix.updatesys.transport.exchange.json.ErrorJsonResponse;
import org.jalvirix.updatesys.transport.exchange.json.IDsJsonResponse;
import org.jalvirix.updatesys.transport.exchange.json.NoChangesJsonResponse;
import org.jalvirix.updatesys.transport.exchange.json.PackageJsonResponse;
import org.jalvirix.updatesys.transport.exchange.json.ServerJsonResponse;
import org.jalvirix.updatesys.transport.exchange.json.Up2DateJsonResponse;
import org.jalvirix.utils.encoding.Base64;
import org.jalvirix.utils.formatter.HexFormatter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves DIR/&lt;app&gt;/&lt;revision&gt;/ folders (the highest number is the latest) to the update clients:
 * <ul>
 * <li>/jcgi/pkg?app=..&amp;rev=..[&amp;dst=..]: OK when rev is the latest, EMPTY when the folders do not differ, else
 * URL with a package of the difference (see PackageBuilder; an unknown revision counts as empty); ERROR for an unknown
 * application. Paths whose server options name extension ids count only for clients that have one of them: eid (the
 * installed and requested ones), eip (requested installs, sent even at the latest revision), eir (requested
 * uninstalls, whose paths are removed).</li>
 * <li>/jcgi/dl/&lt;name&gt;: the package bytes (Range: bytes=N- gives 206).</li>
 * <li>/jcgi/ids?app=..: IDS with the revision numbers.</li>
 * <li>/jcgi/batch (POST, a BatchRequest): every job answered "true".</li>
 * <li>/jcgi/lastchance?app=..[&amp;st=1]: with st=1 the self test's SelfTestLastChance, else the class named in
 * DIR/&lt;app&gt;/lastchance, as an encrypted jar (LastChanceJar); 404 when there is none.</li>
 * </ul>
 * The RSA key pair is made in DIR on first start (server.key PKCS#8, server.pub X.509, both Base64); the clients' setup
 * names the public key. Built packages are kept in DIR/.packages.
 */
public class StandInUpdateServer {
    private static final String  SELF_TEST_LAST_CHANCE = "org.fenreto.update.lastchance.SelfTestLastChance";
    private static final Pattern NAME                  = Pattern.compile("[A-Za-z0-9_\\-][A-Za-z0-9_.\\-]*");
    private static final Pattern RANGE                 = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final File           data;
    private final File           packages;
    private final PrivateKey     privateKey;
    private final String         publicKey;
    private final HttpServer     server;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);

    public StandInUpdateServer(File data, int port) throws Exception {
        this.data = data.getAbsoluteFile();
        this.packages = new File(this.data, ".packages");
        final File priv = new File(this.data, "server.key");
        final File pub = new File(this.data, "server.pub");
        if (!priv.isFile() || !pub.isFile()) {
            final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            final KeyPair pair = generator.generateKeyPair();
            this.data.mkdirs();
            Files.write(priv.toPath(), Base64.encodeToString(pair.getPrivate().getEncoded(), false).getBytes(StandardCharsets.UTF_8));
            Files.write(pub.toPath(), Base64.encodeToString(pair.getPublic().getEncoded(), false).getBytes(StandardCharsets.UTF_8));
        }
        this.privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(read(priv))));
        this.publicKey = read(pub);
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/jcgi/", this::handle);
        server.setExecutor(executor);
    }

    public static void main(String[] args) throws Exception {
        File data = null;
        int port = -1;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if ("--data".equals(args[i])) {
                data = new File(args[i + 1]);
            } else if ("--port".equals(args[i])) {
                port = Integer.parseInt(args[i + 1]);
            }
        }
        if (data == null || port < 0) {
            System.err.println("Usage: java -cp FenreTo.jar " + StandInUpdateServer.class.getName() + " --data DIR --port N");
            System.exit(2);
        }
        final StandInUpdateServer server = new StandInUpdateServer(data, port);
        server.start();
        System.out.println("Stand-in update server: http://127.0.0.1:" + server.getPort() + "/jcgi/ (data " + server.data + ")");
        System.out.println("Public key (" + new File(server.data, "server.pub") + "): " + server.getPublicKey());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * @return the public key, Base64 X.509, as the setup's publicSignatureKey wants it
     */
    public String getPublicKey() {
        return publicKey;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            final String path = exchange.getRequestURI().getPath().substring("/jcgi/".length());
            final Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            LogV3.defaultLogger().info("Stand-in update server: " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
            if ("pkg".equals(path)) {
                sendJson(exchange, pkg(exchange, query));
            } else if ("ids".equals(path)) {
                sendJson(exchange, ids(query));
            } else if ("batch".equals(path)) {
                send(exchange, 200, batch(exchange.getRequestBody().readAllBytes()));
            } else if ("lastchance".equals(path)) {
                lastChance(exchange, query);
            } else if (path.startsWith("dl/")) {
                download(exchange, path.substring(3));
            } else {
                send(exchange, 404, null);
            }
        } catch (Exception e) {
            LogV3.defaultLogger().log(e);
            if (exchange.getResponseCode() == -1) {
                send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    public static Map<String, String> parseQuery(String query) {
        final HashMap<String, String> ret = new HashMap<String, String>();
        if (query != null) {
            for (final String pair : query.split("&")) {
                final int i = pair.indexOf('=');
                if (i > 0) {
                    ret.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return ret;
    }

    /**
     * @return the ids of a comma list, in lower case
     */
    private static Set<String> ids(String list) {
        final HashSet<String> ret = new HashSet<String>();
        if (list != null && !list.isEmpty()) {
            ret.addAll(Arrays.asList(list.toLowerCase(Locale.ENGLISH).split(",")));
        }
        return ret;
    }

    private static int parseInt(String value, int fallback) {
        try {
            return value == null ? fallback : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * @return the application's folder, or null for an unknown application
     */
    private File appFolder(String app) {
        if (app == null || !NAME.matcher(app).matches()) {
            return null;
        }
        final File ret = new File(data, app);
        return ret.isDirectory() ? ret : null;
    }

    private static TreeSet<Integer> revisions(File appFolder) {
        final TreeSet<Integer> ret = new TreeSet<Integer>();
        final String[] names = appFolder == null ? null : appFolder.list();
        if (names != null) {
            for (final String name : names) {
                if (name.matches("\\d+") && new File(appFolder, name).isDirectory()) {
                    ret.add(Integer.valueOf(name));
                }
            }
        }
        return ret;
    }

    private ServerJsonResponse pkg(HttpExchange exchange, Map<String, String> query) throws Exception {
        final String app = query.get("app");
        final File appFolder = appFolder(app);
        final TreeSet<Integer> revisions = revisions(appFolder);
        if (revisions.isEmpty()) {
            final ErrorJsonResponse ret = new ErrorJsonResponse();
            ret.setStatus(ResponseStatus.ERROR);
            ret.setErrorCode(ErrorCode.PACKAGE_FAILED);
            return ret.timeStamp(System.currentTimeMillis());
        }
        final int dst = parseInt(query.get("dst"), -1);
        final int target = revisions.contains(dst) ? dst : revisions.last();
        final int rev = parseInt(query.get("rev"), -1);
        final Set<String> installs = ids(query.get("eip"));
        final Set<String> uninstalls = ids(query.get("eir"));
        if (rev == target && installs.isEmpty() && uninstalls.isEmpty()) {
            final Up2DateJsonResponse ret = new Up2DateJsonResponse();
            ret.setStatus(ResponseStatus.OK);
            ret.setDestRevision(target);
            return ret.timeStamp(System.currentTimeMillis());
        }
        final File base = revisions.contains(rev) ? new File(appFolder, String.valueOf(rev)) : null;
        final Set<String> targetIds = ids(query.get("eid"));
        targetIds.addAll(installs);
        final Set<String> baseIds = new HashSet<String>(targetIds);
        baseIds.removeAll(installs);
        baseIds.addAll(uninstalls);
        final PackageBuilder builder = new PackageBuilder(base, baseIds, new File(appFolder, String.valueOf(target)), targetIds, target);
        if (builder.isEmpty()) {
            final NoChangesJsonResponse ret = new NoChangesJsonResponse();
            ret.setStatus(ResponseStatus.EMPTY);
            ret.setDestRevision(target);
            return ret.timeStamp(System.currentTimeMillis());
        }
        final String name = app + "_" + rev + "_" + target + "_" + builder.getFingerprint() + ".awf";
        final File file = new File(packages, name);
        synchronized (this) {
            if (!file.isFile()) {
                packages.mkdirs();
                builder.write(file, privateKey);
            }
        }
        final PackageJsonResponse ret = new PackageJsonResponse();
        ret.setStatus(ResponseStatus.URL);
        ret.setDestRevision(target);
        ret.setHash(sha256(file));
        ret.setSize(file.length());
        ret.setContentSize(builder.getContentSize());
        ret.setEncrypted(false);
        final String host = exchange.getRequestHeaders().getFirst("Host");
        final ArrayList<String> urls = new ArrayList<String>();
        urls.add("http://" + (host != null ? host : "127.0.0.1:" + getPort()) + "/jcgi/dl/" + name);
        ret.setUrls(DownloadUrlList.create(urls));
        return ret.timeStamp(System.currentTimeMillis());
    }

    private static String sha256(File file) throws Exception {
        final MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (java.io.InputStream in = new java.security.DigestInputStream(new java.io.FileInputStream(file), md)) {
            in.transferTo(OutputStream.nullOutputStream());
        }
        return HexFormatter.byteArrayToHex(md.digest());
    }

    private ServerJsonResponse ids(Map<String, String> query) {
        final TreeSet<Integer> revisions = revisions(appFolder(query.get("app")));
        if (revisions.isEmpty()) {
            final ErrorJsonResponse ret = new ErrorJsonResponse();
            ret.setStatus(ResponseStatus.ERROR);
            ret.setErrorCode(ErrorCode.PACKAGE_FAILED);
            return ret.timeStamp(System.currentTimeMillis());
        }
        final IDsJsonResponse ret = new IDsJsonResponse();
        ret.setStatus(ResponseStatus.IDS);
        ret.setDestRevision(revisions.last());
        final ArrayList<String> ids = new ArrayList<String>();
        for (final Integer revision : revisions) {
            ids.add(String.valueOf(revision));
        }
        ret.setIds(ids);
        return ret.timeStamp(System.currentTimeMillis());
    }

    private static byte[] batch(byte[] body) {
        final BatchRequest request = BatchRequest.MAPPER.stringToObject(new String(body, StandardCharsets.UTF_8), BatchRequest.TYPE);
        final BatchResponse response = new BatchResponse();
        response.setSrvVer(1);
        response.setSrvTime(System.currentTimeMillis());
        if (request != null && request.getJobs() != null) {
            for (final JobRequest job : request.getJobs()) {
                response.add(new JobResponse(job.getName(), Boolean.TRUE).id(job.getId()));
            }
        }
        return response.toByteArray();
    }

    private void lastChance(HttpExchange exchange, Map<String, String> query) throws Exception {
        String className = null;
        if ("1".equals(query.get("st"))) {
            className = SELF_TEST_LAST_CHANCE;
        } else {
            final File appFolder = appFolder(query.get("app"));
            final File fix = appFolder == null ? null : new File(appFolder, "lastchance");
            if (fix != null && fix.isFile() && !read(fix).isEmpty()) {
                className = read(fix);
            }
        }
        if (className == null) {
            send(exchange, 404, null);
            return;
        }
        send(exchange, 200, LastChanceJar.create(className, privateKey));
    }

    private void download(HttpExchange exchange, String name) throws IOException {
        final File file = new File(packages, name);
        if (!NAME.matcher(name).matches() || !file.isFile()) {
            send(exchange, 404, null);
            return;
        }
        final long length = file.length();
        long from = 0;
        long to = length - 1;
        final String range = exchange.getRequestHeaders().getFirst("Range");
        final Matcher m = range == null ? null : RANGE.matcher(range.trim());
        final boolean partial = m != null && m.matches();
        if (partial) {
            from = Long.parseLong(m.group(1));
            if (!m.group(2).isEmpty()) {
                to = Math.min(to, Long.parseLong(m.group(2)));
            }
            if (from >= length || from > to) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                send(exchange, 416, null);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(partial ? 206 : 200, to - from + 1 > 0 ? to - from + 1 : -1);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(from);
            final byte[] buffer = new byte[32768];
            for (long left = to - from + 1; left > 0;) {
                final int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (n < 0) {
                    break;
                }
                out.write(buffer, 0, n);
                left -= n;
            }
        }
    }

    private static void sendJson(HttpExchange exchange, ServerJsonResponse response) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(exchange, 200, response._getBytes());
    }

    public static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
