/*
 * Decides for each path named by the server option entries whether the file on disk stays or is
 * removed, and removes files by renaming them. runInstallation compiles the options and hands
 * every new and removed entry key to installServerOptionUpdate. That method looks up the compiled
 * options for the path and asks keepFileAccordingToServerOption. A file that is not kept goes to
 * uninstallFileOrFolder, which first handles directory children and records each rename in a
 * backup writer before moving. Subclasses supply keepFile, the per-extension-id decision applied
 * to parent ids.
 */
package org.jalvirix.updatesys.client.extensions;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;

import org.jalvirix.loggingv3.LogV3;
import org.jalvirix.updatesys.client.AbsoluteFile;
import org.jalvirix.updatesys.client.FailedActionException;
import org.jalvirix.updatesys.client.InstallException;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.client.install.AbstractBackupFileWriter;
import org.jalvirix.updatesys.client.install.BackupFileWriterImpl;
import org.jalvirix.updatesys.client.install.DeleteFileOrFolderV2;
import org.jalvirix.updatesys.client.serveroptions.ServerOptionsManager;
import org.jalvirix.updatesys.transport.exchange.BooleanTristate;
import org.jalvirix.updatesys.transport.exchange.ServerOptions;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.ExtIOException;
import org.jalvirix.utils.logging2.LogInterface;
import org.jalvirix.utils.os.CrossSystem;

public abstract class AbstractExtensionManager implements ExtensionManagerInterface {
    protected final LogInterface logger;
    protected final UpdateClient updateClient;

    public AbstractExtensionManager(final UpdateClient updateClient) {
        this(updateClient, null);
    }

    public AbstractExtensionManager(final UpdateClient updateClient, final LogInterface logger) {
        super();
        this.updateClient = updateClient;
        this.logger = logger;
    }

    private final String toLowerCase(final String s) {
        if (s == null) {
            return null;
        }
        return s.toLowerCase(Locale.ENGLISH);
    }

    /**
     * @return the updateClient
     */
    public UpdateClient getUpdateClient() {
        return updateClient;
    }

    /**
     * Expects path to be the relative form of file. The client's delete veto is checked first, so
     * a vetoed directory keeps all its children as well. For a directory, each child that is not
     * already a removal tombstone goes back through installServerOptionUpdate, so every child gets
     * its own keep decision before the directory itself is renamed.
     */
    protected void uninstallFileOrFolder(final CompiledServerOptions cso, final AbstractBackupFileWriter backupFileWriter, final String path, final AbsoluteFile file) throws IOException, InstallException, ExtIOException, InterruptedException, FailedActionException {
        if (!getUpdateClient().isAllowedToDelete(file.getRelative(), file)) {
            getLogger().info("Skip Deletion:" + file);
            return;
        }
        if (file.isDirectory()) {
            for (final AbsoluteFile f : file.listFiles()) {
                if (!f.getName().endsWith(DeleteFileOrFolderV2.UPD_REMOVED)) {
                    this.installServerOptionUpdate(cso, backupFileWriter, f.getRelative());
                }

            }
        }
        getLogger().info("Remove " + file);
        // Probes path.0, path.1 and so on with the removal suffix until a name is free; for
        // example, if the path.0 and path.1 tombstones exist, the file is moved to path.2.
        int i = 0;
        AbsoluteFile removed = this.getUpdateClient().convertRelPath(path + "." + (i++) + DeleteFileOrFolderV2.UPD_REMOVED);
        while (removed.exists()) {
            removed = this.getUpdateClient().convertRelPath(path + "." + (i++) + DeleteFileOrFolderV2.UPD_REMOVED);
        }
        // The backup entry maps the tombstone back to the original path and is written before the
        // move; a null writer skips the recording.
        if (backupFileWriter != null) {
            backupFileWriter.write(new DeleteFileOrFolderV2(removed.getRelative(), path));
        }
        this.getUpdateClient().getFileSystem().moveFile(file, removed, false);
    }

    /**
     * The pre and post hooks always run as a pair, even on an early return or an exception.
     * Nothing changes when no compiled option covers the path or when the file is not on disk with
     * exactly this case.
     */
    private void installServerOptionUpdate(final CompiledServerOptions cso, final AbstractBackupFileWriter backup, final String path) throws IOException, InstallException, InterruptedException, FailedActionException {
        getUpdateClient().onPreServerOptionInstall(path, cso);
        try {
            final ServerOptions so = cso.getServerOption(path);
            if (so == null) {
                return;
            }
            final AbsoluteFile file = this.getUpdateClient().convertRelPath(path);
            if (!doesAffectedFileExist(file, so)) {
                return;
            }
            if (this.keepFileAccordingToServerOption(so)) {
            } else {
                this.uninstallFileOrFolder(cso, backup, path, file);
            }
        } finally {
            getUpdateClient().onPostServerOptionInstall(path, cso);
        }
    }

    /**
     * Hook for subclasses; the base version tests existence using the exact case of the file name.
     */
    protected boolean doesAffectedFileExist(AbsoluteFile file, final ServerOptions so) {
        // check for caseSensitive Files!
        return CrossSystem.caseSensitiveFileExists(file);
    }

    /**
     * Returns false as soon as any rule rejects this system. A FALSE tristate excludes the
     * matching JVM bitness, OS family or OS bitness, and a non-null arch must equal the CPU family
     * name, ignoring case. For example, getWindows() FALSE on Windows gives false, while other
     * tristate values impose nothing. After these checks the file is kept if keepFile keeps any
     * parent id (lowercased), so an empty parent list gives false.
     */
    public boolean keepFileAccordingToServerOption(final ServerOptions so) {
        final boolean is64BitJvm = Application.is64BitJvm();
        final boolean is64BitOS = CrossSystem.is64BitOperatingSystem();
        final String arch = so.getArch();

        if (so.getJvm32Bit() == BooleanTristate.FALSE) {
            if (!is64BitJvm) {
                return false;
            }
        }
        if (so.getJvm64Bit() == BooleanTristate.FALSE) {
            if (is64BitJvm) {
                return false;
            }
        }
        if (so.getLinux() == BooleanTristate.FALSE) {
            if (CrossSystem.isLinux()) {
                return false;
            }
        }
        if (so.getWindows() == BooleanTristate.FALSE) {
            if (CrossSystem.isWindows()) {
                return false;
            }
        }
        if (so.getMac() == BooleanTristate.FALSE) {
            if (CrossSystem.isMac()) {
                return false;
            }
        }
        if (so.getBsd() == BooleanTristate.FALSE) {
            if (CrossSystem.isBSD()) {
                return false;
            }
        }
        if (so.getOs32Bit() == BooleanTristate.FALSE) {
            if (!is64BitOS) {
                return false;
            }
        }
        if (so.getOs64Bit() == BooleanTristate.FALSE) {
            if (is64BitOS) {
                return false;
            }
        }
        if (arch != null) {
            if (!arch.equalsIgnoreCase(CrossSystem.getARCHFamily().name())) {
                return false;
            }
        }

        if (so.getParentIDList() == null) {
            // no parent ids: the file is always kept
            return true;
        }

        for (String s : so.getParentIDList()) {
            s = toLowerCase(s);
            if (keepFile(s)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Receives a lowercased extension id and decides whether files tied to it stay.
     */
    protected abstract boolean keepFile(String id);

    @Override
    public void runInstallation(final ServerOptionsManager serverOptionsManager, final File backupFile) throws InstallException {
        final CompiledServerOptions cso = serverOptionsManager.compile();

        getLogger().info(cso.toString());

        getLogger().info("New Entries: \r\n" + serverOptionsManager.getNewEntries());
        getLogger().info("Removed Entries: \r\n" + serverOptionsManager.getRemovedEntries());
        AbstractBackupFileWriter backup = null;
        try {
            backup = new BackupFileWriterImpl(this.getUpdateClient(), backupFile, true);
            getLogger().info(cso.toString());
            for (final Map.Entry<String, String> e : serverOptionsManager.getNewEntries().entrySet()) {
                this.installServerOptionUpdate(cso, backup, e.getKey());
            }
            for (final Map.Entry<String, String> e : serverOptionsManager.getRemovedEntries().entrySet()) {
                this.installServerOptionUpdate(cso, backup, e.getKey());
            }
        } catch (final Exception e) {
            throw InstallException.wrap(getUpdateClient(), e);
        } finally {
            try {
                backup.close();
            } catch (final Throwable e) {
            }

        }

    }

    /**
     * Prefers the logger given at construction, then the client's logger, then the global default
     * logger.
     */
    public LogInterface getLogger() {
        if (logger != null) {
            return logger;
        }
        if (updateClient != null) {
            return updateClient.getLogger();
        }
        return LogV3.I().getDefaultLogger();
    }

}
