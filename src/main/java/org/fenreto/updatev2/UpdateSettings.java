package org.fenreto.updatev2;

import org.jalvirix.storage.config.ConfigInterface;
import org.jalvirix.storage.config.annotations.DefaultBooleanValue;

public interface UpdateSettings extends ConfigInterface {

    public long getLastSuccessfulConnection();

    public void setLastSuccessfulConnection(long time);

    @DefaultBooleanValue(true)
    public boolean isProxyDialogOnNoConnectionEnabled();

    public boolean isUpdateGuiAlwaysOnTop();

    @DefaultBooleanValue(true)
    public boolean isInstallUpdatesOnExitPanelVisible();

    public void setInstallUpdatesOnExitPanelVisible(boolean visible);

    /**
     * ms the self test waits for the updater to take its result; at least one minute is used.
     */
    public int getSelftestPollTimeout();

    /**
     * ms the self test waits for the updater's jar to become writable; at least one minute is used.
     */
    public int getSelftestWriteTimeout();
}
