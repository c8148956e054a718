/*
 * Builds the application's update client, whose HTTP clients go through the shared ProxySelector,
 * and a self-update client on top of it. It then picks one of three UIs and registers itself with
 * the proxy selector and the last-chance manager. runUpdateCheck starts a PendingUpdate on its own
 * thread. runUpdateLoop updates the updater, downloads the application package as an .awf file
 * with a JSON .info beside it, then installs the pending chain; in install-on-exit mode only the
 * install step runs. The volatile canceled flag set by onCanceledByUser is checked between steps,
 * and activeClient tells the GUI poll whose progress to show.
 */
package org.fenreto.update;

import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.List;

import org.jalvirix.shutdown.ShutdownController;
import org.jalvirix.storage.JSonStorage;
import org.jalvirix.storage.config.JsonConfig;
import org.jalvirix.updatesys.client.ModuleProgress;
import org.jalvirix.updatesys.client.PathBuilder;
import org.jalvirix.updatesys.client.Setup;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.client.defaultimpl.DefaultImplBuilder;
import org.jalvirix.updatesys.client.http.HttpClientInterface;
import org.jalvirix.updatesys.transport.exchange.Revision;
import org.jalvirix.updatesys.transport.exchange.interfaces.PackageResponseInterface;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.ExtIOException;
import org.jalvirix.utils.os.CrossSystem;
import org.jalvirix.utils.logging2.LogInterface;
import org.jalvirix.utils.net.httpconnection.HTTPProxy;
import org.jalvirix.utils.swing.EDTRunner;
import org.fenreto.update.gui.PollCallback;
import org.fenreto.update.gui.UpdateGuiWrapper;
import org.fenreto.update.gui.UpdateOnExitGuiWrapper;
import org.fenreto.update.lastchance.LastChanceManager;
import org.fenreto.update.locale.T;
import org.fenreto.updatev2.RestartController;
import org.fenreto.updatev2.SmartRlyExitRequest;
import org.fenreto.updatev2.UpdateCallbackInterface;
import org.fenreto.updatev2.UpdateSettings;

/**
 * Creates the update clients and the window, and runs the update loop: the updater first, then
 * the application.
 */
public class UpdateManager {
    /**
     * The application's client, which also backs selfUpdateClient and is handed to the last-chance
     * manager.
     */
    private final JDUpdateClient                   client;
    private final SelfUpdateClient                 selfUpdateClient;
    private final UpdateSettings                   settings = JsonConfig.create(UpdateSettings.class);
    private final LogInterface                     logger;
    private final UIInterface                      gui;
    private final boolean                          installOnExit;
    /**
     * handleException here returns false and every GUI callback does nothing.
     */
    private final UpdateCallbackInterface          handler  = new DefaultCallbackHandler();
    /**
     * Volatile because waitForUpdate and onCanceledByUser read it without the lock that
     * runUpdateCheck holds.
     */
    private volatile Thread                        updateThread;
    /**
     * The client whose module progress the poll shows; the loop steps swap it, and null stops
     * progress updates.
     */
    private volatile UpdateClient                  activeClient;
    /**
     * Set by onCanceledByUser, reset by runUpdateCheck, and read by checkCanceled,
     * installPendingPackages and runDefaultExceptionHandler.
     */
    private volatile boolean                       canceled;

    /**
     * @param installOnExit
     *            only install the packages that are already downloaded, with the tray window
     */
    public UpdateManager(Setup setup, boolean installOnExit) throws InvalidKeySpecException, NoSuchAlgorithmException, IOException, InterruptedException {
        this.installOnExit = installOnExit;
        // The HTTP clients route through the shared ProxySelector, and paths come from
        // PathBuilderImpl instead of the default builder.
        client = new JDUpdateClient(setup, new DefaultImplBuilder() {
            @Override
            public HttpClientInterface createHTTPClient(UpdateClient updateClient) {
                final HttpClientInterface ret = super.createHTTPClient(updateClient);
                ret.setProxySelector(ProxySelector.getInstance());
                return ret;
            }

            @Override
            public PathBuilder createPathbuilder(UpdateClient updateClient) {
                return new PathBuilderImpl(updateClient);
            }
        });
        logger = client.getLogger();
        // Built on client, so client and logger must exist first.
        selfUpdateClient = new SelfUpdateClient(client, this);
        // Headless mode takes precedence: a headless start with installOnExit still gets the
        // headless wrapper, not the tray window.
        if (Application.isHeadless()) {
            gui = new HeadlessUpdateGuiWrapper(this);
        } else if (installOnExit) {
            gui = new UpdateOnExitGuiWrapper(this);
        } else {
            gui = new UpdateGuiWrapper(this);
        }
        // Done after gui is assigned, so the proxy selector can reach a complete manager.
        ProxySelector.getInstance().setUpdateManager(this);
        LastChanceManager.getInstance().setClients(client, selfUpdateClient);
        LastChanceManager.getInstance().setLogger(logger);
    }

    public JDUpdateClient getClient() {
        return client;
    }

    public UpdateCallbackInterface getHandler() {
        return handler;
    }

    public UIInterface getGui() {
        return gui;
    }

    public UpdateSettings getSettings() {
        return settings;
    }

    public LogInterface getLogger() {
        return logger;
    }

    /**
     * True when the application runs beside the updater and chooses the proxies. The standalone
     * updater has no such handler: its ProxySelector chooses.
     */
    public boolean hasJDHandler() {
        return false;
    }

    /**
     * Only meaningful when hasJDHandler is true; here every call throws IllegalStateException.
     */
    public List<HTTPProxy> selectProxy(URL url) {
        throw new IllegalStateException("No application proxy handler");
    }

    /**
     * Same as selectProxy: it always throws, because no application handler exists.
     */
    public HTTPProxy updateProxyAuth(int retries, HTTPProxy usedProxy, List<String> proxyAuths, URL url) {
        throw new IllegalStateException("No application proxy handler");
    }

    /**
     * The application may ask the updater window to stay on top; the standalone updater does not.
     */
    public boolean isAlwaysOnTopExternal() {
        return false;
    }

    public boolean isGuiVisible() {
        return gui.isVisible();
    }

    public void setGuiVisible(boolean visible, boolean toFront) {
        gui.setVisible(visible);
        // Only a GUI that is being shown is brought to the front.
        if (visible && toFront) {
            gui.toFront();
        }
    }

    /**
     * Starts one pass of the update loop on its own thread, unless one is running.
     */
    public synchronized void runUpdateCheck(boolean manually) {
        // Together with synchronized, this allows one loop thread at a time; a finished thread is
        // simply replaced.
        if (updateThread != null && updateThread.isAlive()) {
            return;
        }
        // Reset before starting, so a cancel from an earlier pass does not abort the new one at
        // its first checkCanceled.
        canceled = false;
        updateThread = new Thread(new PendingUpdate(this, manually, false), "UpdateLoop");
        updateThread.start();
    }

    public void waitForUpdate() throws InterruptedException {
        // Copied from the volatile field so the thread that is joined cannot change underneath;
        // with no pass started, the method returns at once.
        final Thread thread = updateThread;
        if (thread != null) {
            thread.join();
        }
    }

    /**
     * The install on exit is done: the updater ends once its bubble is not shown, at once when it
     * was hidden during the install, else when it is closed or hidden.
     */
    public void exitWhenGuiHidden() {
        // Runs on the event thread, where the window's visibility can be read reliably.
        new EDTRunner() {
            @Override
            protected void runInEDT() {
                final Window window = gui.getWindow();
                if (window != null && window.isVisible()) {
                    // The listener waits until the bubble is closed or hidden, then requests the
                    // shutdown.
                    window.addComponentListener(new ComponentAdapter() {
                        @Override
                        public void componentHidden(ComponentEvent e) {
                            ShutdownController.getInstance().requestShutdown(new SmartRlyExitRequest());
                        }
                    });
                } else {
                    ShutdownController.getInstance().requestShutdown(new SmartRlyExitRequest());
                }
            }
        };
    }

    public void onCanceledByUser() {
        // Set before the interrupt so code woken by it sees canceled; installPendingPackages then
        // keeps the downloaded packages instead of deleting them.
        canceled = true;
        final Thread thread = updateThread;
        if (thread != null && thread.isAlive()) {
            thread.interrupt();
        }
        // Hides the GUI at once, even though the loop thread may still be unwinding.
        setGuiVisible(false, false);
    }

    /**
     * Called between loop steps; the CanceledException ends the pass through the normal exception
     * path.
     */
    private void checkCanceled() throws CanceledException {
        if (canceled) {
            throw new CanceledException();
        }
    }

    public void runUpdateLoop() throws Exception {
        // Install-on-exit goes straight to the application client; otherwise the self update's
        // progress is shown first.
        activeClient = installOnExit ? client : selfUpdateClient;
        gui.startPoll(new PollCallback() {
            @Override
            public void run() {
                // Read once, because the loop thread reassigns activeClient while the poll runs.
                final UpdateClient lClient = activeClient;
                if (lClient != null) {
                    final ModuleProgress progress = lClient.getModuleProgress();
                    // A negative value shows an indeterminate bar; otherwise the fraction becomes
                    // a percent, e.g. 0.42 becomes 42.
                    gui.setProgress(progress.getValue() < 0 ? -1 : progress.getValue() * 100);
                }
            }
        });
        // The finally clause stops the poll on success, on a cancel and on any failure alike.
        try {
            if (!installOnExit) {
                runSelfUpdate();
                checkCanceled();
                downloadApplicationUpdate();
                checkCanceled();
            }
            // In normal mode this installs the package just downloaded, together with any earlier
            // ones still waiting.
            installPendingPackages();
            // Cleared so that the poll no longer overwrites the progress that onHead sets to full.
            activeClient = null;
            gui.setText(T.T.installframe_statusmsg_uptodate());
            gui.onHead();
        } finally {
            gui.stopPoll();
        }
    }

    /**
     * Installs a new version of the updater into its working folder; a new jar is then checked by
     * the self test, and this process ends when it passes.
     */
    private void runSelfUpdate() throws Exception {
        // An update that is already pending skips the check and the download and goes straight to
        // finishing.
        if (!selfUpdateClient.hasPendingUpdate()) {
            gui.setText(T.T.installframe_statusmsg_checking());
            final PackageResponseInterface pkg = selfUpdateClient.checkForUpdate();
            // Null means the updater is current, so the application steps follow.
            if (pkg == null) {
                return;
            }
            checkCanceled();
            gui.setText(T.T.installframe_statusmsg_selfupdate());
            selfUpdateClient.runPackageInstallation(selfUpdateClient.downloadPackage(pkg));
        }
        // Checked again, because the installation just run can leave a pending update that must be
        // finished.
        if (selfUpdateClient.hasPendingUpdate()) {
            gui.setText(T.T.installframe_statusmsg_selfupdate());
            selfUpdateClient.finishSelfUpdate();
        }
    }

    /**
     * Downloads the application's package into the temp "update" folder, beside its info.
     */
    private void downloadApplicationUpdate() throws Exception {
        // Switches the progress display from the self-update client to the application client.
        activeClient = client;
        gui.setText(T.T.installframe_statusmsg_checking());
        final PackageResponseInterface pkg = client.checkForUpdate();
        // With no package there is nothing to store, but installPendingPackages still runs for
        // earlier downloads.
        if (pkg == null) {
            return;
        }
        checkCanceled();
        gui.setText(T.T.installframe_statusmsg_downloading());
        final File file = client.downloadPackage(pkg);
        final Info info = new Info();
        info.setAppID(client.getSetup().getApplicationIdentifier());
        info.setSourceRevision(client.readRevision().getId());
        info.setDestRevision(client.getDestRevision().getId());
        info.setTimestamp(System.currentTimeMillis());
        info.setEncrypted(pkg.isEncrypted());
        // Copies the requested extension installs and uninstalls into new lists before storing
        // them in the info.
        info.setInstallExtensions(new ArrayList<String>(client.getExtensionManager().getRequestedInstalls()));
        info.setUninstallExtensions(new ArrayList<String>(client.getExtensionManager().getRequestedUninstalls()));
        // The name encodes the package, e.g. app "x", dest 12, source 10, time 5000 gives
        // "id=x_jm=false_dr=12_sr=10_ct=5000.awf".
        info.setFile("id=" + info.getAppID() + "_jm=false_dr=" + info.getDestRevision() + "_sr=" + info.getSourceRevision() + "_ct=" + info.getTimestamp() + ".awf");
        final File awf = Application.getTempResource("update/" + info.getFile());
        // Creates the temp "update" folder if needed before the move.
        client.getFileSystem().mkdirs(awf.getParentFile());
        client.getFileSystem().moveFile(file, awf, true);
        // The info is written after the package is moved, as "<awf>.info" in UTF-8; removePackage
        // deletes both files.
        client.getFileSystem().secureWrite(new File(awf.getAbsolutePath() + ".info"), JSonStorage.serializeToJson(info).getBytes(UpdateClient.UTF8), true);
    }

    /**
     * Installs the chain of downloaded packages that continues the installed revision. A package
     * that fails (not one the user cancels) is removed with the packages that build on it, so the
     * next check starts from the installed revision.
     */
    private void installPendingPackages() throws Exception {
        activeClient = client;
        final List<AWFUpdatePackage> chain = client.getAWFFilesToInstall();
        for (int i = 0; i < chain.size(); i++) {
            final AWFUpdatePackage pkg = chain.get(i);
            // Stops at a gap in the chain: with revision 10 installed, a package with source 10
            // installs, while one with source 11 ends the loop.
            if (pkg.getsRev() > client.readSuperRevision().getId()) {
                break;
            }
            checkCanceled();
            gui.setText(T.T.installframe_statusmsg_installing());
            // The destination revision must be set before the installation runs.
            client.setDestRevision(new Revision(pkg.getdRev()));
            try {
                client.runPackageInstallation(pkg.getFile(), !pkg.isEncrypted());
            } catch (Exception e) {
                // A real failure deletes this package and all later ones, since they build on it;
                // a canceled run keeps them. Either way the exception is rethrown.
                if (!canceled) {
                    for (AWFUpdatePackage failed : chain.subList(i, chain.size())) {
                        removePackage(failed);
                    }
                }
                throw e;
            }
            // The revision is written only after a successful install, so the next package is
            // compared against it.
            client.writeSuperRevision(pkg.getdRev());
            removePackage(pkg);
        }
    }

    private void removePackage(AWFUpdatePackage pkg) throws InterruptedException, ExtIOException {
        // The info file is deleted before the package file.
        client.getFileSystem().deleteFileIfExists(new File(pkg.getFile().getAbsolutePath() + ".info"));
        client.getFileSystem().deleteFileIfExists(pkg.getFile());
    }

    /**
     * Runs when the handler did not handle an exception of the update loop.
     */
    public void runDefaultExceptionHandler(Exception e) {
        // A cancel only gets logged, with no error text and no last-chance run.
        if (canceled) {
            logger.log(e);
            return;
        }
        gui.setText(T.T.installframe_statusmsg_error(e.getMessage()));
        // Shows the error, then hands over to the last-chance path, which logs the exception.
        lastChance(e);
    }

    /**
     * The last resort: asks the update server for a fix and runs it.
     */
    public void lastChance(Throwable e) {
        logger.log(e);
        LastChanceManager.getInstance().run();
    }

    /**
     * The new updater passed its self test and replaced the old one.
     */
    public void onSelfUpdateSuccessful() throws IOException, InterruptedException {
        selfUpdateClient.onSelfUpdateSuccessful();
    }

    public void onSelfUpdateError(String stacktrace) {
        // The stack trace string is both the dialog text and the message of the wrapped
        // SelfUpdateException.
        DialogHook.showExceptionDialog(0, T.T.error_last_chance_title(), stacktrace, new SelfUpdateException(stacktrace));
    }

    public String getJarName() {
        // Falls back to a fixed jar name when Application cannot determine the jar.
        try {
            return Application.getJarName(UpdateManager.class);
        } catch (IllegalStateException e) {
            return "FenreTo.jar";
        }
    }

    public boolean isRestartEnabled() {
        return RestartController.getInstance().isRestartEnabled();
    }

    public Process runExeAsynch(List<String> call, File directory) throws IOException {
        // The child shares this process's console and is not waited for.
        return new ProcessBuilder(call).directory(directory).inheritIO().start();
    }

    /**
     * Starts the jar in its own process with the given switches.
     */
    public void start(File directory, File jar, String... args) throws IOException {
        final List<String> call = new ArrayList<String>();
        // Builds the command as java binary, -jar, the absolute jar path, then the arguments in
        // order; e.g. "-x" gives [java, -jar, /dir/app.jar, -x].
        call.add(CrossSystem.getJavaBinary());
        call.add("-jar");
        call.add(jar.getAbsolutePath());
        for (String arg : args) {
            call.add(arg);
        }
        runExeAsynch(call, directory);
    }
}
