/*
 * Update client that adds pending AWF package handling, extension bookkeeping and an install log
 * to the base UpdateClient. Pending packages are AWF files with ".info" sidecars in the temp
 * "update" folder. getAWFFilesToInstall validates them and builds a revision chain. readRevision
 * uses that chain to report the revision the disk will reach, and the package request uses it so
 * it does not ask the server for extension changes those packages already carry.
 * runPackageInstallation resets the InstallLog and installs through the base class, while the
 * overridden install and remove hooks record each path they touch. Extension state lives in the
 * nested JDExtensionManager, seeded from jar files on disk and updated from each installed
 * package's Info.
 */
package org.fenreto.update;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.regex.Pattern;

import javax.crypto.NoSuchPaddingException;

import org.jalvirix.storage.JSonStorage;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.updatesys.client.DisabledHIDProvider;
import org.jalvirix.updatesys.client.DownloadPackageInfo;
import org.jalvirix.updatesys.client.FailedActionException;
import org.jalvirix.updatesys.client.FileAccessHandler;
import org.jalvirix.updatesys.client.ImplBuilder;
import org.jalvirix.updatesys.client.InstallException;
import org.jalvirix.updatesys.client.RandomAnonymousUIDProvider;
import org.jalvirix.updatesys.client.Setup;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.client.UpdateClientSetupInterface;
import org.jalvirix.updatesys.client.extensions.ExtensionManager;
import org.jalvirix.updatesys.client.iid.HIDProviderInterface;
import org.jalvirix.updatesys.client.iid.UIDProviderInterface;
import org.jalvirix.updatesys.client.install.AbstractBackupFileWriter;
import org.jalvirix.updatesys.client.install.InstallerAction;
import org.jalvirix.updatesys.client.tracker.Tracker;
import org.jalvirix.updatesys.transport.Pkg;
import org.jalvirix.updatesys.transport.exchange.DeduplicationMode;
import org.jalvirix.updatesys.transport.exchange.PackageInstallationHistory;
import org.jalvirix.updatesys.transport.exchange.Revision;
import org.jalvirix.updatesys.transport.exchange.SessionInitData;
import org.jalvirix.updatesys.transport.exchange.interfaces.PackageResponseInterface;
import org.jalvirix.updatesys.transport.exchange.track.DiscardReason;
import org.jalvirix.updatesys.transport.exchange.track.TrafficLog;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.CompareUtils;
import org.jalvirix.utils.DebugMode;
import org.jalvirix.utils.ExtIOException;
import org.jalvirix.utils.JVMVersion;
import org.jalvirix.utils.NonInterruptibleRunnableSimple;
import org.jalvirix.utils.StringUtils;
import org.jalvirix.utils.awfc.AWFCInputStream;
import org.jalvirix.utils.os.CrossSystem;
import org.fenreto.updatev2.InstallLog;

public class JDUpdateClient extends UpdateClient {

    @Override
    protected void fixPathesToToUniqueSetupIDChange(UpdateClientSetupInterface setup) throws InterruptedException {
        super.fixPathesToToUniqueSetupIDChange(setup);

        if (DebugMode.TRUE_IN_IDE_ELSE_FALSE) {
            // let us test the configresources ;)
            File repoConfig = getPathBuilder().getRepoStorageResource(this, "");

            final String oldID = setup.getApplicationIdentifier();
            new File(repoConfig.getAbsolutePath().replaceAll(Pattern.quote(setup.getNamespace()), oldID).replace("\\repos\\", "\\versioninfo\\"));

            File revFile = getPathBuilder().getRevisionFile(this);

            File backupFileFile = getPathBuilder().getBackupFile(this);

            File failedCleans = getPathBuilder().getFailedCleanupsFile(this);

            File fileListFile = getPathBuilder().getFilelist(this);

            File serverOptions = getPathBuilder().getServerOptionsFilePath(this);

            File lockFile = getPathBuilder().getTmpFolder(this);

            File uid = getPathBuilder().getUIDFile(this);

            String optionalFolder = getPathBuilder().getOptionalConfigPath(this);

        }

    }

    /**
     * Extension manager whose installed set comes from jar files under "extensions/" at init, and
     * is then adjusted from package Info lists and explicit requests.
     */
    public static final class JDExtensionManager extends ExtensionManager {

        public JDExtensionManager(UpdateClient updateClient) throws IOException {
            super(updateClient);
        }

        @Override
        public void init() throws IOException {
            // The jar checks below run after the base init, so for these ids the presence of the
            // jar decides the final mark.
            super.init();

            if (Application.getResource("extensions/JDChat.jar").isFile()) {
                markInstalled("chat");
            } else {
                markUninstalled("chat");
            }
            if (Application.getResource("extensions/translator.jar").isFile()) {
                markInstalled("translator");
            } else {
                markUninstalled("translator");
            }
            if (Application.getResource("extensions/FolderWatch.jar").isFile()) {
                markInstalled("folderwatch");
            } else {
                markUninstalled("folderwatch");
            }

            if (Application.getResource("extensions/EventScripter.jar").isFile()) {
                markInstalled("eventscripter");
            } else {
                markUninstalled("eventscripter");
            }

            if (Application.getResource("extensions/Scheduler.jar").isFile()) {
                markInstalled("scheduler");
            } else {
                markUninstalled("scheduler");
            }

            if (Application.getResource("extensions/JDShutdown.jar").isFile()) {
                markInstalled("shutdown");
            } else {
                markUninstalled("shutdown");
            }

            // antishutdown is checked only on Windows or Mac; on other systems its mark stays as
            // the base init left it.
            if (CrossSystem.isWindows() || CrossSystem.isMac()) {
                if (Application.getResource("extensions/AntiShutdown.jar").isFile()) {
                    markInstalled("antishutdown");
                } else {
                    markUninstalled("antishutdown");
                }
            }
            if (Application.getResource("extensions/infobar.jar").isFile()) {
                markInstalled("infobar");
            } else {
                markUninstalled("infobar");
            }

            logger.info("Installed Extensions: " + getInstalled());

        }

        @Override
        public void setRequestsDone() {
        }

        /**
         * Marks each id from a package's install list; a null list is ignored. Synchronized on
         * this manager like its siblings, so concurrent calls do not interleave.
         */
        public synchronized void setInstalled(ArrayList<String> installExtensions) {
            if (installExtensions != null) {
                for (String extension : installExtensions) {
                    markInstalled(extension);
                }
            }
        }

        /**
         * Counterpart of setInstalled for a package's uninstall list; a null list is ignored.
         */
        public synchronized void setUninstalled(ArrayList<String> uninstallExtensions) {
            if (uninstallExtensions != null) {
                for (String extension : uninstallExtensions) {
                    markUninstalled(extension);
                }
            }
        }

        /**
         * Queues a fresh install for each given id; a null or empty array does nothing.
         */
        public synchronized void requestFullExtensionUpdate(String... ids) {
            if (ids != null) {
                for (String id : ids) {
                    requestFreshInstall(id);
                }
            }
        }
    }

    /**
     * Off by default; only read back through isUpdaterCheckEnabled.
     */
    private boolean updaterCheckEnabled = false;
    /**
     * Replaced by reset() before each package installation; the install hooks append to whichever
     * instance is current.
     */
    private InstallLog installLog;
    /**
     * Tracker that reports itself enabled only in IDE debug mode.
     */
    protected final Tracker tracker;

    public InstallLog getInstallLog() {
        return installLog;
    }

    public void setUpdaterCheckEnabled(boolean updaterCheckEnabled) {
        this.updaterCheckEnabled = updaterCheckEnabled;
    }

    public JDUpdateClient(Setup setup, ImplBuilder builder) throws InvalidKeySpecException, NoSuchAlgorithmException, IOException, InterruptedException {
        super(setup, builder);
        // Creates the first InstallLog so the install hooks have a log even before any
        // runPackageInstallation call.
        reset();
        this.tracker = new Tracker(this) {
            @Override
            public boolean isEnabled() {
                return DebugMode.TRUE_IN_IDE_ELSE_FALSE;
            };
        };
    }

    /**
     * Builds an ordered server list without duplicates. First comes the primary mirror over https
     * and then http, when the JVM is at least 1.8_31, in IDE debug mode or when the system
     * property force_update_https is "true". The given servers follow, then the setup's servers.
     * The LinkedHashSet keeps first-seen order, so a server repeated later stays at its earlier
     * position.
     */
    public static String[] getUpdateServers(UpdateClient client, String[] updateServers) {
        final LinkedHashSet<String> ret = new LinkedHashSet<String>();

        try {

            final long minimumJVMVersion = JVMVersion.parseJavaVersionString("1.8_31");

            // https is used from jvm 1.8.0_31 on, or when forced
            if (JVMVersion.isMinimum(minimumJVMVersion) || DebugMode.TRUE_IN_IDE_ELSE_FALSE || "true".equals(System.getProperty("force_update_https"))) {
                ret.add("https://update.primary-mirror.example/jcgi/");
                ret.add("http://update.primary-mirror.example/jcgi/");
            }
        } catch (Exception e) {
            // A failure in the JVM version check only drops the primary mirror entries; the
            // caller's lists are still added below.
            client.getLogger().log(e);
        }

        try {
            // set the requested updateservers
            if (updateServers != null && updateServers.length > 0) {
                ret.addAll(Arrays.asList(updateServers));

            }
            // and now we add additional (mirror) servers if there are provided
            final String[] clientUpdateServers = client.getSetup().getUpdateServers();
            if (clientUpdateServers != null && clientUpdateServers.length > 0) {
                ret.addAll(Arrays.asList(clientUpdateServers));
            }

        } catch (Exception e) {
            client.getLogger().log(e);
        }
        // Example: an older JVM with no forced https and both lists null or empty leaves ret
        // empty, so only the fallback mirror is returned.
        if (ret.size() == 0) {
            ret.add("http://update.fallback-mirror.example/jcgi/");
        }

        return ret.toArray(new String[0]);
    }

    @Override
    protected String[] getUpdateServers() {
        // Passes the base class's server list as the requested servers.
        return getUpdateServers(this, super.getUpdateServers());
    }

    /**
     * Left empty, so download traffic is not recorded.
     */
    @Override
    protected void trackDownloadTraffic(TrafficLog item, TrafficLog.STATUS status, Throwable throwable) {

    }

    /**
     * Left empty, so discarded packages are not recorded.
     */
    @Override
    protected void trackDiscardedPackage(PackageResponseInterface pkg, long fileSize, DiscardReason reason) {

    }

    /**
     * Always logs the throwable, and pushes it to the tracker only when the tracker is enabled
     * (IDE debug mode). Any failure while tracking is logged and swallowed, so reporting never
     * throws.
     */
    @Override
    public void trackException(Throwable e) {
        getLogger().log(e);
        try {
            Tracker tracker = getTracker();
            // The null check covers calls made before the constructor has assigned the tracker
            // field.
            if (tracker != null && tracker.isEnabled()) {
                tracker.pushItem(tracker.wrap(e));
            }
        } catch (Throwable e1) {
            getLogger().log(e1);
        }
    }

    public Tracker getTracker() {
        return tracker;
    }

    @Override
    protected ExtensionManager createExtensionManager() throws IOException {
        return new JDExtensionManager(this);
    }

    @Override
    public JDExtensionManager getExtensionManager() {
        // The cast holds because createExtensionManager always builds a JDExtensionManager.
        return (JDExtensionManager) super.getExtensionManager();
    }

    @Override
    protected DeduplicationMode getMaxSupportedDeduplicationMode() {
        // Highest deduplication mode this client advertises.
        return DeduplicationMode.INTRA;
    }

    /**
     * Reads the header at once, so a key or format mismatch surfaces here; a failed header read
     * closes the stream before rethrowing. The error message then selects one retry in the
     * opposite mode: "Wrong pubkey" on an encrypted attempt retries as raw, "Unknown AWFC" on a
     * raw attempt retries as encrypted. Any other IOException is rethrown. The retried stream is
     * returned without its header being read here, and its errors propagate.
     */
    @Override
    public AWFCInputStream openAWFCInputStream(File file, PackageResponseInterface pkg, boolean rawUncryptedAWFC) throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, InterruptedException {
        try {
            final AWFCInputStream ret = super.openAWFCInputStream(file, pkg, rawUncryptedAWFC);
            try {
                ret.readAWFCHeader();
            } catch (IOException e) {
                ret.close();
                throw e;
            }
            return ret;
        } catch (IOException e) {
            logger.log(e);

            if (StringUtils.contains(e.getMessage(), "Wrong pubkey") && !rawUncryptedAWFC) {
                return super.openAWFCInputStream(file, pkg, true);

            } else if (StringUtils.contains(e.getMessage(), "Unknown AWFC") && rawUncryptedAWFC) {
                return super.openAWFCInputStream(file, pkg, false);
            } else {
                throw e;
            }
        }

    }

    @Override
    public void runPackageInstallation(File file, boolean awfFormat) throws InterruptedException, InstallException {

        Info info = null;
        try {
            // Every package needs its ".info" sidecar. The Info is read before installation
            // starts, so a missing or unreadable file aborts with InstallException first.
            final File infoFile = new File(file.getAbsolutePath() + ".info");
            if (!infoFile.exists()) {
                throw new InstallException(this, "InfoFile is missing: " + infoFile);
            }
            info = JSonStorage.restoreFromString(getFileSystem().readFileToString(infoFile), new TypeRef<Info>() {
            });
        } catch (ExtIOException e) {
            throw InstallException.wrap(this, e);
        }

        // A fresh InstallLog per package, so the log lists only paths touched by this
        // installation.
        reset();
        super.runPackageInstallation(file, awfFormat);
        // The Info extension lists are applied only after the base installation returns normally;
        // if it throws, they are not applied.
        getExtensionManager().setInstalled(info.getInstallExtensions());
        getExtensionManager().setUninstalled(info.getUninstallExtensions());
    }

    public void reset() {
        installLog = new InstallLog();
    }

    @Override
    protected Revision internalWriteRevision() throws ExtIOException {
        final Revision rev = getDestRevision();
        // just create a marker so we know what the current destination revision is for this update
        File dummyFile = Application.getTempResource("update/id=" + getSetup().getApplicationIdentifier() + "_jm=" + false + "_dr=" + rev.getId() + "_sr=" + readRevision().getId() + "_ct=" + System.currentTimeMillis() + ".awf");
        // An existing marker is kept; only a failed creation raises an ExtIOException of type
        // LOCAL.
        if (!dummyFile.exists()) {
            try {
                if (!dummyFile.createNewFile()) {
                    throw new ExtIOException("Could not create File", ExtIOException.IOExceptionType.LOCAL, dummyFile.getAbsolutePath());
                }
            } catch (IOException e) {
                throw ExtIOException.getInstance(e, ExtIOException.IOExceptionType.LOCAL);
            }
        }
        // Only the marker is written here; the destination revision is returned unchanged.
        return rev;
    }

    @Override
    protected boolean isLocalPackageSupportEnabled() {

        // Local package support is turned off for this client.
        return false;
    }

    @Override
    protected Pkg createPkgRequest() throws ExtIOException {
        // Package request whose extension lists are corrected for pending AWF packages that are
        // not yet installed.
        return new Pkg(this) {
            // Per extension id, the highest destination revision among pending packages that
            // install it; the next map holds the same for uninstalls.
            private final HashMap<String, Integer> installExtensionsInAWF = new HashMap<String, Integer>();
            private final HashMap<String, Integer> uninstallExtensionsInAWF = new HashMap<String, Integer>();
            {
                // Scans the pending chain once, when the request is created, keeping the larger
                // destination revision per id. Example: a package at revision 10 installing
                // "chat", then one at 12 uninstalling it, leaves install=10 and uninstall=12.
                List<AWFUpdatePackage> readyToInstall = JDUpdateClient.this.getAWFFilesToInstall();
                if (readyToInstall != null) {
                    for (AWFUpdatePackage pkg : readyToInstall) {

                        // The install and uninstall scans sit in separate try blocks, so a failing
                        // list is logged while the other list and the remaining packages are still
                        // read.
                        try {
                            for (String id : pkg.getInfo().getInstallExtensions()) {
                                Integer old = installExtensionsInAWF.get(id);

                                if (old != null && old >= pkg.getInfo().getDestRevision()) {
                                    continue;
                                }
                                installExtensionsInAWF.put(id, pkg.getInfo().getDestRevision());

                            }
                        } catch (Exception e) {
                            JDUpdateClient.this.getLogger().log(e);
                        }
                        try {
                            for (String id : pkg.getInfo().getUninstallExtensions()) {
                                Integer old = uninstallExtensionsInAWF.get(id);

                                if (old != null && old >= pkg.getInfo().getDestRevision()) {
                                    continue;
                                }
                                uninstallExtensionsInAWF.put(id, pkg.getInfo().getDestRevision());

                            }
                        } catch (Exception e) {
                            JDUpdateClient.this.getLogger().log(e);
                        }
                    }

                }
            }

            @Override
            public List<String> getEidList() {
                final ArrayList<String> ret = new ArrayList<String>();

                for (String s : JDUpdateClient.this.getExtensionManager().getInstalled()) {
                    if (JDUpdateClient.this.getExtensionManager().getRequestedUninstalls().contains(s)) {
                        continue;
                    }
                    Integer uninstallRev = uninstallExtensionsInAWF.get(s);
                    Integer installRev = installExtensionsInAWF.get(s);
                    if (uninstallRev != null && (installRev == null || uninstallRev > installRev)) {
                        continue;
                    }

                    ret.add(s);
                }
                // Requested installs pass the same two filters as installed ones.
                for (String s : JDUpdateClient.this.getExtensionManager().getRequestedInstalls()) {
                    if (JDUpdateClient.this.getExtensionManager().getRequestedUninstalls().contains(s)) {
                        continue;
                    }

                    Integer uninstallRev = uninstallExtensionsInAWF.get(s);
                    Integer installRev = installExtensionsInAWF.get(s);
                    if (uninstallRev != null && (installRev == null || uninstallRev > installRev)) {
                        continue;
                    }
                    ret.add(s);

                }
                return ret;
            }

            @Override
            protected DownloadPackageInfo getDownloadPackageInfo() {
                // No download package info is supplied with the request.
                return null;
            }

            @Override
            public String getResumeUrlParameter() {
                // No resume parameter is sent either.
                return null;
            }

            @Override
            public List<String> getEipList() {
                final ArrayList<String> ret = new ArrayList<String>();
                for (String s : super.getEipList()) {
                    Integer uninstallRev = uninstallExtensionsInAWF.get(s);
                    Integer installRev = installExtensionsInAWF.get(s);
                    // already installed by a pending awf package
                    if (installRev != null && (uninstallRev == null || uninstallRev <= installRev)) {
                        continue;
                    }
                    ret.add(s);
                }

                return ret;
            }

            @Override
            public List<String> getEirList() {
                final ArrayList<String> ret = new ArrayList<String>();
                for (String s : super.getEirList()) {
                    Integer uninstallRev = uninstallExtensionsInAWF.get(s);
                    Integer installRev = installExtensionsInAWF.get(s);
                    // already uninstalled by a pending awf package
                    if (uninstallRev != null && (installRev == null || installRev <= uninstallRev)) {
                        continue;
                    }
                    ret.add(s);
                }

                // if a plugin is listed as to be uninstalled but it is marked as installed at the same time, something has gone wrong
                // in that case, we decide to have it installed ;)
                ret.removeAll(this.getEipList());

                return ret;
            }

        };
    }

    public List<AWFUpdatePackage> getAWFFilesToInstall() {
        // Pending packages are the regular ".awf" files in the temp "update" folder that have a
        // ".info" sidecar. If the folder is missing, listFiles returns null and the result is an
        // empty list.
        File[] awfs = Application.getTempResource("update").listFiles(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".awf") && new File(dir, name).isFile() && new File(dir, name + ".info").exists();
            }
        });
        final FileAccessHandler fileSystem = getFileSystem();

        ArrayList<AWFUpdatePackage> list = new ArrayList<AWFUpdatePackage>();
        if (awfs != null) {

            for (File awf : awfs) {
                final File infoFile = new File(awf.getAbsolutePath() + ".info");
                try {
                    Info info = JSonStorage.restoreFromString(fileSystem.secureReadFileToString(infoFile), new TypeRef<Info>() {
                    });
                    // Revisions below -1, a negative timestamp, or an Info that names another file
                    // make the pair invalid.
                    if (info.getSourceRevision() < -1 || info.getDestRevision() < -1 || info.getTimestamp() < 0) {
                        throw new Exception("Invalid Naming: " + awf.getName());
                    }
                    if (!info.getFile().equals(awf.getName())) {
                        throw new Exception("Invalid Naming: " + awf.getName());
                    }
                    list.add(new AWFUpdatePackage(awf, info));
                } catch (final Exception e) {
                    // An invalid or unreadable pair is logged and both files are deleted, so every
                    // caller, readRevision included, may remove files. The deletion runs
                    // non-interruptibly and its errors are ignored.
                    getLogger().log(e);

                    new NonInterruptibleRunnableSimple() {
                        @Override
                        protected void execute() throws InterruptedException {
                            try {
                                fileSystem.deleteFileIfExists(infoFile);
                            } catch (ExtIOException e) {

                            }
                            try {
                                fileSystem.deleteFileIfExists(awf);
                            } catch (ExtIOException e) {

                            }
                        }
                    }.startAndWait();

                }
            }
        }

        // Oldest timestamp first, since the chain below is built in that order.
        Collections.sort(list, new Comparator<AWFUpdatePackage>() {

            @Override
            public int compare(AWFUpdatePackage o1, AWFUpdatePackage o2) {
                return CompareUtils.compare(o1.getInfo().getTimestamp(), o2.getInfo().getTimestamp());
            }
        });
        ArrayList<AWFUpdatePackage> ret = new ArrayList<AWFUpdatePackage>();
        // -1 means no package has been taken yet, so the first sorted package is always accepted.
        int rev = -1;
        // take the chain of packages that continue one another, stop at the first gap
        for (AWFUpdatePackage pkg : list) {
            // Example: A(s5,d7), B(s7,d9), C(s12,d14) yields A and B. C starts beyond revision 9
            // and ends the chain, and nothing after it is taken. While rev is negative, such as
            // after a package with destination -1, any package is accepted.
            if (pkg.getsRev() <= rev || rev < 0) {

                rev = pkg.getdRev();
                ret.add(pkg);
                continue;
            }
            break;
        }
        return ret;
    }

    @Override
    protected SessionInitData createSessionInitData() {
        // No session init data is sent.
        return null;
    }

    /**
     * Gives the base revision, without the pending-package adjustment that readRevision applies.
     */
    public Revision readSuperRevision() {
        return super.readRevision();
    }

    @Override
    public Revision readRevision() {
        final Revision rev = readSuperRevision();
        List<AWFUpdatePackage> lst = getAWFFilesToInstall();
        if (lst == null || lst.size() == 0) {
            return rev;
        }
        if (lst.get(0).getsRev() > rev.getId()) {
            // there are awf updates left, but these are not fitting to the version on disk.
            return rev;
        }

        return new Revision(Math.max(lst.get(lst.size() - 1).getdRev(), rev.getId()));
    }

    @Override
    protected ArrayList<InstallerAction> installFile(AbstractBackupFileWriter backuplist, InputStream input, String relPath, String signature) throws FailedActionException, InterruptedException {
        // The path is recorded before delegating, so it appears in the log even if the base
        // install throws.
        if (installLog != null) {
            installLog.add(relPath);
        }
        return super.installFile(backuplist, input, relPath, signature);
    }

    @Override
    protected void removeFile(AbstractBackupFileWriter backuplist, InputStream input, String relPath) throws FailedActionException {
        // Removals are logged the same way as installs.
        if (installLog != null) {
            installLog.add(relPath);
        }
        super.removeFile(backuplist, input, relPath);
    }

    @Override
    protected void installJarDif(final String relPath, final String filename) {
        // Only records the entry with a "JD: " prefix; the base method is not called.
        if (installLog != null) {
            installLog.add("JD: " + relPath + "/" + filename);
        }
    }

    @Override
    protected void installFolder(AbstractBackupFileWriter backuplist, String relPath, String signature, boolean validateSignature) throws FailedActionException {
        super.installFolder(backuplist, relPath, signature, validateSignature);
    }

    @Override
    protected void installJar(AbstractBackupFileWriter backuplist, InputStream input, String relPath, String signature, String jarSignature) throws FailedActionException, InterruptedException {
        // Jar installs are logged before delegating, like plain files.
        if (installLog != null) {
            installLog.add(relPath);
        }
        super.installJar(backuplist, input, relPath, signature, jarSignature);
    }

    /**
     * Accepts a launch state but does nothing with it.
     */
    public void setLaunchState(LaunchState state) {

    }

    public boolean isUpdaterCheckEnabled() {
        return updaterCheckEnabled;
    }

    @Override
    protected void addPackageInstallationHistory(File file, PackageInstallationHistory marker) {

    }

    @Override
    protected UIDProviderInterface initUIDProvider() throws ExtIOException {
        // The client identifies itself with a random anonymous UID.
        return new RandomAnonymousUIDProvider(this);
    }

    @Override
    public HIDProviderInterface getHIDProvider() {
        // Created lazily on first use as a disabled provider, then reused.
        if (hidProvider == null) {
            hidProvider = new DisabledHIDProvider(this);
        }

        return hidProvider;
    }

    /**
     * sets the current total servers revision in local config folder
     *
     * @param destRevision
     * @throws ExtIOException
     */
    public void writeSuperRevision(int destRevision) throws ExtIOException {
        File dest = getRevisionFile();

        FileAccessHandler fileSystem = getFileSystem();
        // Stores the revision as decimal text in UTF-8, so 42 is written as the characters "42".
        fileSystem.secureWrite(dest, String.valueOf(destRevision).getBytes(UpdateClient.UTF8), true);

    }

}
