/*
 * Builds the query values an update client sends to the update server, then turns the server's
 * reply into a typed response that callers read back through interface-specific getters. The
 * constructor copies the extension manager's requested installs and uninstalls, and the URL
 * parameter getters read the UpdateClient and its UpdateOptions. parseServerResponse decodes the
 * reply as UTF-8. A brace-wrapped reply is treated as JSON and deserialized into a class chosen by
 * its status; any other reply is split into CRLF lines with the status on the first line. The
 * result is stored in serverResponse and responseStatus, which getInterface, getDestRevision and
 * the typed getters read later. Subclasses can take over parsing through the two hook methods.
 */
package org.jalvirix.updatesys.transport;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jalvirix.exceptions.WTFException;
import org.jalvirix.storage.JSonMapperException;
import org.jalvirix.storage.JSonStorage;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.txtresource.TranslationFactory;
import org.jalvirix.updatesys.client.DownloadPackageInfo;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.client.extensions.ExtensionManagerInterface;
import org.jalvirix.updatesys.transport.exchange.DeduplicationMode;
import org.jalvirix.updatesys.transport.exchange.DiskSpaceChanges;
import org.jalvirix.updatesys.transport.exchange.DownloadUrlList;
import org.jalvirix.updatesys.transport.exchange.ErrorResponse;
import org.jalvirix.updatesys.transport.exchange.LastChanceResponse;
import org.jalvirix.updatesys.transport.exchange.NoChangesResponse;
import org.jalvirix.updatesys.transport.exchange.PackageResponse;
import org.jalvirix.updatesys.transport.exchange.ResponseStatus;
import org.jalvirix.updatesys.transport.exchange.Revision;
import org.jalvirix.updatesys.transport.exchange.SelfUpdateResponse;
import org.jalvirix.updatesys.transport.exchange.Up2DateResponse;
import org.jalvirix.updatesys.transport.exchange.UpdateOptions;
import org.jalvirix.updatesys.transport.exchange.WaitResponse;
import org.jalvirix.updatesys.transport.exchange.batch.JobResponse;
import org.jalvirix.updatesys.transport.exchange.interfaces.ChangeLogResponseInterface;
import org.jalvirix.updatesys.transport.exchange.interfaces.ErrorResponseInterface;
import org.jalvirix.updatesys.transport.exchange.interfaces.ExportRevisionResponseInterface;
import org.jalvirix.updatesys.transport.exchange.interfaces.LastChanceResponseInterface;
import org.jalvirix.updatesys.transport.exchange.interfaces.NoChangesResponseInterface;
import org.jalvirix.updatesys.transport.exchange.interfaces.PackageResponseInterface;
import org.jalvirix.updatesys.transport.exchange.interfaces.RevisionResponseInterface;
import org.jalvirix.updatesys.transport.exchange.interfaces.ServerResponseInterface;
import org.jalvirix.updatesys.transport.exchange.interfaces.Up2DateResponseInterface;
import org.jalvirix.updatesys.transport.exchange.interfaces.WaitResponseInterface;
import org.jalvirix.updatesys.transport.exchange.json.DeserializeableServerJsonResponse;
import org.jalvirix.updatesys.transport.exchange.json.ErrorJsonResponse;
import org.jalvirix.updatesys.transport.exchange.json.LastChanceJsonResponse;
import org.jalvirix.updatesys.transport.exchange.json.LocalPackageJsonResponse;
import org.jalvirix.updatesys.transport.exchange.json.NoChangesJsonResponse;
import org.jalvirix.updatesys.transport.exchange.json.PackageJsonResponse;
import org.jalvirix.updatesys.transport.exchange.json.ServerJsonResponse;
import org.jalvirix.updatesys.transport.exchange.json.Up2DateJsonResponse;
import org.jalvirix.updatesys.transport.exchange.json.WaitJsonResponse;
import org.jalvirix.utils.ExtIOException;
import org.jalvirix.utils.StringUtils;

public class Pkg implements DataExchange<Pkg> {

    /**
     * Used to decode server replies, to re-encode job JSON before parsing and to URL-encode
     * values.
     */
    protected final static Charset UTF8                    = Charset.forName("UTF-8");

    protected final UpdateClient              updateClient;

    protected final ExtensionManagerInterface optionalsManager;

    /**
     * Null until a reply is parsed or the wrapping constructor supplies one; every typed getter
     * reads it through getInterface.
     */
    protected ServerResponseInterface         serverResponse;
    protected ResponseStatus                  responseStatus;
    /**
     * Copies taken at construction, so later requests made in the extension manager are not seen
     * by getEipList or getEirList.
     */
    protected ArrayList<String>               optionalRequestsInstall;
    protected ArrayList<String>               optionalRequestsUninstall;

    protected final UpdateOptions             updateOptions;

    /**
     * The final fields are assigned before initOptionals runs, so an overriding initOptionals can
     * already use them.
     */
    public Pkg(UpdateClient updateClient) throws ExtIOException {
        this.updateClient = updateClient;
        optionalsManager = updateClient.getExtensionManager();
        updateOptions = updateClient.getUpdateOptions();

        initOptionals(updateClient);

    }

    protected ExtensionManagerInterface getExtensionManager() {
        return optionalsManager;
    }

    @Override
    public String modifyFinalUrl(String url) throws InterruptedException {
        return url;
    }

    /**
     * Wraps the manager's sets in new lists, fixing their contents at this moment.
     */
    protected void initOptionals(UpdateClient updateClient) throws ExtIOException {
        this.optionalRequestsInstall = new ArrayList<String>(updateClient.getExtensionManager().getRequestedInstalls());
        this.optionalRequestsUninstall = new ArrayList<String>(updateClient.getExtensionManager().getRequestedUninstalls());
    }

    /**
     * Reads the field once into a local so that the type check and the cast see the same object.
     * Returns null when nothing has been parsed yet or when the stored response does not implement
     * the requested type.
     */
    @SuppressWarnings("unchecked")
    public <T extends ServerResponseInterface> T getInterface(Class<T> intf) {
        ServerResponseInterface serverResponse = this.serverResponse;
        if (serverResponse != null && intf.isAssignableFrom(serverResponse.getClass())) {
            return (T) serverResponse;
        }
        return null;
    }

    /**
     * Wraps a response that is already known instead of parsing one; a null response leaves both
     * the response and the status null.
     */
    public Pkg(UpdateClient updateClient, PackageResponseInterface response) throws ExtIOException {
        this(updateClient);
        serverResponse = response;
        responseStatus = response != null ? response.getStatus() : null;
    }

    @Override
    public String buildCustomURL() throws InterruptedException {
        return null;
    }

    protected UpdateOptions getUpdateOptions() {
        return updateOptions;
    }

    /**
     * Passes the requested mode, or null when there are no options, to the client, which picks the
     * mode that is actually used.
     */
    public DeduplicationMode getDeduplicationMode() {
        final UpdateOptions updateOptions = getUpdateOptions();
        final DeduplicationMode mode = updateOptions != null ? updateOptions.getDeduplicationMode() : null;
        return getUpdateClient().getSupportedDeduplicationMode(mode);
    }

    /**
     * Jar diff counts as enabled when no options exist.
     */
    public boolean isJarDiffEnabled() {
        final UpdateOptions updateOptions = getUpdateOptions();
        return updateOptions == null || updateOptions.isJarDiffEnabled();
    }

    protected DownloadPackageInfo getDownloadPackageInfo() {
        return getUpdateClient().readDownloadPackageInfo(this);
    }

    /**
     * Describes a partly finished download so the server can resume it, for example
     * "dst=7&hash=ab12&length=4096&size=10000&pkg=true&history=...". length is the current size of
     * the local file, while size is the expected total. Values are concatenated without URL
     * encoding. Returns null when no download info is stored.
     */
    public String getResumeUrlParameter() {
        final DownloadPackageInfo info = getDownloadPackageInfo();
        if (info != null) {
            final String history = getUpdateClient().getPackageInstallationHistory(getUpdateClient().getPackageFile());
            return "dst=" + info.getDest() + "&hash=" + info.getHash() + "&length=" + new File(info.getPath()).length() + "&size=" + info.getSize() + "&pkg=" + (info.getPkg() != null) + "&history=" + history;
        }
        return null;
    }

    /**
     * Throws NullPointerException if the client's supported mode is null.
     */
    public String getDedupUrlParameter() {
        return getDeduplicationMode().name();
    }

    /**
     * Returns null unless the stored response carries revision data. Otherwise it builds a
     * Revision with a custom newer-than check, then overlays a localized name and the changelog
     * when the response offers them.
     */
    public Revision getDestRevision() {
        final RevisionResponseInterface revisionResponse = getInterface(RevisionResponseInterface.class);
        if (revisionResponse != null) {
            final LocalPackageJsonResponse localPackage = getLocalPackageResponse();
            Revision ret = new Revision(revisionResponse.getDestRevision(), revisionResponse.getRevisionName()) {
                // Evaluated once, when the Revision is created, from the copied extension request
                // lists.
                final private boolean extensionsPackage = Pkg.this.getEipList().size() > 0 || Pkg.this.getEirList().size() > 0;
                final private String  revisionTag       = localPackage != null ? localPackage.getTag() : null;

                @Override
                public boolean _isNewerThan(Revision revision) {
                    String revisionTag = getTag();
                    if (StringUtils.isNotEmpty(revisionTag) && !StringUtils.equals(revisionTag, revision.getTag())) {
                        return true;
                    }
                    if (super._isNewerThan(revision)) {
                        return true;
                    }
                    if (getId() == revision.getId() && extensionsPackage) {
                        return true;
                    }
                    return false;
                }

                @Override
                public String getTag() {
                    return revisionTag;
                }
            };
            // Name lookup falls back step by step: the full lowercased language, then its part
            // before the first underscore, then "en". For example "de_AT" tries "de_at", then
            // "de", then "en".
            final ExportRevisionResponseInterface exportRevisionResponseInterface = getInterface(ExportRevisionResponseInterface.class);
            if (exportRevisionResponseInterface != null) {
                final Map<String, String> revisionNames = exportRevisionResponseInterface.getRevisionNames();
                if (revisionNames != null) {
                    final String lng = StringUtils.toLowerCaseOrNull(getLngUrlParameter());
                    String localizedRevisionName = lng != null ? revisionNames.get(lng) : null;
                    if (StringUtils.isEmpty(localizedRevisionName) && lng != null && lng.contains("_")) {
                        // fallback
                        localizedRevisionName = revisionNames.get(lng.replaceFirst("(_.+)", ""));
                    }
                    if (StringUtils.isEmpty(localizedRevisionName)) {
                        localizedRevisionName = revisionNames.get("en");
                    }
                    // If no localized name is found, the name from the revision response stays.
                    if (StringUtils.isNotEmpty(localizedRevisionName)) {
                        ret.setName(localizedRevisionName);
                    }
                }
            }

            final ChangeLogResponseInterface changeLogResponse = getInterface(ChangeLogResponseInterface.class);
            if (changeLogResponse != null) {
                ret.setChangelog(changeLogResponse.getChangeLogText());
            }

            return ret;
        }
        return null;
    }

    /**
     * Always returns 1.
     */
    public int getAwfcxzUrlParameter() {
        return 1;

    }

    /**
     * Null becomes an empty string, and spaces are encoded as '+'. UTF-8 is a charset every Java
     * platform must support, so the catch only wraps an exception that is not expected.
     */
    @Deprecated
    protected String encode(String value) {
        if (value == null) return "";
        try {
            return URLEncoder.encode(value, UTF8.name());
        } catch (UnsupportedEncodingException e) {

            throw new WTFException(e);
        }
    }

    public ErrorResponseInterface getErrorResponse() {

        return getInterface(ErrorResponseInterface.class);

    }

    public Up2DateResponseInterface getUp2DateResponse() {
        return getInterface(Up2DateResponseInterface.class);
    }

    /**
     * Comma-joins getEidList; gives an empty string when the list is empty.
     */
    public String getEidUrlParameter() throws ExtIOException {
        final StringBuilder sb = new StringBuilder();
        for (final String s : this.getEidList()) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(s);
        }
        return sb.toString();
    }

    /**
     * Unlike the eip and eir lists, this list reads the manager live. It contains installed ids
     * followed by requested installs, with requested uninstalls dropped from both. An id that is
     * both installed and requested for install appears twice. A null manager gives an empty list.
     */
    public List<String> getEidList() throws ExtIOException {
        final ArrayList<String> ret = new ArrayList<String>();

        final ExtensionManagerInterface extensionManager = getExtensionManager();
        if (extensionManager != null) {
            // skip all extensions that are marked for uninstall
            final Set<String> requestedUninstalls = extensionManager.getRequestedUninstalls();
            for (final String s : extensionManager.getInstalled()) {
                if (requestedUninstalls.contains(s)) {
                    continue;

                }
                ret.add(s);
            }

            for (final String s : extensionManager.getRequestedInstalls()) {
                if (requestedUninstalls.contains(s)) {
                    continue;

                }
                ret.add(s);
            }
        }
        return ret;
    }

    /**
     * Comma-joins the uninstall requests copied at construction.
     */
    public String getEirUrlParameter() {

        final StringBuilder sb = new StringBuilder();
        for (final String s : this.getEirList()) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(s);
        }
        return sb.toString();
    }

    /**
     * Returns a fresh list on each call, so callers cannot change the stored copy; null becomes an
     * empty list.
     */
    public List<String> getEirList() {
        final List<String> eir = this.optionalRequestsUninstall;
        if (eir == null) {

        return new ArrayList<String>(0);
    }
        return new ArrayList<String>(eir);
    }

    public String getEipUrlParameter() {

        final StringBuilder sb = new StringBuilder();
        for (final String s : this.getEipList()) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(s);
        }
        return sb.toString();
    }

    /**
     * Same copying rules as getEirList, applied to the install requests.
     */
    public List<String> getEipList() {
        final List<String> eip = this.optionalRequestsInstall;
        if (eip == null) {

        return new ArrayList<String>(0);
    }
        return new ArrayList<String>(eip);
    }

    public int getDstUrlParameter() {
        return getUpdateClient().getForcedDestRevision();
    }

    /**
     * Also used by getDestRevision to pick the localized revision name.
     */
    public String getLngUrlParameter() {
        return TranslationFactory.getDesiredLanguage();
    }

    /**
     * Encoded as 1 or 0 for the query.
     */
    public int getChlgUrlParameter() {
        return getUpdateClient().isChangeLogEnabled() ? 1 : 0;

    }

    /**
     * Encoded as 1 or 0; it is 1 when there are no update options.
     */
    public int getJdiffUrlParameter() {
        return isJarDiffEnabled() ? 1 : 0;
    }

    public NoChangesResponseInterface getNoChangesResponse() {
        return getInterface(NoChangesResponseInterface.class);
    }

    public PackageResponseInterface getPackageResponse() {
        return getInterface(PackageResponseInterface.class);
    }

    public LocalPackageJsonResponse getLocalPackageResponse() {
        return getInterface(LocalPackageJsonResponse.class);
    }

    /**
     * This object carries the parsed reply itself, so it is its own response object.
     */
    @Override
    public Pkg getResponseObject() {
        return this;
    }

    public ResponseStatus getResponseStatus() {
        return responseStatus;
    }

    public LastChanceResponseInterface getLastChanceResponse() {
        return getInterface(LastChanceResponseInterface.class);
    }

    /**
     * Throws NullPointerException if the client has no current revision.
     */
    public int getRevUrlParameter() {
        return getUpdateClient().getCurrentRevision().getId();
    }

    public UpdateClient getUpdateClient() {
        return updateClient;
    }

    public WaitResponseInterface getWaitResponse() {
        return getInterface(WaitResponseInterface.class);

    }

    /**
     * Stays -1 until a JSON reply brings a positive timestamp; text replies and non-positive
     * values leave it unchanged.
     */
    protected long timeStamp = -1l;

    public long getServerTimeStamp() {
        return timeStamp;
    }

    /**
     * Any parse problem is raised as TransportException. After a successful call, responseStatus
     * and serverResponse describe the reply, unless a hook handled it, in which case the status is
     * set but the response is left as it was.
     */
    @Override
    public void parseServerResponse(byte[] buffer) throws TransportException, ExtIOException, InterruptedException {

        try {
            // UTF-8
            String responseString = new String(buffer, UTF8).trim();

            getUpdateClient().getLogger().info("Serverresponse: " + responseString);

            // A reply counts as JSON only when it both starts with '{' and ends with '}'.
            if (responseString.startsWith("{") && responseString.endsWith("}")) {
                // json response
                try {
                    // The first pass reads only the common fields, status and timestamp. The
                    // matching case below then deserializes the same string again into its
                    // specific class.
                    final ServerJsonResponse jsonResponse = JSonStorage.restoreFromString(responseString, DeserializeableServerJsonResponse.TYPE);
                    if (jsonResponse != null) {
                        if (jsonResponse.getTimeStamp() > 0) {
                            timeStamp = jsonResponse.getTimeStamp();
                        }
                        responseStatus = jsonResponse.getStatus();
                        // A true return from the hook ends parsing here, leaving serverResponse
                        // untouched.
                        if (onServerJsonResponse(getResponseStatus(), jsonResponse, responseString)) { return; }
                        switch (jsonResponse.getStatus()) {
                        case ERROR:
                            serverResponse = JSonStorage.restoreFromString(responseString, ErrorJsonResponse.TYPEREF);
                            return;
                        case EMPTY:
                            serverResponse = JSonStorage.restoreFromString(responseString, NoChangesJsonResponse.TYPEREF);
                            return;
                        case URL:
                            // URL replies may be swapped for a stored package when they match a
                            // download that is being resumed.
                            serverResponse = replaceIncompleteResumePackageResponseInfo(JSonStorage.restoreFromString(responseString, PackageJsonResponse.TYPEREF));
                            return;
                        case FILE:
                            serverResponse = JSonStorage.restoreFromString(responseString, LocalPackageJsonResponse.TYPEREF);
                            return;
                        case OK:
                            serverResponse = JSonStorage.restoreFromString(responseString, Up2DateJsonResponse.TYPEREF);
                            return;
                        case WAIT:
                            serverResponse = JSonStorage.restoreFromString(responseString, WaitJsonResponse.TYPEREF);
                            return;
                        case LASTCHANCE:
                            serverResponse = JSonStorage.restoreFromString(responseString, LastChanceJsonResponse.TYPEREF);
                            return;
                        case SELFUPDATE:
                            // Self-update needs no fields from the reply, so a shared instance is
                            // used.
                            serverResponse = SelfUpdateResponse.getInstance();
                            return;
                        default:
                            break;
                        }
                    }
                    // Reached when deserialization gives null or the status matches no case.
                    throw new TransportException("ServerJsonResponse:" + getResponseStatus());
                } catch (JSonMapperException e) {
                    throw new TransportException(e);
                }

            }
            // A reply that is a quoted JSON string is unquoted, and its content is then parsed as
            // plain text.
            if (responseString.matches("^\".*\"$")) {
                // response is a quoted json string
                responseString = JSonStorage.restoreFromString(responseString, TypeRef.STRING);
            }
            // Lines split only on CRLF. A reply using bare LF stays one line, so valueOf fails on
            // it and a TransportException results.
            final String[] lines = responseString.split("\r\n");
            try {

                // The first line must be exactly an enum constant name, such as "WAIT".
                responseStatus = ResponseStatus.valueOf(lines[0]);
            } catch (IllegalArgumentException e) {
                throw new TransportException(e);
            }
            if (onServerResonse(getResponseStatus(), lines)) return;
            switch (getResponseStatus()) {
            case ERROR:
                serverResponse = new ErrorResponse(lines).toJsonVariant();
                break;
            case EMPTY:
                serverResponse = new NoChangesResponse(lines).toJsonVariant();
                break;
            case URL:
                serverResponse = replaceIncompleteResumePackageResponseInfo(new PackageResponse(lines).toJsonVariant());
                break;
            case FILE:
                // Local-file replies are accepted only in JSON form.
                throw new TransportException("Unsupported:" + getResponseStatus());
            case OK:
                serverResponse = new Up2DateResponse(lines).toJsonVariant();
                break;
            case WAIT:
                serverResponse = new WaitResponse(lines).toJsonVariant();
                break;
            case LASTCHANCE:
                serverResponse = new LastChanceResponse(lines).toJsonVariant();
                break;
            case SELFUPDATE:
                serverResponse = SelfUpdateResponse.getInstance();
                break;
            }
        } catch (final ArrayIndexOutOfBoundsException e) {
            throw new TransportException(e);
        } catch (final NumberFormatException e) {
            throw new TransportException(e);
        } catch (final MalformedURLException e) {
            throw new TransportException(e);
        }
    }

    /**
     * Applies only when the server sends a URL reply with no download URLs and with the same size,
     * the same hash (ignoring case) and the same destination revision as the stored partial
     * download, and a stored package exists. In that case the stored package's data is reused with
     * the server's new download id. In all other cases, including a null response, the input is
     * returned unchanged.
     */
    protected PackageJsonResponse replaceIncompleteResumePackageResponseInfo(final PackageJsonResponse packageResponse) {
        final DownloadPackageInfo info = getDownloadPackageInfo();
        if (packageResponse != null && info != null && info.getPkg() != null && packageResponse.getSize() == info.getSize() && StringUtils.equalsIgnoreCase(packageResponse.getHash(), info.getHash()) && packageResponse.getDestRevision() == info.getDest() && (packageResponse.getUrls() == null || packageResponse.getUrls().size() == 0)) {
            // Changelog data is blanked here: URLs and hash are null, sizes are -1, and the setter
            // ignores its input. Every other getter returns the stored package's values.
            return new PackageJsonResponse(new PackageResponseInterface() {
                final private PackageJsonResponse pkg        = info.getPkg();
                // The only value taken from the new reply, so the resumed download is tied to the
                // server's current download id.
                final private long                downloadID = packageResponse.getDownloadID();

                @Override
                public List<String> getUpdateFlags() {
                    return pkg.getUpdateFlags();
                }

                @Override
                public String getRevisionName() {
                    return pkg.getRevisionName();
                }

                @Override
                public int getDestRevision() {
                    return pkg.getDestRevision();
                }

                @Override
                public DownloadUrlList getChangeLogUrls() {
                    return null;
                }

                @Override
                public long getChangeLogSize() {
                    return -1;
                }

                @Override
                public String getChangeLogHash() {
                    return null;
                }

                @Override
                public long getChangeLogContentSize() {
                    return -1;
                }

                @Override
                public Map<String, DiskSpaceChanges> getDiskSpaceChanges() {
                    return pkg.getDiskSpaceChanges();
                }

                @Override
                public ResponseStatus getStatus() {
                    return pkg.getStatus();
                }

                @Override
                public boolean isEncrypted() {
                    return pkg.isEncrypted();
                }

                @Override
                public DownloadUrlList getUrls() {
                    return pkg.getUrls();
                }

                @Override
                public long getSize() {
                    return pkg.getSize();
                }

                @Override
                public String getHash() {
                    return pkg.getHash();
                }

                @Override
                public long getContentSize() {
                    return pkg.getContentSize();
                }

                @Override
                public long getDownloadID() {
                    return downloadID;
                }

                @Override
                public String getChangeLogText() {
                    return pkg.getChangeLogText();
                }

                // Intentionally does nothing, so the changelog text always comes from the stored
                // package.
                @Override
                public void setChangeLogText(String text) {
                }
            });
        }
        return packageResponse;
    }

    /**
     * Subclasses return true to handle a text reply themselves and skip the default switch; the
     * status has already been set by then.
     */
    protected boolean onServerResonse(final ResponseStatus status, final String[] lines) throws TransportException, ExtIOException, InterruptedException {
        return false;
    }

    /**
     * Same as the text hook, but for JSON replies; the timestamp and status are already stored
     * when it runs.
     */
    protected boolean onServerJsonResponse(final ResponseStatus status, final ServerJsonResponse jsonResponse, final String responseString) throws TransportException, ExtIOException, InterruptedException {
        return false;
    }

    /**
     * Returns true only when the job name is a known status constant and its JSON was parsed. The
     * catch spans the whole try, so an IllegalArgumentException escaping parseServerResponse also
     * gives false.
     */
    @Override
    public boolean parseJobResponse(JobResponse response) throws ExtIOException, TransportException, InterruptedException {
        try {
            switch (ResponseStatus.valueOf(response.getName())) {
            case ERROR:
            case EMPTY:
            case URL:
            case FILE:
            case OK:
            case WAIT:
            case LASTCHANCE:
            case SELFUPDATE:
                // The job's JSON is encoded as UTF-8 to match the decoding in parseServerResponse;
                // if it is not brace-wrapped, it goes through the text path.
                parseServerResponse(response.getJson().getBytes(UTF8));
                return true;
            default:
                return false;
            }
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

}
