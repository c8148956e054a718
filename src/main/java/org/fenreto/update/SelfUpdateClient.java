/*
 * Installs update packages into a separate working directory, logs which files went in, records
 * the target revision and then proves the update by starting the installed jar as a child JVM in
 * self-test mode. Revision state is kept in two places: the base client's revision file and a
 * RevFile in the working directory, and readRevision returns the larger of the two.
 * runPackageInstallation fills the install log, writes the revision state and writes the
 * per-update log. finishSelfUpdate starts the jar from the working directory and polls for the
 * child's result file, which validateSelfTestFile checks before a shutdown is requested.
 * cleanupTmp copies the working directory's logs back and then deletes the directory.
 */
package org.fenreto.update;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.net.URISyntaxException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import org.jalvirix.console.AbstractConsole;
import org.jalvirix.console.ConsoleDialog;
import org.jalvirix.exceptions.WTFException;
import org.jalvirix.shutdown.ShutdownController;
import org.jalvirix.storage.config.handler.StorageHandler;
import org.jalvirix.updatesys.client.AbsoluteFile;
import org.jalvirix.updatesys.client.DisabledHIDProvider;
import org.jalvirix.updatesys.client.DownloadPackageInfo;
import org.jalvirix.updatesys.client.FailedActionException;
import org.jalvirix.updatesys.client.FileAccessHandler;
import org.jalvirix.updatesys.client.InstallException;
import org.jalvirix.updatesys.client.RandomAnonymousUIDProvider;
import org.jalvirix.updatesys.client.Setup;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.client.UpdateClientSetupInterface;
import org.jalvirix.updatesys.client.http.ProxySelectorException;
import org.jalvirix.updatesys.client.iid.HIDProviderInterface;
import org.jalvirix.updatesys.client.iid.UIDProviderInterface;
import org.jalvirix.updatesys.client.install.AbstractBackupFileWriter;
import org.jalvirix.updatesys.client.install.InstallerAction;
import org.jalvirix.updatesys.client.jardelta.JarMergeException;
import org.jalvirix.updatesys.client.tracker.Tracker;
import org.jalvirix.updatesys.transport.Pkg;
import org.jalvirix.updatesys.transport.TransportException;
import org.jalvirix.updatesys.transport.exchange.DeduplicationMode;
import org.jalvirix.updatesys.transport.exchange.DownloadMirror;
import org.jalvirix.updatesys.transport.exchange.PackageInstallationHistory;
import org.jalvirix.updatesys.transport.exchange.Revision;
import org.jalvirix.updatesys.transport.exchange.SessionInitData;
import org.jalvirix.updatesys.transport.exchange.UninstallInfo;
import org.jalvirix.updatesys.transport.exchange.interfaces.PackageResponseInterface;
import org.jalvirix.updatesys.transport.exchange.track.DiscardReason;
import org.jalvirix.updatesys.transport.exchange.track.TrafficLog;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.DebugMode;
import org.jalvirix.utils.ExtIOException;
import org.jalvirix.utils.NonInterruptibleRunnable;
import org.jalvirix.utils.StringUtils;
import org.jalvirix.utils.os.CrossSystem;
import org.fenreto.updatev2.RestartController;
import org.fenreto.updatev2.SmartRlyExitRequest;

/**
 * Update client for the program's own jar, built on the base UpdateClient. Download-traffic
 * tracking, discarded-package tracking and installation-history recording are switched off by
 * empty overrides.
 */
public class SelfUpdateClient extends UpdateClient {

    public static final String    SELFTEST        = "selftest";
    public static final String    SELFUPDATE_ERROR   = "selfupdateerror";
    /**
     * The only text, after trimming, that validateSelfTestFile accepts as a passed self-test.
     */
    public static final String    OK              = "OK";

    /**
     * Supplies runExeAsynch for the self-test child and the jar name used by
     * runPackageInstallation.
     */
    private UpdateManager           updateManager;
    /**
     * Null until runPackageInstallation creates a fresh list. installFile and installJarDif append
     * to it, and writeInstallLog writes it out sorted.
     */
    private ArrayList<String>      installLog;
    /**
     * Cache filled by getJarName on its first call.
     */
    private String                  jarname;
    protected final Tracker      tracker;

    /**
     * Wraps the given setup so that the identifier and namespace are both fixed to "JDU". The
     * signature key and update servers are delegated, no uninstall info is reported, and asking
     * for the storage handler throws.
     */
    private static Setup convert(final UpdateClientSetupInterface setup) {
        return new Setup() {

            @Override
            public String getApplicationIdentifier() {
                return "JDU";
            }

            @Override
            public String getPublicSignatureKey() {
                return setup.getPublicSignatureKey();
            }

            @Override
            public StorageHandler<?> _getStorageHandler() {
                throw new WTFException("Not Implemented");
            }

            @Override
            public String[] getUpdateServers() {
                return setup.getUpdateServers();
            }

            @Override
            public String getNamespace() {
                return "JDU";
            }

            @Override
            public UninstallInfo getUninstall() {
                return null;
            }

        };
    }

    public ArrayList<String> getInstallLog() {
        return installLog;
    }

    /**
     * The server list is produced by JDUpdateClient from this client and the base class's list.
     */
    @Override
    protected String[] getUpdateServers() {
        return JDUpdateClient.getUpdateServers(this, super.getUpdateServers());
    }

    /**
     * Copies relPath from the application resources only when the local target is missing and the
     * resource exists. An existing target or a missing resource ends the call without any change.
     * A missing parent folder is created through installFolder with the same backup list. Any
     * exception is rethrown as a FailedActionException wrapping a JarMergeException.
     */
    @Override
    protected void jarCopy(AbstractBackupFileWriter backuplist, AbsoluteFile local, String relPath) throws FailedActionException {
        try {
            if (local.exists()) {
                return;
            }

            File orgFile = Application.getResource(relPath);
            if (orgFile.exists()) {
                AbsoluteFile parent = local.getParentFile();
                if (!parent.exists()) {
                    installFolder(backuplist, parent.getRelative(), null, false);
                }

                getFileSystem().copyFile(orgFile, local, true, null);

            }
        } catch (Exception e) {
            throw new FailedActionException(this, new JarMergeException(local.getName() + "copy  error", e));
        }

    }

    public Tracker getTracker() {
        return tracker;
    }

    @Override
    protected File download(DownloadMirror mirrorToUseFirst) throws TransportException, InterruptedException, IOException, URISyntaxException, InstallException, ProxySelectorException {
        return super.download(mirrorToUseFirst);
    }

    /**
     * Every throwable is logged. It is pushed to the tracker only when the tracker is enabled, and
     * a failure while tracking is logged, not rethrown, so it cannot replace the original error.
     */
    @Override
    public void trackException(Throwable e) {
        getLogger().log(e);
        try {
            final Tracker tracker = getTracker();
            if (tracker != null && tracker.isEnabled()) {
                tracker.pushItem(tracker.wrap(e));
            }

        } catch (Throwable e1) {
            getLogger().log(e1);

        }
    }

    @Override
    protected Pkg createPkgRequest() throws ExtIOException {
        // The request carries no download package info and no resume URL parameter.
        return new Pkg(this) {

            @Override
            protected DownloadPackageInfo getDownloadPackageInfo() {
                return null;
            }

            @Override
            public String getResumeUrlParameter() {
                return null;
            }

        };

    }

    @Override
    protected ArrayList<InstallerAction> installFile(AbstractBackupFileWriter backuplist, InputStream pkgInputStream, String relPath, final String signature) throws FailedActionException, InterruptedException {
        // The path is recorded before delegating, so it appears in the log even if the base
        // install then fails. Nothing is recorded while installLog is null.
        if (installLog != null) {
            installLog.add(relPath);
        }
        return super.installFile(backuplist, pkgInputStream, relPath, signature);
    }

    /**
     * The base client gets the converted setup and shares the builder of the given JDUpdateClient.
     */
    public SelfUpdateClient(JDUpdateClient updateClient, UpdateManager updateManager) throws InvalidKeySpecException, NoSuchAlgorithmException, IOException, InterruptedException {
        super(convert(updateClient.getSetup()), updateClient.getBuilder());

        this.updateManager = updateManager;
        // The tracker is enabled only when DebugMode.TRUE_IN_IDE_ELSE_FALSE is set. Elsewhere,
        // trackException only logs.
        tracker = new Tracker(this) {

            @Override
            public boolean isEnabled() {
                return DebugMode.TRUE_IN_IDE_ELSE_FALSE;
            }

        };
    }

    @Override
    protected File initWorkingDirectory() {
        // A null or empty namespace falls back to "JDU", so the directory resolves under the temp
        // resources, for example update/self/JDU/.
        String nameSpace = getSetup().getNamespace();
        if (StringUtils.isEmpty(nameSpace)) {
            nameSpace = "JDU";
        }
        return Application.getTempResource("update/self/" + nameSpace + "/");
    }

    @Override
    protected void fixPathesToToUniqueSetupIDChange(UpdateClientSetupInterface setup) throws InterruptedException {
        super.fixPathesToToUniqueSetupIDChange(setup);
        // Only in IDE debug mode, the path builder's locations are resolved and the UID file path
        // is printed.
        if (DebugMode.TRUE_IN_IDE_ELSE_FALSE) {
            // resolve all update paths in ide mode

            File repoConfig = getPathBuilder().getRepoStorageResource(this, "");
            String oldID = setup.getApplicationIdentifier();
            // Pattern.quote makes the namespace match literally. The second replace only matches
            // backslash separators, so on forward-slash paths the "repos" segment stays.
            File oldRepo = new File(repoConfig.getAbsolutePath().replaceAll(Pattern.quote(setup.getNamespace()), oldID).replace("\\repos\\", "\\versioninfo\\"));
            File rev = getPathBuilder().getRevisionFile(this);
            File backupFile = getPathBuilder().getBackupFile(this);
            File failedCleanups = getPathBuilder().getFailedCleanupsFile(this);
            File filelist = getPathBuilder().getFilelist(this);
            File serverOptions = getPathBuilder().getServerOptionsFilePath(this);
            File tmp = getPathBuilder().getTmpFolder(this);
            File uid = getPathBuilder().getUIDFile(this);
            String optional = getPathBuilder().getOptionalConfigPath(this);
            System.out.println(uid);

        }
    }

    /**
     * Download traffic is not tracked for self updates.
     */
    @Override
    protected void trackDownloadTraffic(TrafficLog entry, TrafficLog.STATUS status, Throwable throwable) {

    }

    /**
     * Discarded packages are not tracked either.
     */
    @Override
    protected void trackDiscardedPackage(PackageResponseInterface pkg, long fileSize, DiscardReason reason) {

    }

    /**
     * Only regular files are copied, and a missing source is skipped.
     */
    private void copyResource(File root, String relPath) throws ExtIOException, InterruptedException {
        File src = Application.getResource(relPath);
        if (src.isFile()) {
            // The destination mirrors relPath under root, so libs/laf/synthetica.jar lands at
            // root/libs/laf/synthetica.jar. Its parent folders are created before the copy.
            File dest = new File(root, relPath);
            FileAccessHandler fileSystem = getFileSystem();
            fileSystem.mkdirs(dest.getParentFile());
            fileSystem.copyFile(src, dest, true, null);
            getLogger().info("Copy from src:" + src + " -> dest:" + dest);
            // The logged size and existence give a record of whether the copy produced a file.
            getLogger().info("File exists: " + dest.exists() + " " + dest.length() + " bytes - " + dest);
        }
    }

    /**
     * Jar diffs are only recorded in installLog as "JD: relPath/filename". installLog must already
     * have been created by runPackageInstallation.
     */
    @Override
    protected void installJarDif(String relPath, String filename) {
        installLog.add("JD: " + relPath + "/" + filename);

    }

    /**
     * Starts the installed jar in a child JVM with -selftest, a timestamped result path and the
     * root folder, then polls once per second for the result file. The loop has no normal exit. It
     * ends on interruption, after five minutes, when the child exits without the Linux workaround
     * flag, or when validation returns false. After a true validation it keeps polling. In every
     * case the child process is destroyed on the way out.
     */
    public void finishSelfUpdate() throws SelfUpdateException, InterruptedException {

        // Root is the parent of the temp folder. It serves both as the child's working directory
        // and as its last positional argument.
        final File root = Application.getTemp().getParentFile();
        // The millisecond suffix gives each run its own file, for example tmp/selftest_123, so a
        // leftover file from an earlier run is not picked up.
        String relSelfTest = "tmp/selftest_" + System.currentTimeMillis();
        final File selfTestFile = Application.getResource(relSelfTest);

        try {
            // Any existing file at that path is removed first, so only the child of this run can
            // create the result.
            getFileSystem().deleteFileIfExists(selfTestFile);
        } catch (ExtIOException e) {
            throw new SelfUpdateException(e, "Cannot delete " + selfTestFile);
        }

        final List<String> call = new ArrayList<String>();
        call.add(0, CrossSystem.getJavaBinary());

        // The current JVM's input arguments are passed on to the child. Tokens not starting with
        // "-" are dropped, and so are -agentlib and -Djava.library.path along with the listed
        // launcher -D prefixes. For example, -Xmx512m is kept and -agentlib:x is removed.
        final List<String> lst = ManagementFactory.getRuntimeMXBean().getInputArguments();

        mainLoop: for (String h : lst) {
            if (h.startsWith("-agentlib:")) {
                continue mainLoop;
            }
            if (h.startsWith("-Djava.library.path=")) {
                continue mainLoop;
            }

            if (h.startsWith("-Dinstall4j.launcherId=")) {
                continue mainLoop;
            }
            if (h.startsWith("-Dexe4j.consoleCodepage=")) {
                continue mainLoop;
            }
            if (h.startsWith("-Dinstall4j.swt=")) {
                continue mainLoop;
            }
            if (h.startsWith("-Dexe4j.semaphoreName=")) {
                continue mainLoop;
            }
            if (h.startsWith("-Dexe4j.isInstall4j=")) {
                continue mainLoop;
            }
            if (h.startsWith("-Dexe4j.tempDir=")) {
                continue mainLoop;
            }
            if (h.startsWith("-Dexe4j.unextractedPosition=")) {
                continue mainLoop;
            }
            if (!h.startsWith("-")) {
                continue mainLoop;
            }
            getLogger().info("Added argument " + h);
            call.add(h);

        }
        call.add("-jar");
        // The child runs the jar from the working directory, which is the freshly installed copy
        // and not the running one.
        call.add(new File(getWorkingDirectory(), "FenreTo.jar").getAbsolutePath());
        call.add("-selftest");
        call.add(relSelfTest);
        call.add(root.getAbsolutePath());
        // the child restarts the updater only as this start's switches allow (-norestart)
        call.addAll(RestartController.getInstance().getFilteredRestartParameters());
        Process process = null;
        try {

            File workingDir = getWorkingDirectory();
            // Copies the listed libraries and config files into the working directory for the
            // child. copyResource skips any that are not regular files.
            copyResource(workingDir, "libs/laf/synthetica.jar");

            copyResource(workingDir, "libs/laf/syntheticaJDCustom.jar");
            copyResource(workingDir, "libs/laf/syntheticaSimple2D.jar");
            copyResource(workingDir, "cfg/updateclient/HttpSettings.proxy.json");
            copyResource(workingDir, "cfg/updateclient/HttpSettings.json");
            // copy the connection settings for the selftest instance
            copyResource(workingDir, "cfg/org.fenreto.settings.InternetConnectionSettings.json");
            copyResource(workingDir, "cfg/org.fenreto.settings.InternetConnectionSettings.customproxylist.json");
            copyResource(workingDir, "cfg/org.fenreto.settings.InternetConnectionSettings.directgatewaylist.json");

            getLogger().info("Call " + call + " in " + root);
            for (String s : call) {
                getLogger().info(s);

            }

            // The child starts in root. On OS/2 a null process is only logged here, and the
            // observer then fails on it and ends at once.
            process = updateManager.runExeAsynch(call, root);

            if (process == null && CrossSystem.isOS2()) {
                logger.info("Could not start ProcessBuilder on OS2");
            }

            // start bounds the five-minute timeout, while currentTimeStamp measures how long the
            // child ran before waitFor returned.
            final long start = System.currentTimeMillis();
            final Process finalProcess = process;
            final AtomicLong processDuration = new AtomicLong(-1);
            final long currentTimeStamp = System.currentTimeMillis();
            final AtomicBoolean processWaitForWorkaround = new AtomicBoolean(false);
            // The child is expected to keep running while the parent polls, so any return from
            // waitFor is logged as abnormal. The finally block records the run time. On Linux,
            // when os.version contains "2.6." and the exit came within 5000 ms, it sets the
            // workaround flag so the loop treats the exit as spurious.
            final Thread processObserver = new Thread("ProcessObserver") {
                public void run() {
                    int exitCode = -1;
                    try {
                        exitCode = finalProcess.waitFor();
                        logger.info("Process terminated. This should not happen! Exit Value: " + exitCode);
                    } catch (InterruptedException e) {
                        logger.log(e);
                        // An interrupt from the parent's finally block ends the observer without
                        // setting an exit code.
                        return;
                    } finally {
                        processDuration.set(System.currentTimeMillis() - currentTimeStamp);
                        if (CrossSystem.isLinux() && processDuration.get() < 5000 && StringUtils.contains(System.getProperty("os.version"), "2.6.")) {
                            /*
                             * workaround for linux process.waitFor bug on 2.6
                             * kernels
                             */
                            System.out.println("Enable Workaround for Process.waitFor issue!");
                            processWaitForWorkaround.set(true);
                        }
                    }
                }
            };

            try {
                // As a daemon, the observer cannot keep the JVM alive on its own.
                processObserver.setDaemon(true);
                processObserver.start();
                while (true) {
                    Thread.sleep(1000);
                    logger.info("Test ");
                    // Thread.interrupted clears the flag, so it is turned into an exception here
                    // to stop the loop.
                    if (Thread.interrupted()) {
                        throw new InterruptedException();
                    }
                    // The limit is 5 * 60000 = 300000 ms, counted from start.
                    if (System.currentTimeMillis() - start > 5 * 60000) {
                        logger.info("5 min ex ");
                        throw new SelfUpdateException("Selftest took more than 5 minutes");
                    }

                    if (!processObserver.isAlive()) {

                        // With the workaround flag set, a dead observer no longer means failure
                        // and polling goes on until the file appears or the timeout hits.
                        if (!processWaitForWorkaround.get()) {
                            /*
                             * if finalProcess is null or commands have been
                             * modified and process could not be started, we
                             * should end up here too
                             */
                            throw new SelfUpdateException("Selftest has been terminated unexpectedly");
                        } else {
                            System.out.println("Workaround for Process.waitFor issue!");
                        }
                    }
                    logger.info("Running ");
                    if (selfTestFile.exists()) {
                        /*
                         * look like the new JD Instance has been started and
                         * performed the selftest
                         */
                        logger.info("File exists ");
                        // The 2000 ms pause gives the child time to finish writing before the
                        // content is read.
                        Thread.sleep(2000);
                        if (!validateSelfTestFile(selfTestFile)) {
                            throw new InterruptedException("Vetos in Shutdown");
                        }
                    }

                }
            } finally {
                // Interrupting the observer releases its waitFor before the process is destroyed.
                processObserver.interrupt();
            }
        } catch (IOException e1) {
            // IOExceptions from copying resources or starting the process are wrapped in a
            // SelfUpdateException.
            throw new SelfUpdateException(e1);
        } finally {
            try {
                if (process != null) {
                    process.destroy();
                }
            } catch (Throwable e) {
                // A failure while destroying the child is only logged, so it does not hide the
                // exception already in flight.
                getLogger().log(e);
            }
        }

    }

    @Override
    protected UIDProviderInterface initUIDProvider() throws ExtIOException {

        // Each client gets a random anonymous UID provider.
        return new RandomAnonymousUIDProvider(this);
    }

    @Override
    public HIDProviderInterface getHIDProvider() {
        // The inherited hidProvider field is filled lazily with a disabled provider on first
        // request.
        if (hidProvider == null) {
            hidProvider = new DisabledHIDProvider(this);
        }
        return hidProvider;

    }

    @Override
    protected Revision internalWriteRevision() throws ExtIOException {
        // Runs as a non-interruptible task. If the jar is present in the working directory, only
        // the RevFile gets the target revision; otherwise the base class writes its revision.
        // Either way, an empty marker log named self_<old>_to_<new>.log is appended with "EMPTY",
        // and a failure to write it is only logged.
        return new NonInterruptibleRunnable<Revision, ExtIOException>() {
            @Override
            public Revision run() throws ExtIOException, InterruptedException {
                final FileAccessHandler fileSystem = getFileSystem();
                if (new File(getWorkingDirectory(), getJarName()).exists()) {
                    Revision rev = getDestRevision();
                    // readRevision runs before the RevFile write, so the name still carries the
                    // old revision, as in self_100_to_105.log.
                    File logFile = new File(getRevFile().getParentFile(), "self_" + readRevision().getId() + "_to_" + rev.getId() + ".log");
                    getRevFile().write(rev.getId());
                    try {
                        fileSystem.writeToFile(logFile, "EMPTY".getBytes(UTF8), true);
                    } catch (ExtIOException e) {
                        getLogger().log(e);
                    }
                    return rev;
                } else {
                    // This name is also built before the base write, for the same reason. The
                    // marker goes under logs/updatehistory instead of beside the RevFile.
                    final File logFile = Application.getResource("logs/updatehistory/self_" + readRevision().getId() + "_to_" + SelfUpdateClient.this.getDestRevision().getId() + ".log");
                    Revision rev = SelfUpdateClient.super.internalWriteRevision();

                    try {
                        fileSystem.writeToFile(logFile, "EMPTY".getBytes(UTF8), true);
                    } catch (ExtIOException e) {
                        getLogger().log(e);
                    }

                    return rev;
                }
            }
        }.startAndWait();

    }

    /**
     * Installation history is not recorded for self updates.
     */
    @Override
    protected void addPackageInstallationHistory(File file, PackageInstallationHistory marker) {
    }

    public void onSelfUpdateSuccessful() throws ExtIOException, InterruptedException {
        // A successful self update ends by cleaning out the working directory.
        cleanupTmp();
    }

    protected boolean isJarUpdateEntryLoggingEnabled() {
        return true;
    }

    @Override
    public void runPackageInstallation(File file) throws InterruptedException, InstallException {
        super.runPackageInstallation(file);

    }

    /**
     * The name is cached after the first call. If it cannot be determined, "FenreTo.jar" is
     * used and cached.
     */
    protected String getJarName() {
        try {
            if (jarname != null) {
                return jarname;
            }
            // Only an IllegalStateException from Application.getJarName leads to the fallback;
            // other exceptions propagate.
            return jarname = Application.getJarName(null);
        } catch (IllegalStateException e) {
            jarname = "FenreTo.jar";
            return "FenreTo.jar";
        }
    }

    /**
     * Reads the result file in a non-interruptible task and accepts it only if its trimmed content
     * equals OK. On success it marks the file for deletion on exit, shows a restart notice in
     * headless mode with a console, and returns whether a shutdown request was accepted. Any other
     * content throws a SelfUpdateException that carries the text.
     */
    public boolean validateSelfTestFile(final File file) throws SelfUpdateException, IOException {
        final String selfTestResult = new NonInterruptibleRunnable<String, ExtIOException>() {
            @Override
            public String run() throws ExtIOException, InterruptedException {
                return getFileSystem().readFileToString(file);
            }
        }.startAndWait();
        logger.info("Validate:  " + selfTestResult);
        getLogger().info("SelfTest Results: \r\n" + selfTestResult);
        if (OK.equals(selfTestResult.trim())) {
            logger.info("OK");

            file.deleteOnExit();
            logger.info("Self Update successful");
            if (Application.isHeadless()) {
                if (AbstractConsole.newInstance() != null) {

                    // The dialog is written while holding the console lock, so its lines come out
                    // together.
                    synchronized (AbstractConsole.LOCK) {
                        ConsoleDialog cd = new ConsoleDialog("Restart Required");
                        cd.start();

                        boolean norestart = false;
                        // The match ignores case, so -NoRestart also picks the
                        // exit-without-restart message.
                        for (String s : RestartController.getInstance().getFilteredRestartParameters()) {
                            if (s.equalsIgnoreCase("-norestart")) {
                                norestart = true;
                                break;
                            }
                        }
                        if (!norestart) {
                            cd.println("FenreTo Updated and restarted itself.");
                            cd.println("The process restarted itself and runs now in the background: " + ManagementFactory.getRuntimeMXBean().getName());
                            cd.println("If you do not want JD to restart itself, use the -norestart switch.");
                            cd.end();

                        } else {
                            cd.println("FenreTo Updated Itself and will exit now.");
                            cd.println("Please restart FenreTo after a few seconds.");
                            cd.println("Make sure that there is no running FenreTo process before restarting.");
                            cd.end();
                        }

                        // Output buffering is switched on only after the dialog has ended.
                        Application.STD_OUT.setBufferEnabled(true);
                        Application.ERR_OUT.setBufferEnabled(true);
                    }

                }

            }

            return ShutdownController.getInstance().requestShutdown(new SmartRlyExitRequest());
        }
        logger.info("Exception");
        throw new SelfUpdateException("Unexpected Selftest Result: " + selfTestResult);
    }

    /**
     * A no-op: revisions are written by internalWriteRevision, writeSuperRevision and
     * runPackageInstallation.
     */
    @Override
    public void writeRevisionFile() {
    }

    /**
     * Writes the decimal text of the revision to the base revision file, so 105 becomes "105".
     */
    public void writeSuperRevision(int destRevision) throws ExtIOException {
        File dest = getRevisionFile();
        FileAccessHandler fileSystem = getFileSystem();

        fileSystem.secureWrite(dest, String.valueOf(destRevision).getBytes(UTF8), true);

    }

    /**
     * Installs a package while keeping a backup of the current jar at <jar>.backup. On IOException
     * the backup is renamed back over the jar. Only IOException triggers this restore;
     * InstallException and InterruptedException from the base install pass through, with only the
     * backup deletion in finally.
     */
    @Override
    public void runPackageInstallation(File file, boolean awfFormat) throws InterruptedException, InstallException {
        installLog = new ArrayList<String>();
        FileAccessHandler fileSystem = getFileSystem();

        // The jar name comes from updateManager here, while the other methods use getJarName.
        File jd = new File(getWorkingDirectory(), updateManager.getJarName());
        File jdTmp = new File(jd.getAbsolutePath() + ".backup");
        try {

            try {
                if (jd.exists()) {

                    // Any stale backup is removed first so that the copy starts from the current
                    // jar.
                    fileSystem.deleteFileIfExists(jdTmp);
                    fileSystem.mkdirs(jdTmp.getParentFile());
                    fileSystem.copyFile(jd, jdTmp, true, null);
                }
                // The revision before installing is kept for the log file name written at the end.
                int preRevision = readRevision().getId();
                RevFile revFile = getRevFile();
                super.runPackageInstallation(file, awfFormat);

                // If no jar is present after installing, the base revision file gets the target
                // and the RevFile is deleted, so readRevision and hasPendingUpdate no longer see a
                // pending update. Otherwise only the RevFile holds the target.
                if (!jd.exists()) {
                    /*
                     * no pending jar in the working directory: write the
                     * revision file directly
                     */
                    File dest = getRevisionFile();

                    fileSystem.secureWrite(dest, String.valueOf(getDestRevision().getId()).getBytes(UTF8), true);
                    fileSystem.deleteFileIfExists(revFile);

                } else {
                    revFile.write(getDestRevision().getId());
                }
                writeInstallLog(file, preRevision);

            } catch (IOException e) {
                logger.log(e);
                // The jar is deleted only when a backup exists, and the rename then restores it.
                // Both results are logged.
                if (jdTmp.exists()) {
                    logger.info("Delete: " + jd.getAbsolutePath() + "=" + jd.delete());
                }
                logger.info("Rename: " + jdTmp.getAbsolutePath() + "->" + jd.getAbsolutePath() + "=" + jdTmp.renameTo(jd));
                throw new InstallException(this, ExtIOException.getInstance(e, ExtIOException.IOExceptionType.LOCAL));

            }
        } finally {
            try {
                // The backup is always removed. A failure here throws an InstallException that
                // replaces any exception already in flight.
                fileSystem.deleteFileIfExists(jdTmp);
            } catch (ExtIOException e) {
                throw new InstallException(this, e);
            }
        }
    }

    @Override
    protected DeduplicationMode getMaxSupportedDeduplicationMode() {
        // Deduplication is capped at INTRA mode.
        return DeduplicationMode.INTRA;
    }

    @Override
    protected SessionInitData createSessionInitData() {
        // No session init data is sent.
        return null;
    }

    /**
     * Writes the install log to self_<pre>_to_<dest>.log beside the RevFile, replacing any earlier
     * file. The first line is the date, then the package name, then each sorted entry indented by
     * three spaces, all with CRLF line ends. Nothing is written while installLog is null.
     */
    protected void writeInstallLog(final File file, final int preRevision) throws ExtIOException {
        if (getInstallLog() != null) {
            FileOutputStream fos = null;
            Writer output = null;
            final FileAccessHandler fileSystem = getFileSystem();
            try {

                // The name joins the previous revision and the installed one, for example
                // self_100_to_105.log.
                final File logFile = new File(getRevFile().getParentFile(), "self_" + preRevision + "_to_" + getDestRevision().getId() + ".log");

                // The folders are created, the old file deleted and the stream opened inside one
                // non-interruptible task.
                fos = new NonInterruptibleRunnable<FileOutputStream, ExtIOException>() {
                    @Override
                    public FileOutputStream run() throws ExtIOException, InterruptedException {
                        fileSystem.mkdirs(logFile.getParentFile());
                        fileSystem.deleteFileIfExists(logFile);
                        return fileSystem.openFileOutputStream(logFile, false);
                    }
                }.startAndWait();
                logger.info("Write LogFile: " + logFile);
                output = new BufferedWriter(new OutputStreamWriter(fos, "UTF-8"));

                output.write(new Date().toString());
                output.write("\r\n");
                output.write("Package: " + file.getName() + "\r\n");

                HashSet<String> set = new HashSet<String>();

                for (String s : sortedList(getInstallLog())) {
                    set.add(s);
                    logger.info(s);
                    output.write("   " + s + "\r\n");
                }

            } catch (IOException e1) {
                throw ExtIOException.getInstance(e1, ExtIOException.IOExceptionType.LOCAL);
            } finally {
                try {
                    // If opening failed, output and fos are still null. The resulting exceptions
                    // are swallowed along with any flush or close errors.
                    output.flush();
                } catch (Throwable e1) {
                }
                try {
                    output.close();
                } catch (Throwable e1) {
                }
                try {
                    fos.close();
                } catch (Throwable e1) {
                }
            }

        }
    }

    private List<String> sortedList(Collection<String> entries) {
        // Sorts a copy in natural string order, so the caller's collection keeps its order.
        ArrayList<String> ret = new ArrayList<String>(entries);
        Collections.sort(ret);
        return ret;
    }

    public Revision superReadRevision() {
        // Gives the base-class revision while bypassing the RevFile comparison in readRevision.
        return super.readRevision();
    }

    @Override
    public Revision readRevision() {
        // Returns the larger of the two revisions. A base of 100 with a RevFile of 105 gives
        // Revision(105); a RevFile at or below 100 returns the base object.
        Revision rev = superReadRevision();
        int revFile = getRevFile().read();
        if (revFile > rev.getId()) {
            return new Revision(revFile);
        }
        return rev;

    }

    public RevFile getRevFile() {
        // A new RevFile over the working directory is built on each call; nothing is cached.
        return new RevFile(this, getWorkingDirectory());

    }

    /**
     * Copies the working directory's logs into the application logs, then deletes the whole
     * working directory. Up to five attempts are made with 4000 ms pauses between them, so at most
     * 16 s of waiting comes before the last error is thrown.
     */
    public void cleanupTmp() throws ExtIOException, InterruptedException {
        int max = 5;
        while (true) {

            File logs = new File(getWorkingDirectory(), "logs");
            try {
                getFileSystem().copyFolderRecursive(logs, Application.getResource("logs"), true, null, null);
                deleteFileOrFolderRecursive(getWorkingDirectory(), null, true);
                break;
            } catch (ExtIOException e) {
                // retry a few times before giving up

                if (--max <= 0) {
                    throw ExtIOException.getInstance(e, ExtIOException.IOExceptionType.LOCAL);
                }

                Thread.sleep(4000);

            }
        }

    }

    public boolean hasPendingUpdate() {
        // Both conditions must hold. With the jar present, a RevFile of 105 and a base of 100,
        // this gives true; once runPackageInstallation has deleted the RevFile, the RevFile no
        // longer exceeds the base.
        if (new File(getWorkingDirectory(), getJarName()).exists() && getRevFile().read() > superReadRevision().getId()) {
            /*
             * update files are present and revision is bigger than current
             * revision
             */
            return true;
        }
        return false;
    }

    /**
     * Lists the names of the .log files beside the RevFile, such as the marker and install logs. A
     * missing folder or any exception yields the names collected so far, often an empty list.
     */
    public List<String> getPendingLogList() {
        List<String> ret = new ArrayList<String>();
        try {
            File[] files = getRevFile().getParentFile().listFiles(new FilenameFilter() {

                @Override
                public boolean accept(File dir, String name) {
                    return name.endsWith(".log");
                }
            });
            if (files != null) {
                for (File f : files) {
                    ret.add(f.getName());
                }
            }
        } catch (Exception e) {

        }
        return ret;
    }
}
