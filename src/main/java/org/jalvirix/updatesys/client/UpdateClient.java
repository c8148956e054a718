/*
 * Runs an update cycle against a list of update servers. checkForUpdate records the destination
 * revision and the package answer, downloadPackage stores that answer's package in the temp folder
 * and resumes matching partial downloads, and runPackageInstallation unpacks the container, checks
 * each entry's signature against the recorded destination revision and moves it into place.
 * destRevision and packageResponse are shared state that these steps leave for the next, so the
 * usual order is check, download, install. Each change is written to a backup list before it is
 * made. On failure, revert replays the list newest first; on success, cleanup deletes the copies
 * kept for reverting and retries cleanups that failed earlier.
 */
package org.jalvirix.updatesys.client;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.jalvirix.loggingv3.LogV3;
import org.jalvirix.storage.JSonStorage;
import org.jalvirix.updatesys.client.execute.ExecuteRunner;
import org.jalvirix.updatesys.client.extensions.CompiledServerOptions;
import org.jalvirix.updatesys.client.extensions.ExtensionManager;
import org.jalvirix.updatesys.client.http.HttpClientInterface;
import org.jalvirix.updatesys.client.http.POSTProgressAdapter;
import org.jalvirix.updatesys.client.http.ProgressCallback;
import org.jalvirix.updatesys.client.http.ProxySelectorException;
import org.jalvirix.updatesys.client.iid.HIDProviderInterface;
import org.jalvirix.updatesys.client.iid.UIDProvider;
import org.jalvirix.updatesys.client.iid.UIDProviderInterface;
import org.jalvirix.updatesys.client.install.AbstractBackupFileWriter;
import org.jalvirix.updatesys.client.install.BackupFileReader;
import org.jalvirix.updatesys.client.install.BackupFileWriterImpl;
import org.jalvirix.updatesys.client.install.CleanupException;
import org.jalvirix.updatesys.client.install.DeleteCallback;
import org.jalvirix.updatesys.client.install.DeleteFileOrFolderV2;
import org.jalvirix.updatesys.client.install.InstallerAction;
import org.jalvirix.updatesys.client.install.MergeJarFilesAction;
import org.jalvirix.updatesys.client.install.NewFileInstallAction;
import org.jalvirix.updatesys.client.install.ReplaceExistingFileInstallAction;
import org.jalvirix.updatesys.client.install.RevertException;
import org.jalvirix.updatesys.client.jardelta.JarDeltaMerge;
import org.jalvirix.updatesys.client.jardelta.JarMergeException;
import org.jalvirix.updatesys.client.jardelta.UpdateNotifyInterface;
import org.jalvirix.updatesys.client.serveroptions.ServerOptionsManager;
import org.jalvirix.updatesys.client.servertime.ServerTimeHandler;
import org.jalvirix.updatesys.transport.DataExchange;
import org.jalvirix.updatesys.transport.Ids;
import org.jalvirix.updatesys.transport.Pkg;
import org.jalvirix.updatesys.transport.TransportException;
import org.jalvirix.updatesys.transport.exchange.ClientOptions;
import org.jalvirix.updatesys.transport.exchange.Constants;
import org.jalvirix.updatesys.transport.exchange.DeduplicationMode;
import org.jalvirix.updatesys.transport.exchange.DeduplicationSignature;
import org.jalvirix.updatesys.transport.exchange.DiskSpaceChanges;
import org.jalvirix.updatesys.transport.exchange.DownloadMirror;
import org.jalvirix.updatesys.transport.exchange.ErrorCode;
import org.jalvirix.updatesys.transport.exchange.Exec;
import org.jalvirix.updatesys.transport.exchange.FailedAction;
import org.jalvirix.updatesys.transport.exchange.JarSignature;
import org.jalvirix.updatesys.transport.exchange.PackageInstallationHistory;
import org.jalvirix.updatesys.transport.exchange.Revision;
import org.jalvirix.updatesys.transport.exchange.SessionInitData;
import org.jalvirix.updatesys.transport.exchange.UpdateOptions;
import org.jalvirix.updatesys.transport.exchange.UpdateSignature;
import org.jalvirix.updatesys.transport.exchange.batch.BatchJobType;
import org.jalvirix.updatesys.transport.exchange.batch.BatchResponse;
import org.jalvirix.updatesys.transport.exchange.batch.JobRequest;
import org.jalvirix.updatesys.transport.exchange.batch.JobResponse;
import org.jalvirix.updatesys.transport.exchange.interfaces.PackageResponseInterface;
import org.jalvirix.updatesys.transport.exchange.json.PackageJsonResponse;
import org.jalvirix.updatesys.transport.exchange.track.DiscardReason;
import org.jalvirix.updatesys.transport.exchange.track.TrafficLog;
import org.jalvirix.utils.ExtIOException;
import org.jalvirix.utils.JVMVersion;
import org.jalvirix.utils.NonInterruptibleRunnableException;
import org.jalvirix.utils.awfc.AWFCEntry;
import org.jalvirix.utils.awfc.AWFCInputStream;
import org.jalvirix.utils.awfc.AWFCUtils;
import org.jalvirix.utils.crypto.SignatureViolationException;
import org.jalvirix.utils.logging2.LogInterface;
import org.jalvirix.utils.net.httpconnection.HTTPConnection;
import org.jalvirix.utils.net.httpconnection.HTTPProxy;
import org.jalvirix.utils.os.CrossSystem;

/**
 * Checks the update servers for a package of the next revision, downloads it and installs it with
 * a revert list, so a failed installation leaves the files as they were.
 * <p>
 * Package entries, in path order (a folder before its content): right before each folder or file
 * come its sidecars (x.serverOptions, x.clientOptions, each after its own x.serverOptions.updateSignature
 * or x.clientOptions.updateSignature) and its signature (x.jarSignature for a jar, else
 * x.updateSignature), signed for the destination revision; a removal is an entry "x.removed", a jar
 * diff "x.updJarDiff". The container is a plain AWFC stream, or the envelope of
 * openAWFCInputStream.
 */
public class UpdateClient {
    /**
     * Charset used for every text this client writes or decodes: revision files, signatures,
     * options and batch answers.
     */
    public static final Charset                 UTF8             = Charset.forName("UTF-8");
    /**
     * Sent as a query parameter with every batch request.
     */
    public static final int                     PROTOCOL_VERSION = 9;

    /**
     * Created by the builder in the constructor. getLogger falls back to the default logger
     * whenever it is null.
     */
    protected LogInterface                      logger;
    /**
     * Null unless assigned. batchRequest then adds no HID jobs.
     */
    protected HIDProviderInterface              hidProvider;
    /** all traffic of this client goes through it (a last-chance fix may replace it) */
    protected HttpClientInterface               httpClient;

    private final UpdateClientSetupInterface    setup;
    private final ImplBuilder                   builder;
    /**
     * Null when the setup has no key text. Signature checks then fail with a
     * FailedActionException, and encrypted packages are refused.
     */
    private final PublicKey                     publicKey;
    private final PathBuilder                   pathBuilder;
    private final FileAccessHandler             fileSystem;
    private final UrlFactoryInterface           urlFactory;
    private final UIDProviderInterface          uidProvider;
    private final ExtensionManager              extensionManager;
    /**
     * Synced with the server time stamps carried by package answers and batch answers.
     */
    private final ServerTimeHandler             serverTime       = new ServerTimeHandler();
    /**
     * Progress of the current step. checkForUpdate, downloadPackage and runPackageInstallation
     * each reset it.
     */
    private final ModuleProgress                progress         = new ModuleProgress();
    /**
     * Resolved lazily by the synchronized getter.
     */
    private File                                workingDirectory;
    private UpdateOptions                       updateOptions;
    /**
     * Volatile because other threads read it through getUpdateServer. request assigns it before
     * each attempt.
     */
    private volatile String                     updateServer;
    /**
     * Set by every package answer, including up-to-date ones. The signature checks of the
     * installation require it to be non-null.
     */
    private volatile Revision                   destRevision;
    /**
     * The answer that download and runPackageInstallation(File) work on. checkForUpdate clears it
     * when no update is available.
     */
    private volatile PackageResponseInterface   packageResponse;
    private volatile boolean                    selfTestProcess;
    /**
     * Set once the session init job has been added (or when createSessionInitData returns null),
     * before the post. Only the first batch of this client carries that job.
     */
    private boolean                             sessionInitSent;

    public UpdateClient(UpdateClientSetupInterface setup, ImplBuilder builder) throws InvalidKeySpecException, NoSuchAlgorithmException, IOException, InterruptedException {
        this.setup = setup;
        this.builder = builder;
        this.logger = builder.createLogger(this);
        final String key = setup.getPublicSignatureKey();
        // Blank key text counts as no key.
        if (key == null || key.trim().isEmpty()) {
            publicKey = null;
        } else {
            // The MIME decoder accepts key text with line breaks. The decoded bytes must be an
            // X.509 SubjectPublicKeyInfo holding an RSA key, or construction fails.
            publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(key)));
        }
        this.pathBuilder = builder.createPathbuilder(this);
        // Windows gets a different file access handler class than other systems.
        this.fileSystem = CrossSystem.isWindows() ? new WindowsFileAccessJNAHandler(this) : new DefaultFileAccessNIOHandler(this);
        this.httpClient = builder.createHTTPClient(this);
        this.urlFactory = builder.createUrlBuilder(this);
        // Needs pathBuilder and fileSystem, which are assigned above, so it must stay after them.
        fixPathesToToUniqueSetupIDChange(setup);
        // initUIDProvider and createExtensionManager are overridable and run inside this
        // constructor, so an override sees the fields of its own subclass still uninitialized.
        this.uidProvider = initUIDProvider();
        this.extensionManager = createExtensionManager();
    }

    public UpdateClientSetupInterface getSetup() {
        return setup;
    }

    public ImplBuilder getBuilder() {
        return builder;
    }

    public LogInterface getLogger() {
        // Reads the field once, so the null check and the return use the same value.
        final LogInterface ret = logger;
        return ret != null ? ret : LogV3.defaultLogger();
    }

    public PathBuilder getPathBuilder() {
        return pathBuilder;
    }

    public FileAccessHandler getFileSystem() {
        return fileSystem;
    }

    public ModuleProgress getModuleProgress() {
        return progress;
    }

    public ServerTimeHandler getServerTime() {
        return serverTime;
    }

    public UIDProviderInterface getUIDProvider() {
        return uidProvider;
    }

    public HIDProviderInterface getHIDProvider() {
        return hidProvider;
    }

    public ExtensionManager getExtensionManager() {
        return extensionManager;
    }

    protected UIDProviderInterface initUIDProvider() throws ExtIOException {
        return new UIDProvider(this);
    }

    protected ExtensionManager createExtensionManager() throws IOException {
        return new ExtensionManager(this);
    }

    public synchronized File getWorkingDirectory() {
        if (workingDirectory == null) {
            workingDirectory = initWorkingDirectory();
        }
        return workingDirectory;
    }

    protected File initWorkingDirectory() {
        // The root of the path builder, made absolute so relative roots do not depend on later
        // changes to the working directory.
        return getPathBuilder().getRoot().getAbsoluteFile();
    }

    /**
     * Older versions kept the repository state in a folder named after the application identifier;
     * it now lives in the one named after the namespace.
     */
    protected void fixPathesToToUniqueSetupIDChange(UpdateClientSetupInterface setup) throws InterruptedException {
        final String id = setup.getApplicationIdentifier();
        final String namespace = setup.getNamespace();
        // Nothing to move when either name is missing or both are the same.
        if (id == null || namespace == null || id.equals(namespace)) {
            return;
        }
        // The repository folder is the resource for the empty name. The old location is its
        // sibling named after the application identifier.
        final File repo = getPathBuilder().getRepoStorageResource(this, "");
        final File old = new File(repo.getParentFile(), id);
        // Moves only when the old folder exists and the new one does not yet exist, without
        // overwriting. A failed move is only logged, so construction continues with an empty
        // repository folder.
        if (old.isDirectory() && !repo.exists()) {
            try {
                getFileSystem().moveFile(old, repo, false);
            } catch (ExtIOException e) {
                getLogger().log(e);
            }
        }
    }

    public boolean isSelfTestProcess() {
        return selfTestProcess;
    }

    public void setSelfTestProcess(boolean selfTestProcess) {
        this.selfTestProcess = selfTestProcess;
    }

    /** MD5 hex of the public key text, so the server can tell which key the client trusts. */
    public String getKeyHash() {
        final String key = getSetup().getPublicSignatureKey();
        // With no key text the hash is empty. openAWFCInputStream still refuses encrypted packages
        // because publicKey is null.
        if (key == null) {
            return "";
        }
        try {
            // Hashes the key text exactly as configured, including whitespace and line breaks,
            // encoded as UTF-8. The same key written differently therefore gives a different hash.
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(key.getBytes(UTF8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public AbsoluteFile convertRelPath(String relPath) throws InstallException {
        try {
            return getPathBuilder().fromRelPath(this, relPath);
        } catch (IOException e) {
            // Failures of the path builder become install errors, so the install steps deal with a
            // single exception type.
            throw new InstallException(this, e);
        }
    }

    public boolean isAllowedToDelete(String relPath, AbsoluteFile file) {
        // A null or empty relative path is never deleted; the empty one would be the base folder
        // itself. Folders the path builder protects are kept as well.
        return relPath != null && !relPath.isEmpty() && !getPathBuilder().isProtectedFolder(this, file);
    }

    /**
     * Deletes the content of file and, if includeRoot, file itself; callback learns of every
     * deleted file and folder. Links are deleted, not followed.
     */
    public void deleteFileOrFolderRecursive(File file, DeleteCallback callback, boolean includeRoot) throws ExtIOException, InterruptedException {
        // Children are deleted before their folder, because the delete hook only removes empty
        // folders. A symbolic link to a folder is not entered; only the link itself is deleted.
        if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
            final File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteFileOrFolderRecursive(child, callback, true);
                }
            }
        }
        // The callback hears only about real deletions; files that were already gone are skipped.
        if (includeRoot && getFileSystem().deleteFileIfExists(file) && callback != null) {
            callback.onDeleted(file);
        }
    }

    // ---------------------------------------------------------------- revision

    public File getRevisionFile() {
        return getPathBuilder().getRevisionFile(this);
    }

    /**
     * @return the installed revision, -1 when none is recorded
     */
    public Revision readRevision() {
        final File file = getRevisionFile();
        // A missing file gives -1 without any error.
        if (file.isFile()) {
            try {
                // trim() removes a trailing line break. A read or parse problem is logged and also
                // gives -1, so a damaged revision file looks like no installation.
                return new Revision(Integer.parseInt(getFileSystem().secureReadFileToString(file).trim()));
            } catch (InterruptedException e) {
                // Restores the interrupt flag cleared by the exception, so the caller can still
                // see the interrupt after the fallback value.
                Thread.currentThread().interrupt();
                getLogger().log(e);
            } catch (ExtIOException e) {
                getLogger().log(e);
            } catch (NumberFormatException e) {
                getLogger().log(e);
            }
        }
        return new Revision(-1);
    }

    public Revision getCurrentRevision() {
        return readRevision();
    }

    /**
     * @return the revision of the package being checked for, downloaded or installed
     */
    public Revision getDestRevision() {
        return destRevision;
    }

    public void setDestRevision(Revision destRevision) {
        this.destRevision = destRevision;
    }

    /**
     * @return -1: the server picks the newest revision
     */
    public int getForcedDestRevision() {
        // Subclasses return a fixed revision here; -1 leaves the choice to the server.
        return -1;
    }

    protected Revision internalWriteRevision() throws ExtIOException {
        // The revision file is written before the destination revision is returned.
        // runPackageInstallation calls this last, so a failure here still reverts the
        // installation.
        writeRevisionFile();
        return getDestRevision();
    }

    public void writeRevisionFile() throws ExtIOException {
        // Precondition: destRevision is set, normally by checkForUpdate. Writing goes through
        // secureWrite with overwrite, so a crash never leaves half a number.
        getFileSystem().secureWrite(getRevisionFile(), String.valueOf(getDestRevision().getId()).getBytes(UTF8), true);
    }

    // ---------------------------------------------------------------- server talk

    protected String[] getUpdateServers() {
        final String[] ret = getSetup().getUpdateServers();
        // A null server list becomes empty, and request then fails with "No update server".
        return ret != null ? ret : new String[0];
    }

    /**
     * @return the server that answered the last request or, if none answered, the last one tried
     *         (null without servers); before any request (as in the self-test child, whose last
     *         chance asks first), the server list is asked in order with an ids request
     */
    public String getUpdateServer() {
        // Only before the first request. request assigns the field even when every server fails,
        // so afterwards it names the last server tried; a failed ids request is only logged.
        if (updateServer == null) {
            try {
                request(new Ids(this));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                getLogger().log(e);
            }
        }
        return updateServer;
    }

    public UpdateOptions getUpdateOptions() {
        // Created on first use with the highest deduplication mode this client supports.
        if (updateOptions == null) {
            final UpdateOptions options = new UpdateOptions();
            options.setDeduplicationMode(getMaxSupportedDeduplicationMode());
            updateOptions = options;
        }
        return updateOptions;
    }

    public boolean isChangeLogEnabled() {
        return false;
    }

    public DeduplicationMode getSupportedDeduplicationMode(DeduplicationMode requested) {
        return DeduplicationMode.get(getMaxSupportedDeduplicationMode(), requested);
    }

    protected DeduplicationMode getMaxSupportedDeduplicationMode() {
        return DeduplicationMode.NONE;
    }

    protected boolean isLocalPackageSupportEnabled() {
        return true;
    }

    protected Pkg createPkgRequest() throws ExtIOException {
        return new Pkg(this);
    }

    /**
     * One update check against the servers in order.
     *
     * @return null when up to date, else the package answer; getDestRevision() then names its
     *         revision
     */
    public PackageResponseInterface checkForUpdate() throws InterruptedException, TransportException, ExtIOException, PackageCreateException, ServerLockedException, LastChanceException, IOException, URISyntaxException, ProxySelectorException {
        // An indeterminate progress bar is used because the time the server needs is unknown.
        progress.reset();
        progress.setIndeterminated(true);
        // Only a WAIT answer loops; every other status returns or throws.
        while (true) {
            final Pkg pkg = request(createPkgRequest());
            if (pkg.getServerTimeStamp() > 0) {
                // Answers without a time stamp (zero or less) leave the server time alone.
                serverTime.sync(pkg.getServerTimeStamp());
            }
            // Recorded before the status check, so an up-to-date answer or an error answer also
            // sets the destination revision.
            destRevision = pkg.getDestRevision();
            switch (pkg.getResponseStatus()) {
            case OK:
            case EMPTY:
                // Cleared so a later download or install does not work on an old answer.
                packageResponse = null;
                return null;
            case FILE:
                // Falls through into URL: a local package answer is handled like a download answer
                // unless subclasses switch that off.
                if (!isLocalPackageSupportEnabled()) {
                    throw new TransportException("Local packages are not supported");
                }
                // a local package answer is taken as the package answer; downloadPackage needs its URLs
            case URL:
                packageResponse = pkg.getPackageResponse();
                return packageResponse;
            case WAIT:
                // the server is still building the package
                Thread.sleep(Math.max(1000, pkg.getWaitResponse().getCheckInterval()));
                continue;
            case ERROR:
                // A locked server throws its own exception type, so callers can tell it apart from
                // a failed package build.
                if (pkg.getErrorResponse().getErrorCode() == ErrorCode.LOCKED) {
                    throw new ServerLockedException(this, pkg);
                }
                throw new PackageCreateException(this, pkg);
            case LASTCHANCE:
                throw new LastChanceException(this, pkg);
            default:
                throw new TransportException("Unexpected answer: " + pkg.getResponseStatus());
            }
        }
    }

    /**
     * Sends the request to the servers in order until one answers. Only the last server may ask the
     * proxy selector (and so the user) for a connection.
     */
    protected <T extends DataExchange<?>> T request(T exchange) throws InterruptedException, TransportException, ExtIOException, ProxySelectorException {
        // Tries the servers in order. Only the last attempt may open the proxy selector: with
        // three servers, only the third passes true. Only a TransportException moves on to the
        // next server; interrupts, file errors and proxy selector errors end the loop at once.
        // With no servers, the initial error is thrown.
        final String[] servers = getUpdateServers();
        TransportException error = new TransportException("No update server");
        for (int i = 0; i < servers.length; i++) {
            // Assigned before the attempt, so after every server has failed it names the last one
            // tried.
            updateServer = servers[i];
            try {
                exchange.parseServerResponse(httpClient.get(exchange, urlFactory.createUrl(exchange), i == servers.length - 1));
                return exchange;
            } catch (TransportException e) {
                getLogger().info("No answer from " + servers[i] + ": " + e);
                error = e;
            }
        }
        throw error;
    }

    /**
     * Posts the batch to the active server and hands every job its answer.
     */
    public void batchRequest(final UpdateClientBatchRequest br) throws InterruptedException, TransportException {
        // A batch that provides its own HTTP client is sent with that client; otherwise the
        // client's shared one is used.
        final HttpClientInterface custom = br instanceof HTTPClientProvider ? ((HTTPClientProvider) br)._getHTTPClient(this) : null;
        final HttpClientInterface client = custom != null ? custom : httpClient;
        final UpdateClientBatchRequest.ConnectionHook hook = br._getConnectionHook();
        try {
            // The session init job goes into the first batch only.
            if (!sessionInitSent) {
                final SessionInitData data = createSessionInitData();
                if (data != null) {
                    br.add(new JobRequest(BatchJobType.SESSION_INIT.name(), data).withID());
                }
                sessionInitSent = true;
            }
            // UID and HID jobs are added to every batch.
            if (uidProvider != null) {
                uidProvider.appendToBatchRequest(br);
            }
            if (getHIDProvider() != null) {
                getHIDProvider().appendToBatchRequest(br);
            }
            // On the first batch this may send an ids request to pick a server. If none answers
            // and the server stays null, the resulting runtime error becomes a TransportException
            // below.
            final String server = getUpdateServer();
            // Adds a '/' when the server lacks one, URL-encodes the application identifier as
            // UTF-8 and sends 1 or 0 for the self-test flag.
            final URL url = new URL(server + (server.endsWith("/") ? "" : "/") + Constants.NAMESPACE_BATCH + "?" + Constants.REPO_NAME + "=" + URLEncoder.encode(getSetup().getApplicationIdentifier(), "UTF-8") + "&" + Constants.PROTOCOL_VERSION + "=" + PROTOCOL_VERSION + "&" + Constants.SELFTEST + "=" + (isSelfTestProcess() ? 1 : 0));
            if (hook != null) {
                hook.onBeforePost(client);
            }
            final byte[] bytes = client.post(br, url, br.toByteArray(), false, new POSTProgressAdapter() {
                @Override
                public void onBeforeConnect(HTTPProxy proxy, HTTPConnection conn) {
                    if (hook != null) {
                        hook.onBeforeConnect(client, proxy, conn);
                    }
                }

                @Override
                public void onConnected(HTTPProxy proxy, HTTPConnection conn) {
                    // The batch hears about the connection before the hook does.
                    br.onConnected(proxy, conn);
                    if (hook != null) {
                        hook.onConnected(client, proxy, conn);
                    }
                }
            });
            if (hook != null) {
                hook.onResponseBytes(client, bytes);
            }
            final String answer = new String(bytes, UTF8);
            final String prefix = new String(BatchResponse.PREFIX, UTF8);
            // The answer must start with the batch prefix; only the text after it is parsed as
            // JSON.
            if (!answer.startsWith(prefix)) {
                throw new TransportException("No batch answer: " + answer);
            }
            final BatchResponse response = BatchResponse.MAPPER.stringToObject(answer.substring(prefix.length()), BatchResponse.TYPE);
            if (response.getSrvTime() > 0) {
                serverTime.sync(response.getSrvTime());
            }
            // Each job gets the response with its own id. Jobs missing from the answer get no call
            // at all.
            for (JobRequest job : br.getJobs()) {
                final JobResponse jobResponse = response._getResponseById(job.getId());
                if (jobResponse != null) {
                    job.onResponse(jobResponse);
                }
            }
        } catch (ProxySelectorException e) {
            throw new TransportException(e);
        } catch (IOException e) {
            throw new TransportException(e);
        } catch (RuntimeException e) {
            throw new TransportException(e);
        }
    }

    protected SessionInitData createSessionInitData() {
        final SessionInitData ret = new SessionInitData();
        ret.setJvmVersion(JVMVersion.get());
        ret.setJvmVersionString(System.getProperty("java.version"));
        ret.setOperatingSystem(CrossSystem.OS.name());
        // Uses the synced server time, so the server sees its own clock rather than the client's.
        ret.setSyncedDate(serverTime.now());
        return ret;
    }

    // ---------------------------------------------------------------- tracking hooks

    public void trackException(Throwable e) {
        getLogger().log(e);
    }

    /**
     * Default tracking only logs. Overrides may report traffic elsewhere.
     */
    protected void trackDownloadTraffic(TrafficLog item, TrafficLog.STATUS status, Throwable throwable) {
        getLogger().info("Download " + status + ": " + item.getUrl() + " " + item.getBytes() + " bytes in " + item.getDuration() + " ms" + (throwable != null ? " " + throwable : ""));
    }

    protected void trackDiscardedPackage(PackageResponseInterface pkg, long fileSize, DiscardReason reason) {
        getLogger().info("Discard package " + pkg.getHash() + " (" + fileSize + " bytes): " + reason);
    }

    // ---------------------------------------------------------------- download

    public File getPackageFile() {
        // One package file per namespace in the temp folder, so a new download replaces or resumes
        // the previous one.
        return new File(getPathBuilder().getTmpFolder(this), getSetup().getNamespace() + ".pkg");
    }

    private File getDownloadPackageInfoFile() {
        // The download info lives beside the package as "<package>.json" and describes the package
        // file for resuming.
        return new File(getPackageFile().getPath() + ".json");
    }

    private File getHistoryFile(File file) {
        // Markers are appended to "<package>.history" across runs.
        return new File(file.getPath() + ".history");
    }

    /**
     * @return the history markers of the package file as "count-marker_..." text, or null
     */
    public String getPackageInstallationHistory(File file) {
        final File history = getHistoryFile(file);
        // Without a history file the result is null, not empty text.
        if (!history.isFile()) {
            return null;
        }
        try {
            final InputStream is = getFileSystem().openFileInputStream(history);
            try {
                return PackageInstallationHistory.convert(PackageInstallationHistory.read(getLogger(), false, is));
            } finally {
                is.close();
            }
        } catch (IOException e) {
            // A history that cannot be read is logged and treated as missing.
            getLogger().log(e);
            return null;
        }
    }

    protected void addPackageInstallationHistory(File file, PackageInstallationHistory marker) {
        try {
            // Opened in append mode so markers add up across runs. Errors are only logged, so the
            // history never stops a download or an installation.
            final OutputStream os = getFileSystem().openFileOutputStream(getHistoryFile(file), true);
            try {
                marker.write(os);
            } finally {
                os.close();
            }
        } catch (IOException e) {
            getLogger().log(e);
        }
    }

    private DownloadPackageInfo readInfoFile() {
        final File infoFile = getDownloadPackageInfoFile();
        if (infoFile.isFile()) {
            try {
                // Any read or JSON problem gives null. An interrupt is put back on the thread.
                return JSonStorage.restoreFromString(getFileSystem().readFileToString(infoFile), DownloadPackageInfo.TYPEREF);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                getLogger().log(e);
            }
        }
        return null;
    }

    /**
     * @return what is known of a partly downloaded package that pkg may resume, or null
     */
    public DownloadPackageInfo readDownloadPackageInfo(Pkg pkg) {
        final DownloadPackageInfo info = readInfoFile();
        // Resumable only if the recorded file still exists and it was fetched with the same
        // deduplication mode and jar diff setting that pkg asks for.
        if (info != null && info.getPath() != null && new File(info.getPath()).isFile() && info.getDeduplicationMode() == pkg.getDeduplicationMode() && info.isJarDiff() == pkg.isJarDiffEnabled()) {
            return info;
        }
        return null;
    }

    /**
     * Downloads the package of the answer (resuming a partial download of the same package).
     */
    public File downloadPackage(PackageResponseInterface pkg) throws InterruptedException, TransportException, ExtIOException, PackageCreateException, ServerLockedException, LastChanceException, IOException, URISyntaxException, ProxySelectorException, InstallException {
        // Stored so that download and runPackageInstallation work on this answer.
        packageResponse = pkg;
        progress.reset();
        progress.setStepVolume(1);
        final File file = getPackageFile();
        DownloadPackageInfo info = readInfoFile();
        // An existing file is discarded when no info is recorded or the info names another size,
        // destination revision or hash (compared without case). Otherwise it stays and the
        // download resumes.
        if (file.exists() && (info == null || info.getSize() != pkg.getSize() || info.getDest() != pkg.getDestRevision() || !pkg.getHash().equalsIgnoreCase(info.getHash()))) {
            trackDiscardedPackage(pkg, file.length(), DiscardReason.OUTDATED);
            getFileSystem().deleteFileIfExists(file);
        }
        // Only the missing bytes must fit: for a 50 MB package with 20 MB already on disk, 30 MB
        // of free space is required.
        checkDiskSpace(pkg, pkg.getSize() - file.length());
        // The info is rewritten before each download, so an interrupted run leaves the record that
        // the next run checks before resuming.
        info = new DownloadPackageInfo();
        info.setSrc(getCurrentRevision().getId());
        info.setDest(pkg.getDestRevision());
        info.setHash(pkg.getHash());
        info.setSize(pkg.getSize());
        info.setPath(file.getAbsolutePath());
        // Stored as a JSON response so the info file can be serialized whatever kind of answer pkg
        // is.
        info.setPkg(pkg instanceof PackageJsonResponse ? (PackageJsonResponse) pkg : new PackageJsonResponse(pkg));
        info.setDeduplicationMode(getSupportedDeduplicationMode(getUpdateOptions().getDeduplicationMode()));
        info.setJarDiff(getUpdateOptions().isJarDiffEnabled());
        getFileSystem().secureWrite(getDownloadPackageInfoFile(), JSonStorage.serializeToJson(info).getBytes(UTF8), true);
        if (pkg.getUrls() == null || pkg.getUrls().isEmpty()) {
            // Thrown only after the info file has been written.
            throw new TransportException("The package answer names no download");
        }
        // Starts with the mirror of highest priority; download tries the others after it.
        return download(sortedMirrors(pkg).get(0));
    }

    private List<DownloadMirror> sortedMirrors(PackageResponseInterface pkg) {
        final ArrayList<DownloadMirror> ret = new ArrayList<DownloadMirror>(pkg.getUrls());
        Collections.sort(ret, new Comparator<DownloadMirror>() {
            @Override
            public int compare(DownloadMirror a, DownloadMirror b) {
                // Highest priority first. Collections.sort is stable, so mirrors of equal priority
                // keep the order the answer gave.
                return Integer.compare(b.getPriority(), a.getPriority());
            }
        });
        return ret;
    }

    private void checkDiskSpace(PackageResponseInterface pkg, long download) throws ExtIOException, InstallException {
        final File tmp = getPathBuilder().getTmpFolder(this);
        // The temp folder must hold the rest of the download.
        if (getFileSystem().getUsableSpace(tmp) < download) {
            throw new DiskSpaceException(this, tmp, download);
        }
        final Map<String, DiskSpaceChanges> changes = pkg.getDiskSpaceChanges();
        if (changes != null) {
            final Map<File, DiskSpaceChanges> missing = new LinkedHashMap<File, DiskSpaceChanges>();
            for (Map.Entry<String, DiskSpaceChanges> e : changes.entrySet()) {
                // Each key is a relative path. Paths that lack the space they need are grouped by
                // file system root, so two short paths on one drive give one entry, the later
                // one's needs winning.
                final File file = convertRelPath(e.getKey());
                if (getFileSystem().getUsableSpace(file) < e.getValue().getRequired()) {
                    missing.put(getFileSystem().guessRoot(file), e.getValue());
                }
            }
            if (!missing.isEmpty()) {
                throw new DiskSpaceException(this, missing);
            }
        }
    }

    /**
     * Downloads the package of the current answer to getPackageFile(), from mirrorToUseFirst and
     * then the answer's other mirrors by priority, until the file has the announced size and
     * SHA-256.
     */
    protected File download(DownloadMirror mirrorToUseFirst) throws TransportException, InterruptedException, IOException, URISyntaxException, InstallException, ProxySelectorException {
        // Requires packageResponse, set by downloadPackage.
        final PackageResponseInterface pkg = packageResponse;
        final File file = getPackageFile();
        final List<DownloadMirror> mirrors = sortedMirrors(pkg);
        // remove then add at index 0 puts the given mirror first; remove relies on equals to find
        // its copy in the sorted list.
        mirrors.remove(mirrorToUseFirst);
        mirrors.add(0, mirrorToUseFirst);
        TransportException error = null;
        for (DownloadMirror mirror : mirrors) {
            final String server = getUpdateServer();
            final URI uri = new URI(mirror.getUrl());
            // The mirror URL is resolved against the active server: a relative mirror path becomes
            // a path on that server, and an absolute URL stays as it is.
            final URL url = (server != null ? new URI(server).resolve(uri) : uri).toURL();
            final TrafficLog traffic = new TrafficLog();
            traffic.setUrl(url.toString());
            final long start = System.currentTimeMillis();
            // Recorded so the traffic log counts only this attempt's bytes, since the file may
            // already hold a partial download.
            final long before = file.length();
            final String hash;
            // A download marker is written before every attempt, so the history shows one per
            // mirror tried.
            addPackageInstallationHistory(file, PackageInstallationHistory.PACKAGE_DOWNLOAD);
            try {
                getFileSystem().mkdirs(file.getParentFile());
                hash = httpClient.download(this, url, file, new PackageDownloadProgress(pkg.getSize()), null);
            } catch (TransportException e) {
                traffic(traffic, start, file.length() - before, TrafficLog.STATUS.FAILED, e);
                addPackageInstallationHistory(file, PackageInstallationHistory.PACKAGE_EXCEPTION);
                error = e;
                continue;
            } catch (ProxySelectorException e) {
                traffic(traffic, start, file.length() - before, TrafficLog.STATUS.FAILED, e);
                addPackageInstallationHistory(file, PackageInstallationHistory.PACKAGE_EXCEPTION);
                throw e;
            } catch (InterruptedException e) {
                traffic(traffic, start, file.length() - before, TrafficLog.STATUS.ABORTED, e);
                addPackageInstallationHistory(file, PackageInstallationHistory.PACKAGE_INTERRUPTED);
                throw e;
            }
            traffic(traffic, start, file.length() - before, TrafficLog.STATUS.SUCCESS, null);
            // The file is accepted only if both its length and its hash match the answer.
            if (file.length() == pkg.getSize() && hash.equalsIgnoreCase(pkg.getHash())) {
                addPackageInstallationHistory(file, PackageInstallationHistory.PACKAGE_FINISH);
                return file;
            }
            // A size mismatch is reported as MISSMATCH; otherwise the reason is HASH. The file is
            // deleted so the next mirror starts from zero.
            trackDiscardedPackage(pkg, file.length(), file.length() != pkg.getSize() ? DiscardReason.MISSMATCH : DiscardReason.HASH);
            getFileSystem().deleteFileIfExists(file);
            error = new TransportException("Download from " + url + " does not match the package: " + file.length() + " bytes, SHA-256 " + hash);
        }
        throw error;
    }

    private void traffic(TrafficLog traffic, long start, long bytes, TrafficLog.STATUS status, Throwable e) {
        // Fills in the traffic record with duration, bytes, status and the error's class name
        // before passing it to the tracking hook.
        traffic.setDuration(System.currentTimeMillis() - start);
        traffic.setBytes(bytes);
        traffic.setStatus(status);
        traffic.setError(e != null ? e.getClass().getName() : null);
        trackDownloadTraffic(traffic, status, e);
    }

    private class PackageDownloadProgress implements ProgressCallback {
        private final long size;

        private PackageDownloadProgress(long size) {
            this.size = size;
        }

        @Override
        public void onConnect(HTTPConnection conn) {
        }

        @Override
        public void setLoadedBytes(long loaded) {
            updateLoadedBytes(loaded);
        }

        @Override
        public void updateTotalBytes(long total) {
        }

        @Override
        public void updateLoadedBytes(long loaded) {
            // Skipped when the announced size is not positive.
            if (size > 0) {
                progress.setStepValue(loaded, size);
            }
        }

        @Override
        public void onConnected(HTTPConnection conn) {
        }

        @Override
        public void onException(HTTPConnection conn, Throwable e) {
        }

        @Override
        public void onDisconnected(HTTPConnection httpConnection) {
        }
    }

    // ---------------------------------------------------------------- install

    /**
     * Opens the package container. raw: a plain container; else the envelope: the client's key hash
     * (AWFCUtils string), a short length and the RSA-wrapped (private key) AES key and IV, then the
     * container in AES/CBC.
     */
    public AWFCInputStream openAWFCInputStream(File file, PackageResponseInterface pkg, boolean rawUncryptedAWFC) throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, InterruptedException {
        // The stream is closed on any failure below. On success the returned container stream owns
        // it.
        final InputStream in = new BufferedInputStream(getFileSystem().openFileInputStream(file));
        if (rawUncryptedAWFC) {
            return new AWFCInputStream(in);
        }
        try {
            final AWFCUtils utils = new AWFCUtils(in);
            String keyHash;
            try {
                keyHash = utils.readString();
            } catch (IOException e) {
                // An unreadable key hash becomes null and so fails the comparison below.
                keyHash = null;
            }
            // Refused when the client has no key or the container was made for another key, before
            // any decryption.
            if (publicKey == null || !getKeyHash().equals(keyHash)) {
                throw new IOException("Wrong pubkey: " + file + " is not encrypted for this client's key");
            }
            final byte[] wrapped = new byte[utils.readShort()];
            // The wrapped key is read from the same buffered stream as the key hash, so reading
            // continues right after the length.
            new DataInputStream(in).readFully(wrapped);
            final Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            // Decrypts with the public key, so the wrapped key must have been encrypted with the
            // matching private key.
            rsa.init(Cipher.DECRYPT_MODE, publicKey);
            final byte[] keyAndIv;
            try {
                keyAndIv = rsa.doFinal(wrapped);
            } catch (GeneralSecurityException e) {
                throw new IOException("Wrong pubkey: " + file, e);
            }
            final Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The unwrapped block holds the 16-byte AES key followed by the 16-byte IV, so it must
            // be at least 32 bytes long.
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyAndIv, 0, 16, "AES"), new IvParameterSpec(keyAndIv, 16, 16));
            return new AWFCInputStream(new CipherInputStream(in, aes));
        } catch (Exception e) {
            in.close();
            // The rethrow keeps the declared checked types thanks to precise rethrow.
            throw e;
        }
    }

    public void runPackageInstallation(File file) throws InterruptedException, InstallException {
        final PackageResponseInterface pkg = packageResponse;
        // Without a current answer the file is read as a plain container; an encrypted answer
        // selects the envelope.
        runPackageInstallation(file, pkg == null || !pkg.isEncrypted());
    }

    /**
     * Installs the package file. Every change is written to the revert list first; on any failure
     * the changes are reverted, newest first. A revert list left by an aborted run is reverted
     * before.
     *
     * @param awfFormat
     *            the file is a plain container (not encrypted)
     */
    public void runPackageInstallation(File file, boolean awfFormat) throws InterruptedException, InstallException {
        final File backupFile = getPathBuilder().getBackupFile(this);
        progress.reset();
        progress.setStepVolume(1);
        // A backup list left by an aborted run is reverted first. If that revert fails, the new
        // installation does not start.
        if (backupFile.isFile()) {
            getLogger().info("Revert the aborted installation of " + backupFile);
            revert(backupFile);
        }
        // The start marker goes to the history of the package file, not of the installation
        // target.
        addPackageInstallationHistory(file, PackageInstallationHistory.INSTALLATION_START);
        BackupFileWriterImpl backup = null;
        try {
            // The working directory must exist before entries are placed relative to it.
            getFileSystem().mkdirs(getWorkingDirectory());
            final ServerOptionsManager serverOptions = new ServerOptionsManager(this);
            final LinkedHashMap<String, ClientOptions> clientOptions = new LinkedHashMap<String, ClientOptions>();
            // Phase one records every file change of the package.
            backup = new BackupFileWriterImpl(this, backupFile);
            final AWFCInputStream in = openAWFCInputStream(file, packageResponse, awfFormat);
            try {
                installEntries(backup, in, file, serverOptions, clientOptions);
            } finally {
                in.close();
            }
            // Closed so the complete list is on disk before the extension manager gets its path;
            // it is reopened in append mode (true) so later actions join the same list.
            backup.close();
            getExtensionManager().runInstallation(serverOptions, backupFile);
            backup = new BackupFileWriterImpl(this, backupFile, true);
            // Client options run after all files, server options and extensions, in the order they
            // appeared in the package.
            for (Map.Entry<String, ClientOptions> e : clientOptions.entrySet()) {
                installClientOptions(backup, e.getKey(), e.getValue());
            }
            // The server options file is backed up before save() overwrites it in place.
            backupServerOptions(backup);
            serverOptions.save();
            backup.close();
            // The revision file is written last, so a revision only appears once everything else
            // has succeeded.
            internalWriteRevision();
        } catch (Throwable e) {
            closeQuietly(backup);
            try {
                revert(backupFile);
            } catch (InstallException revertError) {
                e.addSuppressed(revertError);
            }
            addPackageInstallationHistory(file, e instanceof InterruptedException ? PackageInstallationHistory.INSTALLATION_INTERRUPTED : PackageInstallationHistory.INSTALLATION_EXCEPTION);
            if (e instanceof InterruptedException) {
                // An interrupt is rethrown as it is; everything else is wrapped as an install
                // error.
                throw (InterruptedException) e;
            }
            throw InstallException.wrap(this, e);
        }
        try {
            // From here on the installation has succeeded, and failures are only logged.
            getExtensionManager().setRequestsDone();
        } catch (ExtIOException e) {
            getLogger().log(e);
        }
        cleanup(backupFile);
        try {
            // the download info goes with the package it describes
            if (file.equals(getPackageFile())) {
                // A package file given from elsewhere is kept; the download info is deleted in
                // every case.
                getFileSystem().deleteFileIfExists(file);
            }
            getFileSystem().deleteFileIfExists(getDownloadPackageInfoFile());
        } catch (ExtIOException e) {
            getLogger().log(e);
        }
        addPackageInstallationHistory(file, PackageInstallationHistory.INSTALLATION_FINISH);
        progress.fillStep();
    }

    /**
     * Puts the server options file, which is saved in place, under the revert list like the
     * installed files.
     */
    private void backupServerOptions(AbstractBackupFileWriter backuplist) throws IOException, InterruptedException, InstallException {
        final File options = getPathBuilder().getServerOptionsFilePath(this);
        // Relative to the working directory, using the system's separator.
        final String relPath = getWorkingDirectory().toPath().relativize(options.toPath()).toString();
        if (options.exists()) {
            final AbsoluteFile copy = freeFile(relPath, ".updBackup");
            // The action is written before the copy, so a revert also knows about a copy that was
            // only partly made.
            write(backuplist, new ReplaceExistingFileInstallAction(copy.getRelative(), relPath));
            // Copied, not moved, because the options are saved in place. freeFile picked an unused
            // name, so overwrite can stay false.
            getFileSystem().copyFile(options, copy, false, null);
        } else {
            write(backuplist, new NewFileInstallAction(relPath));
        }
    }

    private void installEntries(AbstractBackupFileWriter backup, AWFCInputStream in, File file, ServerOptionsManager serverOptions, Map<String, ClientOptions> clientOptions) throws IOException, InterruptedException, FailedActionException, InstallException {
        // signature texts, by entry name, for the entry that follows them
        final HashMap<String, String> signatures = new HashMap<String, String>();
        final String updateSignature = Constants.FILE_EXT_UPDATESIGNATURE;
        final String jarSignature = Constants.FILE_EXT_JARSIGNATURE;
        // The sum of entry sizes so far. The total is max(done, file length) because unpacked
        // sizes can exceed the file: 120 bytes done in a 100-byte file shows as 120 of 120.
        long done = 0;
        AWFCEntry entry;
        while ((entry = in.getNextEntry()) != null) {
            // Checked once per entry. Thread.interrupted() clears the flag, and the thrown
            // exception carries the interrupt.
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            done += entry.getSize();
            progress.setStepValue(done, Math.max(done, file.length()));
            final String path = entry.getPath();
            if (entry.isDirectory()) {
                // A folder's signature is stored under the folder path plus the extension. remove
                // takes it out so each signature is used only once.
                installFolder(backup, path, signatures.remove(path + updateSignature), true);
            } else if (path.endsWith(updateSignature) || path.endsWith(jarSignature)) {
                // Signatures are kept until their entry arrives, so they must come before it in
                // the stream.
                signatures.put(path, new String(in.readAllBytes(), UTF8));
            } else if (path.endsWith(Constants.FILE_EXT_REMOVEDFILE)) {
                // A removed server options entry is removed from the options manager, not from the
                // disk.
                final String target = cut(path, Constants.FILE_EXT_REMOVEDFILE);
                if (target.endsWith(Constants.SERVER_OPTIONS)) {
                    serverOptions.removeServerOption(cut(target, Constants.SERVER_OPTIONS));
                } else {
                    removeFile(backup, in, target);
                }
            } else if (path.endsWith(Constants.FILE_EXT_UPDJARDIFF)) {
                final String target = cut(path, Constants.FILE_EXT_UPDJARDIFF);
                // A jar diff comes with a jar signature only, which is checked on the merged jar.
                installJarDiff(backup, in, target, signatures.remove(target + jarSignature));
            } else if (path.endsWith(Constants.FILE_EXT_DEDUPLICATIONSIGNATURE)) {
                final String target = cut(path, Constants.FILE_EXT_DEDUPLICATIONSIGNATURE);
                // The content comes from an existing local file named in the entry and is checked
                // against the target's update signature like a normal file.
                final DeduplicationSignature dedup = DeduplicationSignature.read(in);
                final InputStream source = getFileSystem().openFileInputStream(convertRelPath(dedup.getRel()));
                try {
                    installFile(backup, source, target, signatures.remove(target + updateSignature));
                } finally {
                    source.close();
                }
            } else if (path.endsWith(Constants.SERVER_OPTIONS)) {
                // Options text is only used after its signature has been checked.
                serverOptions.addServerOption(cut(path, Constants.SERVER_OPTIONS), readVerified(in, path, signatures.remove(path + updateSignature)));
            } else if (path.endsWith(Constants.CLIENT_OPTIONS)) {
                clientOptions.put(cut(path, Constants.CLIENT_OPTIONS), JSonStorage.restoreFromString(readVerified(in, path, signatures.remove(path + updateSignature)), ClientOptions.TYPE));
            } else if (path.endsWith(Constants.FILE_EXT_JAR)) {
                // A jar may carry an update signature, a jar signature or both; install checks
                // each one that is present.
                installJar(backup, in, path, signatures.remove(path + updateSignature), signatures.remove(path + jarSignature));
            } else {
                // All other entries are plain files that need an update signature.
                installFile(backup, in, path, signatures.remove(path + updateSignature));
            }
        }
    }

    private static String cut(String path, String suffix) {
        // Assumes path ends with suffix; every caller checks that with endsWith first.
        return path.substring(0, path.length() - suffix.length());
    }

    /**
     * Runs the commands (Exec) of the client options of relPath in order, once all files and server
     * options of the package are in place. A failing command stops the installation, which is then
     * reverted, unless the options' failed action is IGNORE.
     */
    protected void installClientOptions(AbstractBackupFileWriter backup, String relPath, ClientOptions options) throws InstallException, InterruptedException {
        getLogger().info("Client options of " + relPath + ": " + JSonStorage.serializeToJson(options));
        if (options.getExecutes() == null) {
            return;
        }
        // Commands run relative to the location the client options belong to.
        final ExecuteRunner runner = new ExecuteRunner(this, convertRelPath(relPath));
        for (Exec exec : options.getExecutes()) {
            try {
                runner.run(exec);
            } catch (InstallException e) {
                // With IGNORE the failure is logged and the next command runs.
                if (options.getFailedAction() != FailedAction.IGNORE) {
                    throw e;
                }
                getLogger().log(e);
            }
        }
    }

    public void onPreServerOptionInstall(String relPath, CompiledServerOptions options) {
    }

    public void onPostServerOptionInstall(String relPath, CompiledServerOptions options) {
    }

    protected ArrayList<InstallerAction> installFile(AbstractBackupFileWriter backuplist, InputStream input, String relPath, String signature) throws FailedActionException, InterruptedException {
        return install(backuplist, input, relPath, signature, null);
    }

    protected void installJar(AbstractBackupFileWriter backuplist, InputStream input, String relPath, String signature, String jarSignature) throws FailedActionException, InterruptedException {
        install(backuplist, input, relPath, signature, jarSignature);
    }

    /**
     * Receives the entry into a temporary file, verifies every given signature (at least one is
     * required) and moves it into place.
     */
    private ArrayList<InstallerAction> install(AbstractBackupFileWriter backuplist, InputStream input, String relPath, String signature, String jarSignature) throws FailedActionException, InterruptedException {
        // There is a single receive file per namespace, so entries are handled one at a time.
        final File tmp = getReceiveFile();
        try {
            // The entry is received before any check because the stream must be read to its end to
            // reach the next entry.
            receive(input, tmp);
            if (signature == null && jarSignature == null) {
                throw new FailedActionException(this, "No signature for " + relPath);
            }
            if (signature != null) {
                verifyUpdateSignature(tmp, relPath, signature);
            }
            if (jarSignature != null) {
                verifyJarSignature(tmp, relPath, jarSignature);
            }
            return place(backuplist, tmp, relPath);
        } catch (IOException e) {
            throw FailedActionException.wrap(this, e);
        } catch (InstallException e) {
            throw FailedActionException.wrap(this, e);
        } finally {
            // Deleted in every case. After a successful place the file has already moved away and
            // this delete has no effect.
            tmp.delete();
        }
    }

    /**
     * Where an entry waits for its signature check.
     */
    private File getReceiveFile() {
        return new File(getPathBuilder().getTmpFolder(this), getSetup().getNamespace() + ".updNew");
    }

    private void receive(InputStream input, File dest) throws IOException, InterruptedException {
        getFileSystem().mkdirs(dest.getParentFile());
        final FileOutputStream os = getFileSystem().openFileOutputStream(dest, false);
        try {
            // transferTo reads until the end of the current entry.
            input.transferTo(os);
        } finally {
            os.close();
        }
    }

    private String readVerified(InputStream input, String relPath, String signature) throws IOException, InterruptedException, FailedActionException {
        final File tmp = getReceiveFile();
        try {
            receive(input, tmp);
            verifyUpdateSignature(tmp, relPath, signature);
            // The text is read from the checked temp file, never straight from the stream.
            return new String(Files.readAllBytes(tmp.toPath()), UTF8);
        } finally {
            tmp.delete();
        }
    }

    private ArrayList<InstallerAction> place(AbstractBackupFileWriter backuplist, File src, String relPath) throws IOException, InterruptedException, InstallException, FailedActionException {
        final AbsoluteFile dest = convertRelPath(relPath);
        final InstallerAction action;
        if (dest.exists()) {
            // An existing file is moved aside under a free backup name. The action is written
            // before the move, so a crash right after the move can still be reverted.
            final AbsoluteFile backup = freeFile(relPath, ".updBackup");
            action = new ReplaceExistingFileInstallAction(backup.getRelative(), relPath);
            write(backuplist, action);
            getFileSystem().moveFile(dest, backup, false);
        } else {
            // A new file gets its missing parent folders first, each one recorded as well.
            installParent(backuplist, relPath);
            action = new NewFileInstallAction(relPath);
            write(backuplist, action);
        }
        // No overwrite is needed: dest has either been moved aside or never existed.
        getFileSystem().moveFile(src, dest, false);
        final ArrayList<InstallerAction> ret = new ArrayList<InstallerAction>();
        ret.add(action);
        return ret;
    }

    private void write(AbstractBackupFileWriter backuplist, InstallerAction action) throws IOException {
        // Actions get the client's logger before being stored, as readActions does for actions
        // read back.
        action.setLogger(getLogger());
        backuplist.write(action);
    }

    /**
     * @return relPath + ".n" + suffix for the first n that does not exist
     */
    private AbsoluteFile freeFile(String relPath, String suffix) throws InstallException {
        AbsoluteFile ret;
        int i = 0;
        do {
            // Counts up from 0: with "lib/a.jar.0.updBackup" present, "lib/a.jar.1.updBackup" is
            // returned.
            ret = convertRelPath(relPath + "." + i++ + suffix);
        } while (ret.exists());
        return ret;
    }

    private void installParent(AbstractBackupFileWriter backuplist, String relPath) throws InstallException, FailedActionException {
        // Only '/' separates folders here. index > 0 means top-level names have no parent to
        // create. Together with installFolder this recursion creates a missing chain from the top
        // down.
        final int index = relPath.lastIndexOf('/');
        if (index > 0 && !convertRelPath(relPath.substring(0, index)).isDirectory()) {
            installFolder(backuplist, relPath.substring(0, index), null, false);
        }
    }

    private void verifyUpdateSignature(File file, String relPath, final String signature) throws FailedActionException, InterruptedException {
        if (signature == null) {
            throw new FailedActionException(this, "No signature for " + relPath);
        }
        try {
            // The file, destination revision and path go to UpdateSignature, and the signature
            // text is taken from the package entry through readSignatureString.
            new UpdateSignature(file, requireDestRevision(), relPath) {
                @Override
                public String readSignatureString() {
                    return signature.trim();
                }
            }.verify(requirePublicKey());
        } catch (SignatureViolationException e) {
            throw new FailedActionException(this, e);
        }
    }

    private void verifyJarSignature(File file, String relPath, final String signature) throws FailedActionException {
        if (signature == null) {
            throw new FailedActionException(this, "No jar signature for " + relPath);
        }
        try {
            // Same as the update signature check, but with the jar signature format.
            new JarSignature(file, requireDestRevision(), relPath) {
                @Override
                public String readSignatureString() {
                    return signature.trim();
                }
            }.verify(requirePublicKey());
        } catch (SignatureViolationException e) {
            throw new FailedActionException(this, e);
        }
    }

    private int requireDestRevision() throws FailedActionException {
        final Revision ret = getDestRevision();
        if (ret == null) {
            throw new FailedActionException(this, "The destination revision of the package is unknown");
        }
        return ret.getId();
    }

    private PublicKey requirePublicKey() throws FailedActionException {
        if (publicKey == null) {
            throw new FailedActionException(this, "No public signature key in the setup");
        }
        return publicKey;
    }

    /**
     * @param validateSignature
     *            false for the parent folders that the client creates on its own
     */
    protected void installFolder(AbstractBackupFileWriter backuplist, String relPath, String signature, boolean validateSignature) throws FailedActionException {
        try {
            final AbsoluteFile dir = convertRelPath(relPath);
            if (validateSignature) {
                // Folders are also checked against their signed path, even when they already
                // exist.
                verifyUpdateSignature(dir, relPath, signature);
            }
            if (dir.isDirectory()) {
                return;
            }
            // A file where the folder should go is not removed; the installation fails and
            // reverts.
            if (dir.exists()) {
                throw new FailedActionException(this, "A file is in the way of the folder " + dir);
            }
            installParent(backuplist, relPath);
            // Recorded before it is created, so a revert removes a folder that was only partly
            // made.
            write(backuplist, new NewFileInstallAction(relPath));
            getFileSystem().mkdirs(dir);
        } catch (IOException e) {
            throw failed(e);
        } catch (InstallException e) {
            throw failed(e);
        } catch (InterruptedException e) {
            throw failed(e);
        }
    }

    /**
     * Moves relPath (a file, or a folder with its content) aside; it comes back on revert and is
     * deleted after a successful installation.
     */
    protected void removeFile(AbstractBackupFileWriter backuplist, InputStream input, String relPath) throws FailedActionException {
        try {
            final AbsoluteFile file = convertRelPath(relPath);
            // Nothing to remove and nothing recorded.
            if (!file.exists()) {
                return;
            }
            // Empty paths and protected folders stay, with only a log line.
            if (!isAllowedToDelete(relPath, file)) {
                getLogger().info("Skip removal of " + file);
                return;
            }
            // Moved aside under a free name with the removal suffix, and the action is recorded
            // before the move.
            final AbsoluteFile removed = freeFile(relPath, DeleteFileOrFolderV2.UPD_REMOVED);
            write(backuplist, new DeleteFileOrFolderV2(removed.getRelative(), relPath));
            getFileSystem().moveFile(file, removed, false);
        } catch (IOException e) {
            throw failed(e);
        } catch (InstallException e) {
            throw failed(e);
        } catch (InterruptedException e) {
            throw failed(e);
        }
    }

    private FailedActionException failed(Throwable e) {
        if (e instanceof InterruptedException) {
            // Wrapping hides the interrupt, so the flag is set again for later checks.
            Thread.currentThread().interrupt();
        }
        return FailedActionException.wrap(this, e);
    }

    /**
     * Brings the local jar that a jar diff applies to into place; here it already is.
     */
    protected void jarCopy(AbstractBackupFileWriter backuplist, AbsoluteFile local, String relPath) throws FailedActionException {
    }

    /**
     * Told of every entry a jar diff updates.
     */
    protected void installJarDif(String relPath, String entry) {
    }

    protected boolean isJarUpdateEntryLoggingEnabled() {
        return false;
    }

    private void installJarDiff(AbstractBackupFileWriter backuplist, InputStream input, final String relPath, String jarSignature) throws FailedActionException, InterruptedException, IOException, InstallException {
        final AbsoluteFile local = convertRelPath(relPath);
        // The hook runs first so a subclass can put the local jar in place before it is checked.
        jarCopy(backuplist, local, relPath);
        if (!local.isFile()) {
            throw new FailedActionException(this, new JarMergeException(relPath + ": no local jar to apply the diff to"));
        }
        // The diff is received beside the jar, under the jar path plus the diff extension.
        final AbsoluteFile diff = convertRelPath(relPath + Constants.FILE_EXT_UPDJARDIFF);
        final AbsoluteFile backup = freeFile(relPath, ".updBackup");
        // Recorded before the original jar is moved, so a revert can bring it back.
        write(backuplist, new MergeJarFilesAction(backup.getRelative(), relPath));
        receive(input, diff);
        getFileSystem().moveFile(local, backup, false);
        // The merge reads the diff and the moved-aside original and writes the new jar at the
        // original place.
        final JarDeltaMerge merge = new JarDeltaMerge(diff, backup, local, new UpdateNotifyInterface() {
            @Override
            public void onUpdatedJarDiff(String path) {
                installJarDif(relPath, path);
            }
        });
        merge.setLogUpdates(isJarUpdateEntryLoggingEnabled());
        merge.mergeJarDelta(this);
        // The merged jar must match the jar signature. If not, the installation fails and the
        // recorded action restores the original.
        verifyJarSignature(local, relPath, jarSignature);
    }

    private List<InstallerAction> readActions(File list) throws IOException, InterruptedException {
        final ArrayList<InstallerAction> ret = new ArrayList<InstallerAction>();
        // A missing list gives no actions.
        if (list.isFile()) {
            final BackupFileReader reader = new BackupFileReader(this, list);
            try {
                InstallerAction action;
                while ((action = reader.read()) != null) {
                    action.setLogger(getLogger());
                    ret.add(action);
                }
            } finally {
                reader.close();
            }
        }
        return ret;
    }

    /**
     * Reverts the actions of the list, newest first, and deletes the list. Runs to its end even if
     * the thread is interrupted.
     */
    private void revert(final File list) throws InstallException {
        // startAndWait lets the revert finish even if the thread is interrupted meanwhile.
        new NonInterruptibleRunnableException<InstallException>() {
            @Override
            protected void execute() throws InstallException, InterruptedException {
                InstallException error = null;
                try {
                    final List<InstallerAction> actions = readActions(list);
                    // Newest first, so each change is undone against the state it left behind.
                    Collections.reverse(actions);
                    for (InstallerAction action : actions) {
                        try {
                            action.revert(UpdateClient.this);
                        } catch (RevertException e) {
                            // Every action is tried even after a failure; only the first failure
                            // is thrown at the end.
                            getLogger().log(e);
                            if (error == null) {
                                error = new InstallException(UpdateClient.this, e);
                            }
                        }
                    }
                } catch (IOException e) {
                    error = new InstallException(UpdateClient.this, e);
                } finally {
                    try {
                        // The list is deleted even when reverting failed, so the next run does not
                        // revert it again.
                        getFileSystem().deleteFileIfExists(list);
                    } catch (ExtIOException e) {
                        getLogger().log(e);
                    }
                }
                if (error != null) {
                    throw error;
                }
            }
        }.startAndWait();
    }

    /**
     * After a successful installation: deletes what the actions kept for a revert and records the
     * installed files in the FileList. Cleanups that fail are kept in the failed-cleanups list and
     * retried next time.
     */
    private void cleanup(File list) throws InterruptedException {
        final File failedList = getPathBuilder().getFailedCleanupsFile(this);
        FileList fileList = null;
        BackupFileWriterImpl failed = null;
        try {
            fileList = new FileList(this, getPathBuilder().getFilelist(this), getLogger());
            // Earlier failures are read, then the file is deleted and reopened empty in append
            // mode, so it ends up holding only the cleanups that still fail.
            final List<InstallerAction> retry = readActions(failedList);
            getFileSystem().deleteFileIfExists(failedList);
            failed = new BackupFileWriterImpl(this, failedList, true);
            for (InstallerAction action : retry) {
                try {
                    // Retried before this run's cleanup, with the same file list.
                    action.retryFailedcleanup(this, fileList);
                } catch (CleanupException e) {
                    getLogger().log(e);
                    failed.write(action);
                }
            }
            for (InstallerAction action : readActions(list)) {
                try {
                    // Failures are written to the failed list for the next run and never undo the
                    // installation.
                    action.cleanup(this, fileList);
                } catch (CleanupException e) {
                    getLogger().log(e);
                    failed.write(action);
                }
            }
        } catch (IOException e) {
            // a cleanup problem never undoes the installation
            getLogger().log(e);
        } finally {
            closeQuietly(failed);
            try {
                if (fileList != null) {
                    fileList.close();
                }
            } catch (IOException e) {
                getLogger().log(e);
            }
            try {
                // The backup list is deleted whatever happened, so the next run does not revert a
                // completed installation.
                getFileSystem().deleteFileIfExists(list);
            } catch (ExtIOException e) {
                getLogger().log(e);
            }
        }
    }

    private void closeQuietly(AbstractBackupFileWriter writer) {
        if (writer != null) {
            try {
                // Close errors are only logged, so closing never hides the error being handled.
                writer.close();
            } catch (IOException e) {
                getLogger().log(e);
            }
        }
    }
}
