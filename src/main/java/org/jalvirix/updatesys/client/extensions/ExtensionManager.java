/*
 * Tracks extension ids in three sets (installed, requested installs, requested uninstalls) and
 * persists them through an ExtensionsStorage config created in init. Mutating entry points
 * lowercase the id and update a set. Only when a set changed is it copied into the config and
 * saving in the shutdown hook enabled; init disables that saving, so an untouched config is not
 * saved. During installation the sets drive keepFile, and setRequestsDone afterwards folds the
 * requests into the installed set.
 */
package org.jalvirix.updatesys.client.extensions;

import java.io.IOException;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.jalvirix.storage.config.JsonConfig;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.utils.ExtIOException;

public class ExtensionManager extends AbstractExtensionManager {

    /**
     * Null until init runs; the write methods depend on it.
     */
    protected ExtensionsStorage settings = null;

    /**
     * Stores the requested && not yet installed extension ids
     */
    protected final Set<String>          requestedInstalls   = new CopyOnWriteArraySet<String>();
    /**
     * Stores all current installed extensions ids
     */
    protected final Set<String>          installed           = new CopyOnWriteArraySet<String>();
    /**
     * Stores all current requested && not yet uninstalled extension ids
     */
    protected final Set<String>          requestedUninstalls = new CopyOnWriteArraySet<String>();

    /**
     * Loads the persisted state immediately, so a config failure surfaces here as an IOException.
     */
    public ExtensionManager(final UpdateClient updateClient) throws IOException {
        super(updateClient, updateClient.getLogger());
        this.init();
    }

    /**
     * Each set is written back only if it actually changed.
     */
    protected synchronized void markInstalled(String id) {
        // must be lowercase!
        id = toLowerCase(id);
        if (id != null) {
            if (installed.add(id)) {
                this.writeInstalled();
            }
            if (requestedInstalls.remove(id)) {
                this.writeRequestedInstalls();
            }
        }
    }

    protected synchronized void markUninstalled(String id) {
        // must be lowercase!
        id = toLowerCase(id);
        if (id != null) {
            if (installed.remove(id)) {
                this.writeInstalled();
            }
            if (requestedUninstalls.remove(id)) {
                this.writeRequestedUninstalls();
            }
        }
    }

    /**
     * @throws IOException
     *
     */
    public void init() throws IOException {
        settings = JsonConfig.create(this.getUpdateClient().getPathBuilder().getOptionalConfigPath(this.getUpdateClient()), ExtensionsStorage.class);
        settings._getStorageHandler().setSaveInShutdownHookEnabled(false);
        settings._getStorageHandler().setAllowWriteDefaultObjects(false);

        // Loading order matters. Installed ids come first because the request filters below
        // consult them, and requested installs come before requested uninstalls because
        // canUninstall accepts ids that are requested for install. Stored ids are added as stored,
        // without lowercasing.
        final String[] i = settings.getInstalled();
        final String[] ri = settings.getRequestedInstalls();
        final String[] rui = settings.getRequestedUninstalls();
        if (i != null) {
            for (final String s : i) {
                if (s != null) {
                    this.installed.add(s);
                }
            }
        }
        getLogger().info("Installed Extensions: " + installed);
        if (ri != null) {
            for (final String s : ri) {
                // skip requests for extensions that are already installed
                if (s != null && canInstall(s)) {
                    this.requestedInstalls.add(s);
                }
            }
        }
        getLogger().info("Requested Extension Installations: " + requestedInstalls);
        if (rui != null) {
            for (final String s : rui) {
                if (s != null && canUninstall(s)) {
                    this.requestedUninstalls.add(s);
                }
            }
        }
        getLogger().info("Requested Extension Uninstalls: " + requestedUninstalls);
    }

    public synchronized boolean canInstall(final String s) {
        if (this.installed.contains(s)) {
            return false;
        }
        return true;
    }

    /**
     * Compares the id as given, without lowercasing it.
     */
    public synchronized boolean canUninstall(final String s) {
        // we can only delete installed or requested extensions.
        if (!this.installed.contains(s) && !this.requestedInstalls.contains(s)) {
            return false;
        }

        return true;
    }

    /**
     * marks the extension id as uninstalled and requests a new installation of it.
     *
     * @param id
     */
    protected synchronized void requestFreshInstall(String id) {
        // must be lowercase!
        id = toLowerCase(id);

        // Adds the id directly instead of going through requestInstallation; markUninstalled has
        // just removed it from installed, so canInstall would pass anyway. Any pending uninstall
        // request for the id is dropped as well.
        if (id != null) {
            this.markUninstalled(id);
            // now we can add it to the list of requested installs
            if (this.requestedInstalls.add(id)) {
                this.writeRequestedInstalls();
            }
        }
    }

    @Override
    public Set<String> getRequestedInstalls() {
        // These are read-only views of the live sets: later changes show through, but callers
        // cannot modify them.
        return Collections.unmodifiableSet(this.requestedInstalls);
    }

    @Override
    public Set<String> getRequestedUninstalls() {
        return Collections.unmodifiableSet(this.requestedUninstalls);
    }

    @Override
    public Set<String> getInstalled() {
        return Collections.unmodifiableSet(this.installed);
    }

    public boolean isInstalled(String id) {
        // must be lowercase!
        id = toLowerCase(id);
        return id != null && this.installed.contains(id);
    }

    /**
     * When the flag is set, the uninstall set is rewritten even if the id was not in it.
     * requestInstallation lowercases again, which changes nothing.
     */
    public synchronized void requestInstallation(String s, final boolean clearUninstallRequest) {
        // must be lowercase!
        s = toLowerCase(s);
        this.requestInstallation(s);
        if (clearUninstallRequest) {
            this.requestedUninstalls.remove(s);
            this.writeRequestedUninstalls();
        }
    }

    public synchronized void requestInstallation(String s) {
        // must be lowercase!
        s = toLowerCase(s);
        if (s == null) {
            return;
        }
        // Already installed ids are ignored, so requesting one has no effect.
        if (!this.canInstall(s)) {
            return;
        }
        if (this.requestedInstalls.add(s)) {
            this.writeRequestedInstalls();
        }

    }

    private final String toLowerCase(final String s) {
        if (s == null) {
            return null;
        }
        return s.toLowerCase(Locale.ENGLISH);
    }

    protected synchronized void writeRequestedInstalls() {
        this.settings.setRequestedInstalls(requestedInstalls.toArray(new String[] {}));
        this.settings._getStorageHandler().setSaveInShutdownHookEnabled(true);
    }

    protected synchronized void writeRequestedUninstalls() {
        this.settings.setRequestedUninstalls(requestedUninstalls.toArray(new String[] {}));
        this.settings._getStorageHandler().setSaveInShutdownHookEnabled(true);
    }

    protected synchronized void writeInstalled() {
        this.settings.setInstalled(installed.toArray(new String[] {}));
        this.settings._getStorageHandler().setSaveInShutdownHookEnabled(true);
    }

    /**
     *
     * marks all active requests as done
     *
     * @throws ExtIOException
     */

    @Override
    public synchronized void setRequestsDone() throws ExtIOException {
        // mark all requestedInstalls as done
        this.installed.addAll(requestedInstalls);
        this.requestedInstalls.clear();
        // mark all requestedUninstalls as done
        this.installed.removeAll(requestedUninstalls);
        // Installs are added before uninstalls are removed, so an id in both request sets ends up
        // not installed. For example, installed {a} with requested installs {b} and requested
        // uninstalls {a} leaves installed {b}. All three sets are then written back
        // unconditionally.
        this.requestedUninstalls.clear();
        this.writeInstalled();
        this.writeRequestedInstalls();
        this.writeRequestedUninstalls();

    }

    public synchronized void requestUninstallation(String e) {
        // must be lowercase!
        e = toLowerCase(e);
        if (e == null) {
            return;
        }
        if (!this.canUninstall(e)) {
            return;
        }
        if (this.requestedUninstalls.add(e)) {
            this.writeRequestedUninstalls();
        }
    }

    public synchronized void requestUninstallation(String e, final boolean clearInstallRequests) {
        // must be lowercase!
        e = toLowerCase(e);
        this.requestUninstallation(e);
        if (clearInstallRequests) {
            this.requestedInstalls.remove(e);
            this.writeRequestedInstalls();
        }
    }

    @Override
    protected boolean keepFile(final String id) {
        // The order of checks sets the priority: a pending uninstall wins over a pending install,
        // and a pending install counts as kept just like an installed id. Unknown ids are not
        // kept.
        if (this.requestedUninstalls.contains(id)) {
            return false;
        }
        if (this.requestedInstalls.contains(id)) {
            return true;
        }
        if (this.installed.contains(id)) {
            return true;
        }
        return false;
    }
}
