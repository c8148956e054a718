/*
 * Carries what the service reports about itself: deployer and provider key names, a version
 * string, a runtime value and a numeric version. ServiceInstallation fills it either from the JSON
 * /info response using TYPE or by parsing the plain-text /version response.
 */
package org.jalvirix.updatesys.service;

import org.jalvirix.storage.Storable;
import org.jalvirix.storage.TypeRef;

public class RuntimeInfo implements Storable {
    /**
     * The anonymous subclass gives the storage library the concrete type when restoring JSON.
     */
    public static final TypeRef<RuntimeInfo> TYPE = new TypeRef<RuntimeInfo>(RuntimeInfo.class) {
                                                  };
    private String[]                         deployerKeys;
    private String[]                         providerKeys;
    private String                           versionInfo;
    private long                             runtime;

    public String[] getDeployerKeys() {
        return this.deployerKeys;
    }

    public void setDeployerKeys(String[] deployerKeys) {
        this.deployerKeys = deployerKeys;
    }

    public String[] getProviderKeys() {
        return this.providerKeys;
    }

    public void setProviderKeys(String[] providerKeys) {
        this.providerKeys = providerKeys;
    }

    public long getRuntime() {
        return this.runtime;
    }

    public void setRuntime(long runtime) {
        this.runtime = runtime;
    }

    public String getVersionInfo() {
        return this.versionInfo;
    }

    public void setVersionInfo(String versionInfo) {
        this.versionInfo = versionInfo;
    }

    public long getVersion() {
        return this.version;
    }

    public RuntimeInfo version(long version) {
        this.setVersion(version);
        return this;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    /**
     * Starts at -1, meaning unknown; a JSON response that leaves it unset counts as an old service
     * and triggers the plain-text fallback.
     */
    private long version = -1;
}
