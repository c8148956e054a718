package org.jalvirix.updatesys.transport.exchange.json;

import java.util.Map;

import org.jalvirix.storage.TypeRef;
import org.jalvirix.updatesys.transport.exchange.UninstallInfo;
import org.jalvirix.updatesys.transport.exchange.interfaces.LocalPackageResponseInterface;

/**
 * FILE answer: a package that lies on this machine rather than on a download server. Besides the
 * package data it names the application and key it was built for, the lowest client version that
 * may install it, localized revision names, an uninstall ruleset and a tag that tells local builds
 * of the same revision apart.
 */
public class LocalPackageJsonResponse extends PackageJsonResponse implements LocalPackageResponseInterface {
    public static final TypeRef<LocalPackageJsonResponse> TYPEREF = new TypeRef<LocalPackageJsonResponse>() {
    };

    private long                requiredClientVersion = -1;
    private String              pubKeyHash;
    private String              appID;
    private UninstallInfo       uninstall;
    private Map<String, String> revisionNames;
    private String              tag;

    public LocalPackageJsonResponse() {
        super();
    }

    @Override
    public long getRequiredClientVersion() {
        return requiredClientVersion;
    }

    public void setRequiredClientVersion(long requiredClientVersion) {
        this.requiredClientVersion = requiredClientVersion;
    }

    @Override
    public String getPubKeyHash() {
        return pubKeyHash;
    }

    public void setPubKeyHash(String pubKeyHash) {
        this.pubKeyHash = pubKeyHash;
    }

    @Override
    public String getAppID() {
        return appID;
    }

    public void setAppID(String appID) {
        this.appID = appID;
    }

    @Override
    public UninstallInfo getUninstall() {
        return uninstall;
    }

    public void setUninstall(UninstallInfo uninstall) {
        this.uninstall = uninstall;
    }

    @Override
    public Map<String, String> getRevisionNames() {
        return revisionNames;
    }

    public void setRevisionNames(Map<String, String> revisionNames) {
        this.revisionNames = revisionNames;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
