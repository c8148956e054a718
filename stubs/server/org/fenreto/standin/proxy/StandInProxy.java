// Stand-in for a proxy server on 127.0.0.1: HTTP (plain requests and CONNECT tunnels) and SOCKS5, optionally with a login.
package org.fenreto.standin.proxy;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Listens on 127.0.0.1. A connection that starts with the byte 5 speaks SOCKS5 (CONNECT; username/password when a
 * login is set), any other one HTTP: "GET http://host:port/path" is forwarded to that host, "CONNECT host:port" opens a
 * tunnel. With a login, HTTP requests without "Proxy-Authorization: Basic" of that login get 407 with
 * "Proxy-Authenticate: Basic". Every request is logged ("GET http://... login=user", "CONNECT host:port login=none",
 * "SOCKS5 host:port login=user", "... refused" when the login was missing or wrong).
 */
public class StandInProxy {
    private final ServerSocket    server;
    private final String          user;
    private final String          pass;
    private final List<String>    log     = new CopyOnWriteArrayList<String>();
    private final Set<Socket>     open    = ConcurrentHashMap.newKeySet();
    private final ExecutorService workers = Executors.newCachedThreadPool();

    /**
     * @param user
     *            the login the proxy asks for, null for none
     */
    public StandInProxy(int port, String user, String pass) throws IOException {
        this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.user = user;
        this.pass = pass;
    }

    public static void main(String[] args) throws Exception {
        int port = -1;
        String user = null;
        String pass = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if ("--port".equals(args[i])) {
                port = Integer.parseInt(args[i + 1]);
            } else if ("--user".equals(args[i])) {
                user = args[i + 1];
            } else if ("--pass".equals(args[i])) {
                pass = args[i + 1];
            }
        }
        if (port < 0) {
            System.err.println("Usage: java -cp FenreTo.jar " + StandInProxy.class.getName() + " --port N [--user U --pass P]");
            System.exit(2);
        }
        final StandInProxy proxy = new StandInProxy(port, user, pass);
        proxy.start();
        System.out.println("Stand-in proxy: 127.0.0.1:" + proxy.getPort() + (user == null ? "" : " (login " + user + ")"));
    }

    public void start() {
        workers.execute(() -> {
            while (!server.isClosed()) {
                try {
                    final Socket client = server.accept();
                    open.add(client);
                    workers.execute(() -> serve(client));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException e) {
        }
        for (final Socket s : open) {
            close(s);
        }
        workers.shutdownNow();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /**
     * @return the requests seen so far, oldest first
     */
    public List<String> getLog() {
        return new ArrayList<String>(log);
    }

    private void log(String line) {
        log.add(line);
        System.out.println("proxy: " + line);
    }

    private void serve(Socket client) {
        try {
            final InputStream in = client.getInputStream();
            final int first = in.read();
            if (first == 5) {
                socks(client, new DataInputStream(in));
            } else if (first >= 0) {
                http(client, in, (char) first + readLine(in));
            }
        } catch (IOException e) {
            // the client or the target went away
        } finally {
            close(client);
        }
    }

    private void http(Socket client, InputStream in, String requestLine) throws IOException {
        final List<String> headers = new ArrayList<String>();
        String login = "none";
        int length = 0;
        for (String line; !(line = readLine(in)).isEmpty();) {
            final String name = line.substring(0, Math.max(0, line.indexOf(':'))).trim().toLowerCase(Locale.ENGLISH);
            final String value = line.substring(line.indexOf(':') + 1).trim();
            if (name.equals("proxy-authorization")) {
                login = basicUser(value);
            } else if (!name.startsWith("proxy-") && !name.equals("connection") && !name.equals("keep-alive")) {
                headers.add(line);
            }
            // Only Content-Length decides how much body is read and forwarded. A chunked request
            // body, which a full HTTP proxy passes on, is not read here.
            if (name.equals("content-length")) {
                length = Integer.parseInt(value);
            }
        }
        final String[] parts = requestLine.split(" ");
        final OutputStream out = client.getOutputStream();
        if (user != null && !user.equals(login)) {
            log(parts[0] + " " + parts[1] + " login=" + login + " refused");
            in.readNBytes(length);
            out.write("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"stand-in proxy\"\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            return;
        }
        final boolean tunnel = "CONNECT".equals(parts[0]);
        final URI uri = URI.create(tunnel ? "//" + parts[1] : parts[1]);
        final Socket target;
        try {
            target = connect(uri.getHost(), uri.getPort() < 0 ? 80 : uri.getPort());
        } catch (IOException e) {
            log(parts[0] + " " + parts[1] + " login=" + login + " unreachable");
            out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            return;
        }
        log(parts[0] + " " + parts[1] + " login=" + login);
        if (tunnel) {
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            relay(client, target);
            return;
        }
        final StringBuilder head = new StringBuilder(parts[0] + " " + uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()) + " HTTP/1.1\r\n");
        for (final String h : headers) {
            head.append(h).append("\r\n");
        }
        final OutputStream tout = target.getOutputStream();
        tout.write(head.append("Connection: close\r\n\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
        tout.write(in.readNBytes(length));
        tout.flush();
        // the answer goes back with "Connection: close": one request per connection
        final InputStream tin = target.getInputStream();
        final StringBuilder answer = new StringBuilder(readLine(tin) + "\r\n");
        for (String line; !(line = readLine(tin)).isEmpty();) {
            final String name = line.substring(0, Math.max(0, line.indexOf(':'))).trim().toLowerCase(Locale.ENGLISH);
            if (!name.equals("connection") && !name.equals("keep-alive") && !name.equals("proxy-connection")) {
                answer.append(line).append("\r\n");
            }
        }
        out.write(answer.append("Connection: close\r\n\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
        tin.transferTo(out);
        out.flush();
        close(target);
    }

    /**
     * @return the user of a Basic login that matches this proxy's, else "wrong"
     */
    private String basicUser(String authorization) {
        if (!authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
            return "wrong";
        }
        final String decoded = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        final int colon = decoded.indexOf(':');
        return colon > 0 && decoded.equals(user + ":" + pass) ? decoded.substring(0, colon) : "wrong";
    }

    private void socks(Socket client, DataInputStream in) throws IOException {
        final OutputStream out = client.getOutputStream();
        final byte[] methods = in.readNBytes(in.readUnsignedByte());
        final int method = user == null ? 0 : 2;
        if (new String(methods, StandardCharsets.ISO_8859_1).indexOf(method) < 0) {
            log("SOCKS5 login=none refused");
            out.write(new byte[] { 5, (byte) 0xFF });
            return;
        }
        out.write(new byte[] { 5, (byte) method });
        String login = "none";
        if (method == 2) {
            in.readUnsignedByte();
            final String u = new String(in.readNBytes(in.readUnsignedByte()), StandardCharsets.UTF_8);
            final String p = new String(in.readNBytes(in.readUnsignedByte()), StandardCharsets.UTF_8);
            final boolean ok = u.equals(user) && p.equals(pass);
            out.write(new byte[] { 1, (byte) (ok ? 0 : 1) });
            if (!ok) {
                log("SOCKS5 login=" + u + " refused");
                return;
            }
            login = u;
        }
        // Skips the version, command and reserved bytes, so every request is handled as CONNECT. A
        // full SOCKS5 server carries out BIND and UDP ASSOCIATE, or refuses them with an error
        // reply.
        in.readNBytes(3);
        final int type = in.readUnsignedByte();
        final String host = type == 3 ? new String(in.readNBytes(in.readUnsignedByte()), StandardCharsets.ISO_8859_1) : InetAddress.getByAddress(in.readNBytes(type == 1 ? 4 : 16)).getHostAddress();
        final int port = in.readUnsignedShort();
        log("SOCKS5 " + host + ":" + port + " login=" + login);
        // If the target cannot be reached, the IOException closes the client without any SOCKS5
        // reply. A full server answers with a failure code first.
        final Socket target = connect(host, port);
        out.write(new byte[] { 5, 0, 0, 1, 0, 0, 0, 0, 0, 0 });
        out.flush();
        relay(client, target);
    }

    private Socket connect(String host, int port) throws IOException {
        final Socket target = new Socket(host, port);
        open.add(target);
        return target;
    }

    /**
     * Copies both ways until one side ends, then closes both.
     */
    private void relay(Socket client, Socket target) {
        workers.execute(() -> {
            try {
                target.getInputStream().transferTo(client.getOutputStream());
            } catch (IOException e) {
            } finally {
                close(client);
                close(target);
            }
        });
        try {
            client.getInputStream().transferTo(target.getOutputStream());
        } catch (IOException e) {
        } finally {
            close(target);
        }
    }

    private void close(Socket s) {
        open.remove(s);
        try {
            s.close();
        } catch (IOException e) {
        }
    }

    private static String readLine(InputStream in) throws IOException {
        final ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != '\n';) {
            if (b < 0) {
                throw new IOException("Connection closed");
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }
}
