/*
 * Keeps an accepted ID and an optional pending new ID in an IDsStorable, loaded from a JSON file
 * beside the client's UID file at construction. updateID stages a new ID, onServerSentAcceptedID
 * replaces the storable once the server sends one, and appendToUrl adds both as query parameters.
 * Every save writes a temp file, reads it back and moves it into place, then appends a timestamped
 * HistoryEntry to a sibling .history file. Subclasses supply the validity rule and both parameter
 * names.
 */
package org.jalvirix.updatesys.client.iid;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;

import org.jalvirix.exceptions.WTFException;
import org.jalvirix.storage.JSonStorage;
import org.jalvirix.storage.Storable;
import org.jalvirix.updatesys.client.FileAccessHandler;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.client.locale.UpdTrans;
import org.jalvirix.utils.ExtIOException;
import org.jalvirix.utils.NonInterruptibleRunnable;
import org.jalvirix.utils.StringUtils;
import org.jalvirix.utils.extioexceptions.CouldNotWriteFileExtIOException;
import org.jalvirix.utils.logging2.LogInterface;

public abstract class AbstractChangeableIDProvider implements ChangeableIDProviderInterface {
    /**
     * Record appended to the history file after each save that changed the ID file; it pairs the
     * saved IDs with the time in epoch milliseconds and as Date.toString text.
     */
    public static class HistoryEntry implements Storable {
        private String dateFormatted;
        private IDsStorable ids;
        private long date;

        public IDsStorable getIds() {
            return ids;
        }

        public void setIds(IDsStorable ids) {
            this.ids = ids;
        }

        public String getDateFormatted() {
            return dateFormatted;
        }

        public void setDateFormatted(String dateFormatted) {
            this.dateFormatted = dateFormatted;
        }

        /**
         * No-argument constructor for deserialization; date stays 0 and the other fields stay
         * null.
         */
        public HistoryEntry() {
        }

        public HistoryEntry(final IDsStorable ids) {
            this.date = System.currentTimeMillis();
            this.dateFormatted = new Date(this.date).toString();
            this.ids = ids;
        }

        public long getDate() {
            return date;
        }

        public void setDate(long date) {
            this.date = date;
        }

    }

    protected final UpdateClient client;
    /**
     * Volatile so other threads see a replaced storable; after init this class only ever assigns
     * non-null values.
     */
    protected volatile IDsStorable ids;
    protected File             idFile;

    public String getAcceptedID() throws ExtIOException, InterruptedException {
        final IDsStorable ids = this.ids;
        return ids == null ? null : ids.getAcceptedID();
    }

    /**
     * Returns true only when a valid ID different from both the accepted and the pending one was
     * staged. With accepted A and pending B, updateID(A) clears B and saves, updateID(B) does
     * nothing, and updateID(C) stores C as pending and saves.
     */
    public boolean updateID(String newID) throws ExtIOException, InterruptedException {
        if (!isValidID(newID)) {
            return false;
        }
        if (StringUtils.equals(newID, getAcceptedID())) {
            // do not set new id if its the same
            if (this.ids.getNewID() != null) {
                // clear
                this.ids.setNewID(null);
                // Saves only when something was pending, so repeated calls with the accepted ID
                // cause no IO.
                save();
            }
            return false;
        }
        if (StringUtils.equals(newID, getNewID())) {
            // do not change the new ID if it was already set
            return false;
        }
        // set new id and save. this ID will be sent to the server on next
        // request
        this.ids.setNewID(newID);
        save();
        return true;
    }

    /**
     * Returns null when the file is missing, parses to null or fails to read, and logs any error,
     * so a corrupt file leads init to start with an empty storable.
     */
    protected IDsStorable loadIDsFromDisk() {
        final File file = getIdFile();
        if (file != null && file.isFile()) {
            getLogger().info(this + " ID File: " + file);
            try {
                IDsStorable ids = null;
                FileInputStream fis = getClient().getFileSystem().openFileInputStream(file);
                try {
                    ids = JSonStorage.getMapper().inputStreamToObject(fis, IDsStorable.TYPE);
                } finally {
                    fis.close();
                }
                if (ids == null) {
                    getLogger().info("ID: empty!");
                    return null;
                }
                return ids;
            } catch (Throwable e) {
                getLogger().log(e);
            }
        }
        return null;
    }

    /**
     * Null becomes an empty string; otherwise UTF-8 form encoding is applied, e.g. "a b/c" becomes
     * "a+b%2Fc".
     */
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

    public String getNewID() throws ExtIOException, InterruptedException {
        return ids == null ? null : ids.getNewID();
    }

    /**
     * Each ID is appended as &name=value only when present. Each sits in its own try, so a failure
     * on one is logged without dropping the other; e.g. accepted 42_x under parameter p gives
     * &p=42_x.
     */
    public void appendToUrl(StringBuilder sb) throws InterruptedException, ExtIOException {
        try {
            final String accepted = getAcceptedID();
            if (accepted != null) {
                sb.append("&" + getParameterNameForAcceptedID() + "=" + encode(accepted));
            }
        } catch (Throwable e2) {
            getLogger().log(e2);
        }
        try {
            final String newID = getNewID();
            if (newID != null) {
                sb.append("&" + getParameterNameForNewID() + "=" + encode(newID));
            }
        } catch (Throwable e2) {
            getLogger().log(e2);
        }
    }

    protected abstract String getParameterNameForNewID();

    protected abstract String getParameterNameForAcceptedID();

    /**
     * init runs from this constructor, so subclass overrides such as getFileName run before the
     * subclass's own fields are initialised.
     */
    public AbstractChangeableIDProvider(UpdateClient client) throws ExtIOException {
        this.client = client;
        init();
    }

    protected UpdateClient getClient() {
        return client;
    }

    protected LogInterface getLogger() {
        return getClient().getLogger();
    }

    /**
     * The file takes its directory from the client's UID file and its name from getFileName. A
     * missing or unreadable file leaves an empty storable, so ids is non-null afterwards.
     */
    protected void init() throws ExtIOException {

        // create id file object
        idFile = new File(getClient().getPathBuilder().getUIDFile(this.getClient()).getParentFile(), getFileName());
        // load old ids from disk
        ids = loadIDsFromDisk();
        if (ids == null) {
            ids = new IDsStorable();
        }

    }

    protected String getFileName() {
        return "uid";
    }

    protected boolean writeString(File file, String uid) throws ExtIOException {
        return writeStringSecureAndValidateContents(getClient(), file, uid);
    }

    /**
     * Returns false without writing when the file already holds exactly this string, and true
     * after a verified replace. The work runs via NonInterruptibleRunnable.startAndWait, and
     * Boolean.TRUE.equals maps a null result to false.
     */
    public static boolean writeStringSecureAndValidateContents(final UpdateClient client, final File file, final String string) throws ExtIOException {
        return Boolean.TRUE.equals(new NonInterruptibleRunnable<Boolean, ExtIOException>() {

            @Override
            public Boolean run() throws ExtIOException, InterruptedException {
                final FileAccessHandler fileSystem = client.getFileSystem();
                final String existing = file.isFile() ? fileSystem.readFileToString(file) : null;
                if (StringUtils.equals(string, existing)) {
                    return false;
                }
                final File temp = new File(file.getAbsolutePath() + ".tmp");
                fileSystem.secureWrite(temp, string.getBytes(UpdateClient.UTF8), true);
                final String validate = fileSystem.readFileToString(temp);
                if (StringUtils.equals(validate, string)) {
                    // Moves only after the read-back matched, so the target is never replaced by
                    // contents that failed validation.
                    fileSystem.moveFile(temp, file, true);
                    return true;
                } else {
                    // useless temp file
                    temp.delete();
                    // The temp file is deleted before this is thrown.
                    throw new CouldNotWriteFileExtIOException(UpdTrans.I().getErrorCannotWriteFile(file), null, file);
                }
            }
        }.startAndWait());
    }

    /**
     * A staged ID counts as valid even before the server accepts it.
     */
    public boolean hasValidID() throws ExtIOException, InterruptedException {
        return isValidID(getNewID()) || isValidID(getAcceptedID());
    }

    protected abstract boolean isValidID(String uid);

    /**
     * Copies ids to a local so the file and the log serialize the same storable even if another
     * thread swaps the field. When writeString reports the file unchanged, nothing is logged and
     * no history entry is written.
     */
    protected void save() throws ExtIOException, InterruptedException {
        final IDsStorable saved = ids;
        if (writeString(getIdFile(), JSonStorage.serializeToJson(saved))) {
            getLogger().info(getClient().getSetup().getApplicationIdentifier() + ": Saved UIDs: " + JSonStorage.serializeToJson(saved));
            File historyFile = new File(getIdFile().getAbsolutePath() + ".history");
            FileOutputStream fos = getClient().getFileSystem().openFileOutputStream(historyFile, true);
            try {
                try {
                    // The history is JSON objects joined by ",\r\n" with no enclosing brackets;
                    // the first entry gets no separator.
                    if (historyFile.length() > 0) {
                        // we have already another entry;
                        fos.write(",\r\n".getBytes(UpdateClient.UTF8));
                    }
                    JSonStorage.getMapper().writeObject(fos, new HistoryEntry(saved));
                } finally {

                    fos.close();
                }
            } catch (IOException e) {
                getLogger().exception("Exception in ChangeableUIDProvider.save", e);
            }
        }
    }

    protected File getIdFile() {
        return this.idFile;
    }

    public void onServerSentAcceptedID(String accepted) throws ExtIOException, InterruptedException {

        // Compares ignoring case. The replacement storable drops any pending new ID, so pending B
        // is discarded when the server sends C.
        if (isValidID(accepted) && !StringUtils.equalsIgnoreCase(getAcceptedID(), accepted)) {
            // save only valid id's; extras are kept
            IDsStorable newIds = new IDsStorable();
            newIds.setAcceptedID(accepted);
            if (ids != null) {
                newIds.setExtras(ids.getExtras());
            }
            this.ids = newIds;
            save();
        }
    }

}
