// Replacement of the unavailable utility library: the Windows (Internet Options) proxy settings.
package org.jalvirix.utils.net.httpconnection.proxy;

import java.util.ArrayList;
import java.util.List;

import org.jalvirix.utils.net.httpconnection.HTTPProxy;

import com.sun.jna.Platform;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

public class WindowsProxyUtils {

    private static final String KEY = "Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings";

    /**
     * Reads ProxyEnable / ProxyServer of the current user ("host:port" or
     * "http=host:port;https=host:port;socks=host:port"). Empty when disabled or not on Windows.
     */
    public static List<HTTPProxy> getWindowsRegistryProxies() {
        final List<HTTPProxy> ret = new ArrayList<HTTPProxy>();
        if (!Platform.isWindows() || !Advapi32Util.registryValueExists(WinReg.HKEY_CURRENT_USER, KEY, "ProxyEnable")) {
            return ret;
        }
        if (Advapi32Util.registryGetIntValue(WinReg.HKEY_CURRENT_USER, KEY, "ProxyEnable") == 0 || !Advapi32Util.registryValueExists(WinReg.HKEY_CURRENT_USER, KEY, "ProxyServer")) {
            return ret;
        }
        final String server = Advapi32Util.registryGetStringValue(WinReg.HKEY_CURRENT_USER, KEY, "ProxyServer");
        for (String entry : server.split(";")) {
            entry = entry.trim();
            HTTPProxy.TYPE type = HTTPProxy.TYPE.HTTP;
            final int eq = entry.indexOf('=');
            if (eq >= 0) {
                final String scheme = entry.substring(0, eq).trim().toLowerCase();
                if ("socks".equals(scheme)) {
                    type = HTTPProxy.TYPE.SOCKS5;
                } else if (!"http".equals(scheme) && !"https".equals(scheme)) {
                    continue;
                }
                entry = entry.substring(eq + 1).trim();
            }
            final int colon = entry.lastIndexOf(':');
            if (entry.isEmpty()) {
                continue;
            }
            try {
                final String host = colon > 0 ? entry.substring(0, colon) : entry;
                final int port = colon > 0 ? Integer.parseInt(entry.substring(colon + 1)) : (type == HTTPProxy.TYPE.SOCKS5 ? 1080 : 80);
                final HTTPProxy proxy = new HTTPProxy(type, host, port);
                if (!ret.contains(proxy)) {
                    ret.add(proxy);
                }
            } catch (NumberFormatException e) {
                continue;
            }
        }
        return ret;
    }
}
