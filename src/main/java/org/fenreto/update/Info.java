/*
 * Mutable Storable record of one update package's metadata: the app it belongs to, source and
 * destination revisions, creation timestamp, extension lists, file name and extracted and
 * encrypted flags. It holds no logic; AWFUpdatePackage reads the revisions, timestamp and flags
 * through its getters.
 */
package org.fenreto.update;

import java.util.ArrayList;

import org.jalvirix.storage.Storable;

public class Info implements Storable {
    private String appID;

    public String getAppID() {
        return this.appID;
    }

    public void setAppID(String appID) {
        this.appID = appID;
    }

    public int getDestRevision() {
        return this.destRevision;
    }

    public void setDestRevision(int destRevision) {
        this.destRevision = destRevision;
    }

    public int getSourceRevision() {
        return this.sourceRevision;
    }

    public void setSourceRevision(int sourceRevision) {
        this.sourceRevision = sourceRevision;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Returns the stored list itself, so changes made by the caller alter this Info; the same
     * holds for the other list getters.
     */
    public ArrayList<String> getInstallExtensions() {
        return this.installExtensions;
    }

    public void setInstallExtensions(ArrayList<String> installExtensions) {
        this.installExtensions = installExtensions;
    }

    public ArrayList<String> getUninstallExtensions() {
        return this.uninstallExtensions;
    }

    public void setUninstallExtensions(ArrayList<String> uninstallExtensions) {
        this.uninstallExtensions = uninstallExtensions;
    }

    /**
     * The revisions and timestamp start at -1 until set.
     */
    private int            destRevision = -1;
    private int            sourceRevision  = -1;
    private long           timestamp          = -1;
    /**
     * The three extension lists and the file name start as null, so callers must handle null when
     * none were set.
     */
    private ArrayList<String> installExtensions;
    private ArrayList<String> uninstallExtensions;
    private String         file;
    private ArrayList<String> installedExtensions;
    /**
     * Both flags default to true when never set.
     */
    private boolean        extracted = true;
    private boolean         encrypted  = true;

    public boolean isEncrypted() {
        return this.encrypted;
    }

    public void setEncrypted(boolean enc) {
        this.encrypted = enc;
    }

    public boolean isExtracted() {
        return this.extracted;
    }

    public void setExtracted(boolean extracted) {
        this.extracted = extracted;
    }

    public ArrayList<String> getInstalledExtensions() {
        return this.installedExtensions;
    }

    public void setInstalledExtensions(ArrayList<String> installedExtensions) {
        this.installedExtensions = installedExtensions;
    }

    public String getFile() {
        return this.file;
    }

    public void setFile(String file) {
        this.file = file;
    }

}
