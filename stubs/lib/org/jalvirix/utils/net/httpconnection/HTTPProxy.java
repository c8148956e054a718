// Replacement of the unavailable utility library: a proxy to connect through (NONE = direct).
package org.jalvirix.utils.net.httpconnection;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Equal when type, host, port, local address and credentials are equal; the two preference flags
 * and the do-not-store mark (detected proxies that must not be saved) are not part of the
 * identity, as selectors flip them on listed instances.
 */
public class HTTPProxy {

    public static enum TYPE {
        NONE,
        DIRECT,
        HTTP,
        HTTPS,
        SOCKS4,
        SOCKS4A,
        SOCKS5
    }

    public static final HTTPProxy NONE = new HTTPProxy(TYPE.NONE);

    static {
        // The JDK turns Basic off for CONNECT tunnels (https through an HTTP proxy) unless this property allows it.
        // It reads the property once, when its HTTP code first loads, so it is set when the first proxy is made.
        if (System.getProperty("jdk.http.auth.tunneling.disabledSchemes") == null) {
            System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
        }
    }

    private final TYPE        type;
    private final String      host;
    private final int         port;
    private final InetAddress local;
    private String            user;
    private String            pass;
    private boolean           preferNativeImplementation = false;
    private boolean           connectMethodPrefered      = false;

    public HTTPProxy(TYPE type) {
        this(type, null, 0, null);
    }

    /**
     * A direct connection from the given local address. The JDK stack cannot bind the local side
     * of an HTTP request, so requests through it go out like NONE.
     */
    public HTTPProxy(InetAddress local) {
        this(TYPE.DIRECT, local == null ? null : local.getHostAddress(), 0, local);
    }

    public HTTPProxy(TYPE type, String host, int port) {
        this(type, host, port, null);
    }

    private HTTPProxy(TYPE type, String host, int port, InetAddress local) {
        this.type = type;
        this.host = host;
        this.port = port;
        this.local = local;
    }

    public TYPE getType() {
        return type;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPass() {
        return pass;
    }

    public void setPass(String pass) {
        this.pass = pass;
    }

    public boolean isPreferNativeImplementation() {
        return preferNativeImplementation;
    }

    public void setPreferNativeImplementation(boolean preferNativeImplementation) {
        this.preferNativeImplementation = preferNativeImplementation;
    }

    public boolean isConnectMethodPrefered() {
        return connectMethodPrefered;
    }

    public void setConnectMethodPrefered(boolean connectMethodPrefered) {
        this.connectMethodPrefered = connectMethodPrefered;
    }

    /**
     * Nothing to do here: this replacement stores no proxy instances.
     */
    public void setDoNotStoreInstance(boolean doNotStoreInstance) {
    }

    /**
     * @return null if the stored form lacks what its type needs
     */
    public static HTTPProxy getHTTPProxy(HTTPProxyStorable storable) {
        if (storable == null || storable.getType() == null) {
            return null;
        }
        final HTTPProxy ret;
        switch (storable.getType()) {
        case NONE:
            ret = new HTTPProxy(TYPE.NONE);
            break;
        case DIRECT:
            if (storable.getAddress() == null || storable.getAddress().trim().isEmpty()) {
                return null;
            }
            try {
                ret = new HTTPProxy(InetAddress.getByName(storable.getAddress().trim()));
            } catch (UnknownHostException e) {
                return null;
            }
            break;
        default:
            if (storable.getAddress() == null || storable.getAddress().trim().isEmpty() || storable.getPort() <= 0) {
                return null;
            }
            ret = new HTTPProxy(storable.getType(), storable.getAddress().trim(), storable.getPort());
            ret.setUser(storable.getUsername());
            ret.setPass(storable.getPassword());
        }
        ret.setPreferNativeImplementation(storable.isPreferNativeImplementation());
        ret.setConnectMethodPrefered(storable.isConnectMethodPrefered());
        return ret;
    }

    /**
     * DIRECT becomes NONE, HTTP stays HTTP and SOCKS becomes SOCKS5; addresses are not resolved.
     */
    public static List<HTTPProxy> convert(List<Proxy> proxies) {
        final List<HTTPProxy> ret = new ArrayList<HTTPProxy>();
        if (proxies == null) {
            return ret;
        }
        for (final Proxy p : proxies) {
            final SocketAddress address = p.address();
            if (p.type() == Proxy.Type.DIRECT || !(address instanceof InetSocketAddress)) {
                ret.add(new HTTPProxy(TYPE.NONE));
            } else {
                final InetSocketAddress isa = (InetSocketAddress) address;
                ret.add(new HTTPProxy(p.type() == Proxy.Type.HTTP ? TYPE.HTTP : TYPE.SOCKS5, isa.getHostString(), isa.getPort()));
            }
        }
        return ret;
    }

    /**
     * Proxies named by the JVM's system properties (http., https. and socksProxy...).
     */
    public static List<HTTPProxy> getFromSystemProperties() {
        final List<HTTPProxy> ret = new ArrayList<HTTPProxy>();
        add(ret, TYPE.HTTP, System.getProperty("http.proxyHost"), System.getProperty("http.proxyPort"), 80);
        add(ret, TYPE.HTTP, System.getProperty("https.proxyHost"), System.getProperty("https.proxyPort"), 443);
        add(ret, TYPE.SOCKS5, System.getProperty("socksProxyHost"), System.getProperty("socksProxyPort"), 1080);
        return ret;
    }

    private static void add(List<HTTPProxy> list, TYPE type, String host, String port, int defaultPort) {
        if (host == null || host.trim().isEmpty()) {
            return;
        }
        int p = defaultPort;
        try {
            if (port != null && !port.trim().isEmpty()) {
                p = Integer.parseInt(port.trim());
            }
        } catch (NumberFormatException e) {
            return;
        }
        final HTTPProxy proxy = new HTTPProxy(type, host.trim(), p);
        if (!list.contains(proxy)) {
            list.add(proxy);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof HTTPProxy)) {
            return false;
        }
        final HTTPProxy o = (HTTPProxy) obj;
        return type == o.type && port == o.port && Objects.equals(host, o.host) && Objects.equals(local, o.local) && Objects.equals(user, o.user) && Objects.equals(pass, o.pass);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, host, port);
    }

    @Override
    public String toString() {
        switch (type) {
        case NONE:
            return "NONE";
        case DIRECT:
            return "DIRECT:" + host;
        default:
            return type + ":" + (user != null && !user.isEmpty() ? user + "@" : "") + host + ":" + port;
        }
    }
}
