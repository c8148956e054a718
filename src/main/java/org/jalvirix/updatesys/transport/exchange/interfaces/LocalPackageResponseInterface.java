/*
 * Joins the package and export-revision responses and adds a required client version, a public key
 * hash, an app id and uninstall info.
 */
package org.jalvirix.updatesys.transport.exchange.interfaces;

import org.jalvirix.updatesys.transport.exchange.UninstallInfo;

public interface LocalPackageResponseInterface extends PackageResponseInterface, ExportRevisionResponseInterface {
    public long getRequiredClientVersion();

    public String getPubKeyHash();

    public String getAppID();

    public UninstallInfo getUninstall();
}
