/*
 * Collects statistics about one built update package: file counts with their byte sizes,
 * deduplication and delta savings, signature counts, timings, and the package's application id and
 * revision. Each add method raises a counter by one and, where a size is given, adds that size to
 * the paired total. The plain setters overwrite a single value outright. All numbers start at
 * zero, so a fresh instance reports an empty package. The jar diff support value has its own null
 * handling, shared by its getter and both of its setters.
 */
package org.jalvirix.updatesys.transport.exchange;

import org.jalvirix.storage.Storable;

public class UpdatePackageBillingDetails implements Storable {
    /**
     * Each count field pairs with a Size or Saved total. Only the add methods move both values
     * together; a setter changes just the one field it names.
     */
    private long   addedModifiedFiles        = 0;
    private long   addedModifiedFilesSize    = 0;
    private long   addedNewFiles             = 0;
    private long   addedNewFilesSize         = 0;
    private String appID                     = null;
    /**
     * buildTime, calcTime, completeTime, requestTime, compressionLevel, contentSize and fileSize
     * are never touched by an add method and change only through their setters.
     */
    private long   buildTime                 = 0;
    private long   calcTime                  = 0;
    private long   clientOptions             = 0;
    private long   clientOptionsSize         = 0;
    private long   completeTime              = 0;
    private int    compressionLevel          = 0;
    private long   contentSize               = 0;
    private long   dedupInterFiles           = 0;
    private long   dedupInterFilesSaved      = 0;

    public String getSha256() {
        return sha256;
    }

    public void setSha256(String sha256) {
        this.sha256 = sha256;
    }

    public long getRawFiles() {
        return rawFiles;
    }

    public void setRawFiles(long rawFiles) {
        this.rawFiles = rawFiles;
    }

    public long getRawFilesSize() {
        return rawFilesSize;
    }

    /**
     * Counts one raw file and adds its size; two calls with 100 and 250 leave rawFiles at 2 and
     * rawFilesSize at 350.
     */
    public void addRawFile(long fileSize) {
        rawFiles += 1;
        rawFilesSize += fileSize;
    }

    public void setRawFilesSize(long rawFilesSize) {
        this.rawFilesSize = rawFilesSize;
    }

    public long getDedupInterFilesSaved() {
        return dedupInterFilesSaved;
    }

    public void setDedupInterFilesSaved(long dedupInterFilesSaved) {
        this.dedupInterFilesSaved = dedupInterFilesSaved;
    }

    public long getDedupIntraFilesSaved() {
        return dedupIntraFilesSaved;
    }

    public void setDedupIntraFilesSaved(long dedupIntraFilesSaved) {
        this.dedupIntraFilesSaved = dedupIntraFilesSaved;
    }

    private long           dedupIntraFiles        = 0;
    private long           dedupIntraFilesSaved   = 0;
    private long           deltaModifiedFiles     = 0;
    private long           deltaModifiedFilesSaved =0;
    private long           deltaModifiedFilesSize = 0;
    private long           deltaUnchangedFiles    = 0;
    private long           deltaUnchangedFilesSize= 0;
    private long           directories            = 0;
    private long           fileSize               = 0;
    private boolean        full                   = false;
    private long           rawFilesSize           = 0;
    private long           rawFiles               = 0;
    private String         sha256                 = null;
    /**
     * Null means no value has been chosen yet. The getter reports null as NONE, and
     * setJarDiffSupported can change the field only while it is null.
     */
    private JarSignature.JARDIFFSUPPORT jarDiffSupport           = null;

    public JarSignature.JARDIFFSUPPORT getJarDiffSupport() {
        return jarDiffSupport != null ? jarDiffSupport : JarSignature.JARDIFFSUPPORT.NONE;
    }

    public void setJarDiffSupport(JarSignature.JARDIFFSUPPORT jarDiffSupport) {
        // Stores NONE for a null argument, so after any call here the field is non-null and
        // setJarDiffSupported no longer has an effect.
        this.jarDiffSupport = jarDiffSupport == null ? JarSignature.JARDIFFSUPPORT.NONE : jarDiffSupport;
    }

    private long   jarSignatures           = 0;
    private long   jarSignaturesSize       = 0;
    private String prefix                  = null;
    private long   removedSignatures       = 0;
    private long   removedSignaturesSize   = 0;
    private long   requestTime             = 0;
    private int    revision                = 0;
    private long   updateSignatures        = 0;
    private long   updateSignaturesSize    = 0;
    /**
     * Starts as NONE, but the setter stores whatever it is given, including null.
     */
    private DeduplicationMode       deduplicationMode       = DeduplicationMode.NONE;
    private boolean encrypted = false;
    private String causePackageSettingsID = null;
    /**
     * Starts at -1 rather than 0 until setCauseRevision assigns it; causePackageSettingsID
     * likewise stays null until it is set.
     */
    private int     causeSourceRevision = -1;

    public boolean isEncrypted() {
        return encrypted;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public DeduplicationMode getDeduplicationMode() {
        return deduplicationMode;
    }

    public void setDeduplicationMode(DeduplicationMode deduplicationMode) {
        this.deduplicationMode = deduplicationMode;
    }

    public UpdatePackageBillingDetails() {

    }

    /**
     * Sets only the application id and revision; every counter keeps its zero default.
     */
    public UpdatePackageBillingDetails(String appID, int revision) {
        this.appID = appID;
        this.revision = revision;
    }

    /**
     * Counts one client option and adds its byte size to clientOptionsSize.
     */
    public void addClientOption(long fileSize) {
        clientOptions += 1;
        clientOptionsSize += fileSize;
    }

    /**
     * Counts one delta-encoded file, adds its original size to deltaModifiedFilesSize and adds the
     * bytes saved to deltaModifiedFilesSaved. With 1000 bytes before and 200 after, the size grows
     * by 1000 and the saving by 800. If the after size is larger than the before size, the saving
     * goes down.
     */
    public void addDeltaFile(long fileSizeBefore,long fileSizeAfter) {
        deltaModifiedFiles += 1;
        deltaModifiedFilesSize += fileSizeBefore;
        deltaModifiedFilesSaved+=fileSizeBefore-fileSizeAfter;
    }

    /**
     * Directories are only counted; no size total is kept for them.
     */
    public void addDirectory() {
        directories += 1;
    }

    /**
     * Counts one jar signature and adds its size to jarSignaturesSize.
     */
    public void addJarSignture(long fileSize) {
        jarSignatures += 1;
        jarSignaturesSize += fileSize;
    }

    /**
     * Routes to addDedupInter or addDedupIntra according to the mode. Any other mode, such as
     * NONE, records nothing, and a null mode makes the enum switch throw NullPointerException.
     */
    public void addDedup(DeduplicationMode mode, long fileSizeBefore, long fileSizeAfter) {
        switch (mode) {
        case INTER:
            addDedupInter(fileSizeBefore,fileSizeAfter);
            break;
        case INTRA:
            addDedupIntra(fileSizeBefore,fileSizeAfter);
            break;
        default:
            break;
        }

    }

    /**
     * Counts one file and adds before minus after to the saved total. Unlike addDeltaFile, the
     * original size is not summed anywhere, so 500 before and 120 after adds 380 to
     * dedupInterFilesSaved and nothing else besides the count.
     */
    public void addDedupInter(long fileSizeBefore,long fileSizeAfter) {
        dedupInterFiles += 1;
        dedupInterFilesSaved+=fileSizeBefore-fileSizeAfter;
    }

    /**
     * Same bookkeeping as addDedupInter, but written to the intra counters.
     */
    public void addDedupIntra(long fileSizeBefore,long fileSizeAfter) {
        dedupIntraFiles += 1;
        dedupIntraFilesSaved+=fileSizeBefore-fileSizeAfter;
    }

    /**
     * Counts into the added-modified totals, which are kept separate from the delta-modified
     * totals that addDeltaFile fills.
     */
    public void addModifiedFile(long fileSize) {
        addedModifiedFiles += 1;
        addedModifiedFilesSize += fileSize;
    }

    /**
     * Counts one newly added file together with its size.
     */
    public void addNewFile(long fileSize) {
        addedNewFiles += 1;
        addedNewFilesSize += fileSize;
    }

    /**
     * Counts one removed signature with its size; addUpdateSignature keeps the matching totals for
     * updated signatures.
     */
    public void addRemovedSignature(long fileSize) {
        removedSignatures += 1;
        removedSignaturesSize += fileSize;
    }

    /**
     * Unchanged files are recorded in the deltaUnchanged totals, not in the added totals.
     */
    public void addUnchangedFile(long fileSize) {
        deltaUnchangedFiles += 1;
        deltaUnchangedFilesSize += fileSize;
    }

    public void addUpdateSignature(long fileSize) {
        updateSignatures += 1;
        updateSignaturesSize += fileSize;
    }

    public long getAddedModifiedFiles() {
        return addedModifiedFiles;
    }

    public long getAddedModifiedFilesSize() {
        return addedModifiedFilesSize;
    }

    public long getAddedNewFiles() {
        return addedNewFiles;
    }

    public long getAddedNewFilesSize() {
        return addedNewFilesSize;
    }

    public String getAppID() {
        return appID;
    }

    public long getBuildTime() {
        return buildTime;
    }

    public long getCalcTime() {
        return calcTime;
    }

    public long getClientOptions() {
        return clientOptions;
    }

    public long getClientOptionsSize() {
        return clientOptionsSize;
    }

    public long getCompleteTime() {
        return completeTime;
    }

    public int getCompressionLevel() {
        return compressionLevel;
    }

    public long getContentSize() {
        return contentSize;
    }

    public long getDedupInterFiles() {
        return dedupInterFiles;
    }

    public long getDedupIntraFiles() {
        return dedupIntraFiles;
    }

    public long getDeltaModifiedFiles() {
        return deltaModifiedFiles;
    }

    public long getDeltaModifiedFilesSaved() {
        return deltaModifiedFilesSaved;
    }

    public long getDeltaModifiedFilesSize() {
        return deltaModifiedFilesSize;
    }

    public long getDeltaUnchangedFiles() {
        return deltaUnchangedFiles;
    }

    public long getDeltaUnchangedFilesSize() {
        return deltaUnchangedFilesSize;
    }

    public long getDirectories() {
        return directories;
    }

    public long getFileSize() {
        return fileSize;
    }

    public long getJarSignatures() {
        return jarSignatures;
    }

    public long getJarSignaturesSize() {
        return jarSignaturesSize;
    }

    public String getPrefix() {
        return prefix;
    }

    public long getRemovedSignatures() {
        return removedSignatures;
    }

    public long getRemovedSignaturesSize() {
        return removedSignaturesSize;
    }

    public long getRequestTime() {
        return requestTime;
    }

    public int getRevision() {
        return revision;
    }

    public long getUpdateSignatures() {
        return updateSignatures;
    }

    public long getUpdateSignaturesSize() {
        return updateSignaturesSize;
    }

    public boolean isFull() {
        return full;
    }

    /**
     * True for any value other than NONE, including DEPRECATED; an unset field counts as NONE
     * through getJarDiffSupport.
     */
    public boolean isJarDiffSupported() {
        return !JarSignature.JARDIFFSUPPORT.NONE.equals(getJarDiffSupport());
    }

    public void setAddedModifiedFiles(long addedModifiedFiles) {
        this.addedModifiedFiles = addedModifiedFiles;
    }

    public void setAddedModifiedFilesSize(long addedModifiedFilesSize) {
        this.addedModifiedFilesSize = addedModifiedFilesSize;
    }

    public void setAddedNewFiles(long addedNewFiles) {
        this.addedNewFiles = addedNewFiles;
    }

    public void setAddedNewFilesSize(long addedNewFilesSize) {
        this.addedNewFilesSize = addedNewFilesSize;
    }

    public void setAppID(String appID) {
        this.appID = appID;
    }

    public void setBuildTime(long buildTime) {
        this.buildTime = buildTime;
    }

    public void setCalcTime(long calcTime) {
        this.calcTime = calcTime;
    }

    public void setClientOptions(long clientOptions) {
        this.clientOptions = clientOptions;
    }

    public void setClientOptionsSize(long clientOptionsSize) {
        this.clientOptionsSize = clientOptionsSize;
    }

    public void setCompleteTime(long completeTime) {
        this.completeTime = completeTime;
    }

    public void setCompressionLevel(int compressionLevel) {
        this.compressionLevel = compressionLevel;
    }

    public void setContentSize(long contentSize) {
        this.contentSize = contentSize;
    }

    public void setDedupInterFiles(long dedupInterFiles) {
        this.dedupInterFiles = dedupInterFiles;
    }

    public void setDedupIntraFiles(long dedupIntraFiles) {
        this.dedupIntraFiles = dedupIntraFiles;
    }

    public void setDeltaModifiedFiles(long deltaModifiedFiles) {
        this.deltaModifiedFiles = deltaModifiedFiles;
    }

    public void setDeltaModifiedFilesSaved(long deltaModifiedFilesSaved) {
        this.deltaModifiedFilesSaved = deltaModifiedFilesSaved;
    }

    public void setDeltaModifiedFilesSize(long deltaModifiedFilesSize) {
        this.deltaModifiedFilesSize = deltaModifiedFilesSize;
    }

    public void setDeltaUnchangedFiles(long deltaUnchangedFiles) {
        this.deltaUnchangedFiles = deltaUnchangedFiles;
    }

    public void setDeltaUnchangedFilesSize(long deltaUnchangedFilesSize) {
        this.deltaUnchangedFilesSize = deltaUnchangedFilesSize;
    }

    public void setDirectories(long directories) {
        this.directories = directories;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setFull(boolean isFull) {
        this.full = isFull;
    }

    /**
     * Acts only while jarDiffSupport is still null: true stores DEPRECATED and false stores NONE.
     * After the first effective call, or after any setJarDiffSupport call, further calls change
     * nothing. For example, setJarDiffSupported(false) followed by setJarDiffSupported(true)
     * leaves the value at NONE.
     */
    public void setJarDiffSupported(boolean value) {
        if (jarDiffSupport == null) {
            jarDiffSupport = value ? JarSignature.JARDIFFSUPPORT.DEPRECATED : JarSignature.JARDIFFSUPPORT.NONE;
        }
    }

    public void setJarSignatures(long jarSignatures) {
        this.jarSignatures = jarSignatures;
    }

    public void setJarSignaturesSize(long jarSignaturesSize) {
        this.jarSignaturesSize = jarSignaturesSize;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public void setRemovedSignatures(long removedSignatures) {
        this.removedSignatures = removedSignatures;
    }

    public void setRemovedSignaturesSize(long removedSignaturesSize) {
        this.removedSignaturesSize = removedSignaturesSize;
    }

    public void setRequestTime(long requestTime) {
        this.requestTime = requestTime;
    }

    public void setRevision(int revision) {
        this.revision = revision;
    }

    public void setUpdateSignatures(long updateSignatures) {
        this.updateSignatures = updateSignatures;
    }

    public void setUpdateSignaturesSize(long updateSignaturesSize) {
        this.updateSignaturesSize = updateSignaturesSize;
    }

    public void setCausePackageSettingsID(String packageSettingsID) {
        this.causePackageSettingsID = packageSettingsID;
    }

    /**
     * Null unless setCausePackageSettingsID was called; no other method in this class reads or
     * sets it.
     */
    public String getCausePackageSettingsID() {
        return causePackageSettingsID;
    }
    
    public void setCauseRevision(int sourceRevision) {
        this.causeSourceRevision = sourceRevision;
    }

    /**
     * Returns -1 when setCauseRevision has never been called.
     */
    public int getCauseRevision() {
        return causeSourceRevision;
    }
}
