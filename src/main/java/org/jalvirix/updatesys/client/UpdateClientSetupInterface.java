/*
 * Setup values for the update client; the annotations supply defaults for the application
 * identifier and the server list.
 */
package org.jalvirix.updatesys.client;

import org.jalvirix.storage.config.annotations.DefaultStringArrayValue;
import org.jalvirix.storage.config.annotations.DefaultStringValue;
import org.jalvirix.updatesys.transport.exchange.UninstallInfo;

public interface UpdateClientSetupInterface {

    @DefaultStringValue("myRepo")
    public String getApplicationIdentifier();

    public String getPublicSignatureKey();

    @DefaultStringArrayValue("http://updates.example/jcgi/")
    public String[] getUpdateServers();

    /**
     * Unlike the identifier and the server list, this and the other getters carry no default
     * annotation.
     */
    public String getNamespace();

    public UninstallInfo getUninstall();

}
