package org.jalvirix.updatesys.client.extensions;

import org.jalvirix.storage.config.ConfigInterface;
import org.jalvirix.storage.config.annotations.DefaultStringArrayValue;

/**
 * This storage holds all installed extension ids.
 *
 * Requested installations/uninstallations mark the lists, that will be used to change the current state to the new selected.
 *
 */
public interface ExtensionsStorage extends ConfigInterface {
    /**
     * All current installations are here
     */
    @DefaultStringArrayValue({})
    public String[] getInstalled();

    public void setInstalled(String[] installed);

    /**
     * All new installations are here, that must be processed.
     */
    @DefaultStringArrayValue({})
    public String[] getRequestedInstalls();

    public void setRequestedInstalls(String[] requestedInstalls);

    /**
     * All new uninstallations are here, that must be processed.
     */
    @DefaultStringArrayValue({})
    public String[] getRequestedUninstalls();

    public void setRequestedUninstalls(String[] requestedUninstalls);

}
