/*
 * Storable data holder describing one package download: source and target numbers, path, hash,
 * size, package response, deduplication mode, the jar-diff flag and three extension name sets.
 * Every field is set and read only through plain getters and setters, with no checks.
 */
package org.jalvirix.updatesys.client;

import java.util.Set;

import org.jalvirix.storage.Storable;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.updatesys.transport.exchange.DeduplicationMode;
import org.jalvirix.updatesys.transport.exchange.json.PackageJsonResponse;

public class DownloadPackageInfo implements Storable {

    /**
     * Declared as an anonymous subclass so the generic type argument DownloadPackageInfo is kept
     * at runtime for the storage layer.
     */
    public static final TypeRef<DownloadPackageInfo> TYPEREF = new TypeRef<DownloadPackageInfo>() {
    };

    /**
     * -1 means no source number has been set; dest uses the same convention.
     */
    private int                                        src     = -1;

    /**
     * The three extension sets default to null, not empty, so callers must tell "not given" from
     * "none".
     */
    private Set<String> extensionsInstall = null;

    public Set<String> getExtensionsInstall() {

        return extensionsInstall;
    }

    /**
     * @param extensionsInstall
     *            the extensionsInstall to set
     */
    public void setExtensionsInstall(Set<String> extensionsInstall) {
        this.extensionsInstall = extensionsInstall;
    }

    public Set<String> getExtensionsUninstall() {

        return extensionsUninstall;
    }

    /**
     * @param extensionsUninstall
     *            the extensionsUninstall to set
     */
    public void setExtensionsUninstall(Set<String> extensionsUninstall) {
        this.extensionsUninstall = extensionsUninstall;
    }

    public Set<String> getExtensions() {

        return extensions;
    }

    /**
     * @param extensions
     *            the extensions to set
     */
    public void setExtensions(Set<String> extensions) {
        this.extensions = extensions;
    }

    private Set<String> extensionsUninstall = null;
    private Set<String> extensions          = null;

    public int getSrc() {
        return src;
    }

    private String path = null;

    public String getPath() {

        return path;
    }

    /**
     * @param path
     *            the path to set
     */
    public void setPath(String path) {
        this.path = path;

    }

    public void setSrc(int src) {
        this.src = src;
    }

    private int dest = -1;

    public int getDest() {
        return dest;
    }

    public void setDest(int dest) {
        this.dest = dest;
    }

    /**
     * @return the hash
     */
    public String getHash() {
        return hash;
    }

    /**
     * @param hash
     *            the hash to set
     */
    public void setHash(String hash) {
        this.hash = hash;
    }

    private String             hash        = null;

    /**
     * -1 means the size is unknown until setSize is called.
     */
    private long size = -1;

    public long getSize() {
        return size;
    }

    /**
     * @param size
     *            the size to set
     */
    public void setSize(long size) {
        this.size = size;

    }

    private PackageJsonResponse pkg = null;

    public PackageJsonResponse getPkg() {
        return pkg;

    }

    /**
     * @param pkg
     *            the pkg to set
     */
    public void setPkg(PackageJsonResponse pkg) {
        this.pkg = pkg;
    }

    /**
     * Null until set, meaning no deduplication mode was chosen for this download.
     */
    private DeduplicationMode deduplicationMode = null;

    /**
     * @return the deduplicationMode
     */
    public DeduplicationMode getDeduplicationMode() {
        return deduplicationMode;
    }

    /**
     * @param deduplicationMode
     *            the deduplicationMode to set
     */
    public void setDeduplicationMode(DeduplicationMode deduplicationMode) {
        this.deduplicationMode = deduplicationMode;
    }

    /**
     * Defaults to true, so jar diffs are allowed unless setJarDiff(false) is called.
     */
    private boolean jarDiff = true;

    /**
     * @return the jarDiff
     */
    public boolean isJarDiff() {
        return jarDiff;
    }

    /**
     * @param jarDiff
     *            the jarDiff to set
     */
    public void setJarDiff(boolean jarDiff) {
        this.jarDiff = jarDiff;
    }

}
