/*
 * Holds a single accepted UID as plain text in a file beside the client's UID file. The value is
 * loaded at construction and rewritten when the server assigns a new one. It is added to request
 * URLs under a parameter name the subclass supplies, and subclasses decide which strings are
 * valid.
 */
package org.jalvirix.updatesys.client.iid;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.jalvirix.exceptions.WTFException;
import org.jalvirix.updatesys.client.FileAccessHandler;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.utils.ExtIOException;
import org.jalvirix.utils.StringUtils;
import org.jalvirix.utils.logging2.LogInterface;

public abstract class AbstractUIDProvider implements UIDProviderInterface {
    protected final UpdateClient client;

    protected File             idFile;
    protected final LogInterface logger;
    protected String             id;

    public AbstractUIDProvider(UpdateClient client) throws ExtIOException {
        this.client = client;
        // The logger is set before init, since loading logs through it; subclass overrides called
        // from init run before subclass fields are set.
        this.logger = client.getLogger();
        init();
    }

    protected void init() throws ExtIOException {

        // create id file object
        idFile = new File(getClient().getPathBuilder().getUIDFile(this.getClient()).getParentFile(), getFileName());
        // load old ids from disk
        setAccecptedID(loadIDsFromDisk());
    }

    protected UpdateClient getClient() {
        return client;
    }

    protected LogInterface getLogger() {
        return logger;
    }

    protected File getIdFile() {
        return this.idFile;
    }

    protected String getFileName() {
        return "uid";
    }

    /**
     * Returns the trimmed file text, or null for a missing file, blank content or a read error,
     * which is only logged.
     */
    protected String loadIDsFromDisk() {
        final FileAccessHandler fileSystem = getClient().getFileSystem();
        final File file = getIdFile();
        if (file != null && file.isFile()) {
            getLogger().info(this + " UID File: " + file);
            try {

                String ret = fileSystem.secureReadFileToString(file);

                if (ret != null) {
                    ret = ret.trim();
                }
                if (StringUtils.isEmpty(ret)) {
                    getLogger().info("FUID: empty!");
                    return null;
                }

                return ret;
            } catch (Throwable e) {
                getLogger().log(e);
            }
        }
        return null;
    }

    protected String encode(String uid) {
        if (uid == null) {
            return "";
        }
        try {
            return URLEncoder.encode(uid, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new WTFException(e);
        }
    }

    @Override
    public String getAcceptedID() throws InterruptedException, ExtIOException {
        return id;
    }

    public void setAccecptedID(String id) {

        this.id = id;
    }

    public boolean hasValidID() throws InterruptedException, ExtIOException {

        return isValidID(getAcceptedID());
    }

    protected abstract boolean isValidID(String uid);

    protected boolean writeString(File file, String uid) throws ExtIOException {
        return AbstractChangeableIDProvider.writeStringSecureAndValidateContents(getClient(), file, uid);
    }

    /**
     * Writes the file before updating memory, so a failed write throws and keeps the old ID; the
     * UID is not passed through isValidID.
     */
    public void onServerSentAcceptedID(String uid) throws InterruptedException, ExtIOException {
        getLogger().info(client + " Server assigned a new UID: " + uid);
        writeString(getIdFile(), uid);
        setAccecptedID(uid);
    }

    @Override
    public void appendToUrl(StringBuilder sb) throws InterruptedException, ExtIOException {
        try {

            // Appends even when no ID is held, because encode turns null into an empty value, e.g.
            // &uid= for UIDProvider. Failures go to trackException rather than the log.
            sb.append("&" + getParameterKeyName() + "=" + encode(getAcceptedID()));
        } catch (Throwable e2) {
            getClient().trackException(e2);
        }
    }

    protected abstract String getParameterKeyName();

}
