// Replacement of the unavailable utility library: the stored (JSON) form of an HTTPProxy.
package org.jalvirix.utils.net.httpconnection;

import org.jalvirix.storage.Storable;

/**
 * address is the host (the local address for DIRECT); a PAC entry keeps its script location there.
 */
public class HTTPProxyStorable implements Storable {

    private HTTPProxy.TYPE type                       = null;
    private String         address                    = null;
    private int            port                       = 0;
    private String         username                   = null;
    private String         password                   = null;
    private boolean        connectMethodPrefered      = false;
    private boolean        preferNativeImplementation = false;

    public HTTPProxyStorable() {
    }

    public HTTPProxy.TYPE getType() {
        return type;
    }

    public void setType(HTTPProxy.TYPE type) {
        this.type = type;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isConnectMethodPrefered() {
        return connectMethodPrefered;
    }

    public void setConnectMethodPrefered(boolean connectMethodPrefered) {
        this.connectMethodPrefered = connectMethodPrefered;
    }

    public boolean isPreferNativeImplementation() {
        return preferNativeImplementation;
    }

    public void setPreferNativeImplementation(boolean preferNativeImplementation) {
        this.preferNativeImplementation = preferNativeImplementation;
    }
}
