/*
 * Resolves update-system paths into files. Relative paths that start with a replacer key such as
 * ".%ProgramData" are mapped through a list of replacers. Paths without a matching key are
 * resolved against the client's working directory. Fixed storage files live under
 * root/cfg/repos/<namespace>/. The replacer list is shared by all methods and guarded by
 * synchronising on the list itself. It is re-sorted longest key first on each addReplacer, so the
 * first prefix match in fromRelPath is the most specific one. On Windows the constructor registers
 * ProgramData and 32-bit Program Files replacers.
 */
package org.jalvirix.updatesys.client;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.jalvirix.loggingv3.LogV3;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.StringUtils;
import org.jalvirix.utils.logging2.LogInterface;
import org.jalvirix.utils.os.CrossSystem;
import org.jalvirix.utils.os.DesktopSupportWindows;

/**
 * Unify access to File-Resources from the update system
 *
 *
 */
public class DefaultPathBuilder implements PathBuilder {

    /**
     * Replacer key for the machine-wide data folder, registered as protected by
     * initDefaultReplacer.
     */
    protected static final String              PROGRAM_DATA           = ".%ProgramData";

    /**
     * volatile so a root set by one thread is seen by others that call getResource without
     * locking.
     */
    protected volatile File                    root;

    /**
     * Every read and write of this list synchronises on the list object. The lock is what keeps
     * iteration safe while addReplacer sorts.
     */
    protected final List<ReplacerInterface>    replacerListSortedOnKeyLength;
    protected final LogInterface               logger;

    @Override
    public File getRoot() {
        return root;
    }

    /**
     * Defines the base path for relative resources. By default this is the application home folder.
     *
     * @param root
     */
    @Override
    public void setRoot(final File root) {
        if (root == null) {
            throw new IllegalArgumentException("root==null?");
        }
        this.root = root;
    }

    /**
     * Backslashes in the lookup key are turned into slashes before comparing, so ".%ProgramData\\"
     * and ".%ProgramData/" look up the same entry. Returns null when no key matches.
     */
    public ReplacerInterface getReplacerByKey(final String string) {
        final String cleanedKey = cleanReplacerKey(string);
        synchronized (replacerListSortedOnKeyLength) {
            for (final ReplacerInterface r : replacerListSortedOnKeyLength) {
                if (r.getKey().equals(cleanedKey)) {
                    return r;
                }
            }
        }
        return null;
    }

    private String cleanReplacerKey(final String string) {
        return string.replace("\\", "/");
    }

    /**
     * Adds replacers only on Windows. Both ".%ProgramFiles" and ".%Program Files" map to the same
     * 32-bit Program Files folder, and all three are flagged protected.
     */
    protected void initDefaultReplacer() {
        if (CrossSystem.isWindows()) {
            addReplacer(new StaticReplacerValue(PROGRAM_DATA, getProgramData(), true));
            String programFiles32Bit = getProgramFiles();
            addReplacer(new StaticReplacerValue(".%ProgramFiles", programFiles32Bit, true));
            addReplacer(new StaticReplacerValue(".%Program Files", programFiles32Bit, true));
        }
    }

    /**
     * A null client falls back to LogV3's default logger. Root starts at the application home and
     * can be changed later with setRoot.
     */
    public DefaultPathBuilder(final UpdateClient client) {
        this.replacerListSortedOnKeyLength = new ArrayList<ReplacerInterface>();
        this.root = new File(Application.getHome());
        logger = client == null ? LogV3.defaultLogger() : client.getLogger();
        initDefaultReplacer();
    }

    protected void clearReplacer() {
        synchronized (replacerListSortedOnKeyLength) {
            replacerListSortedOnKeyLength.clear();
        }

    }

    /**
     * Null replacers and replacers with a null key are logged and ignored. Adding a key that
     * already exists replaces the old entry instead of keeping two.
     */
    protected void addReplacer(ReplacerInterface replacer) {
        if (replacer == null) {
            logger.info("addReplacer replacer==null?!");
            return;
        } else if (replacer.getKey() == null) {
            logger.info("addReplacer(" + replacer + ") with replacer.key==null?!");
            return;
        }
        final String addKey = cleanReplacerKey(replacer.getKey());
        ArrayList<ReplacerInterface> toRemove = new ArrayList<ReplacerInterface>();

        synchronized (replacerListSortedOnKeyLength) {
            for (final ReplacerInterface r : replacerListSortedOnKeyLength) {
                if (r.getKey().equals(addKey)) {
                    toRemove.add(r);
                }
            }
            // Duplicates are collected in toRemove first, because removing from the list while
            // iterating over it would throw ConcurrentModificationException.
            replacerListSortedOnKeyLength.removeAll(toRemove);

            replacerListSortedOnKeyLength.add(replacer);
            if (replacerListSortedOnKeyLength.size() > 1) {
                // longest keys first
                Collections.sort(replacerListSortedOnKeyLength, new Comparator<ReplacerInterface>() {

                    // Plain ascending int comparison, used as a helper by the comparator below.
                    public int compare(final int x, final int y) {
                        return (x < y) ? -1 : ((x == y) ? 0 : 1);

                    }

                    @Override
                    public int compare(final ReplacerInterface o1, final ReplacerInterface o2) {
                        // Arguments are swapped, so longer keys sort first. For example,
                        // ".%Program Files" (15 chars) goes ahead of ".%ProgramFiles" (14).
                        // Collections.sort is stable, so keys of equal length keep their insertion
                        // order.
                        return compare(o2.getKey().length(), o1.getKey().length());
                    }
                });

            }
        }
    }

    /**
     * Creates the replacer with StaticReplacerValue's two-argument constructor; the Windows
     * defaults use its three-argument form.
     */
    public void addReplacer(String key, String value) {
        addReplacer(new StaticReplacerValue(key, value));
    }

    public List<ReplacerInterface> getReplacerList() {
        // Create a local copy to make sure that the list is not modified
        // while
        // we're working with it
        synchronized (replacerListSortedOnKeyLength) {
            return new ArrayList<ReplacerInterface>(replacerListSortedOnKeyLength);
        }
    }

    /**
     * Generate an AbsoluteFile from a relative path. The first replacer (longest key first) whose key prefixes relPath is used to build
     * the AbsoluteFile.
     *
     * In addition the working directory is prepended if relPath does not contain any relative dynPath.
     *
     *
     * If relPath contains a relative path and there is no matching replacer an Exception is thrown.
     */
    @Override
    public AbsoluteFile fromRelPath(UpdateClient updateClient, String relPath) throws IOException {
        // Remove windows seperators
        relPath = relPath.replaceAll("\\\\", "/");

        // Because the list is sorted longest key first, a longer key that extends a shorter one
        // wins. The returned AbsoluteFile gets the matched key, the replacer's current value and
        // the whole relative path.
        synchronized (replacerListSortedOnKeyLength) {
            for (final ReplacerInterface r : replacerListSortedOnKeyLength) {
                if (relPath.startsWith(r.getKey())) {
                    String value = r.getValue(updateClient);
                    return new AbsoluteFile(r.getKey(), value, relPath);
                }
            }
        }
        // A leading ".%" marks a placeholder. If no replacer matched, it is an error rather than a
        // path to resolve against the working directory.
        if (relPath.startsWith(".%")) {
            throw new IOException("Unresolveable Relative Path: " + relPath);
        }

        // A null key marks a plain relative path resolved against the client's working directory.
        return new AbsoluteFile(null, updateClient.getWorkingDirectory().getAbsolutePath(), relPath);

    }

    protected String getProgramData() {
        return getProgramData(logger);
    }

    protected String getProgramFiles() {

        return DesktopSupportWindows.get32BitProgramFiles(logger);
    }

    /**
     * Tries four sources in order and stops at the first folder that exists: PROGRAMDATA or
     * ALLUSERSPROFILE, then "<drive>\\Users\\All Users", then APPDATA with the user segment
     * replaced by "All Users", and last "c:\\ProgramData". Returns null if none exists.
     */
    public static String getProgramData(LogInterface logger) {
        // windows
        String ret = null;

        String[] pathes = new String[] { "PROGRAMDATA", "ALLUSERSPROFILE" };
        try {
            // Environment names are matched case-insensitively by scanning the whole map. The
            // labelled break leaves both loops at the first existing folder, so PROGRAMDATA is
            // preferred over ALLUSERSPROFILE.
            m: for (String s : pathes) {
                for (final Map.Entry<String, String> entr : System.getenv().entrySet()) {

                    if (StringUtils.equalsIgnoreCase(entr.getKey(), s) && StringUtils.isNotEmpty(entr.getValue())) {
                        File programData = new File(entr.getValue());
                        if (programData.exists()) {
                            ret = entr.getValue();
                            break m;
                        }
                    }
                }
            }
        } catch (final Throwable e) {
            if (logger != null) {
                logger.log(e);
            }
        }
        if (StringUtils.isEmpty(ret)) {
            String appdata = System.getenv("APPDATA");
            if (appdata != null) {
                appdata = appdata.substring(0, appdata.indexOf("\\") + 1);
                if (StringUtils.isNotEmpty(appdata)) {
                    ret = appdata + "Users\\All Users";
                    if (new File(ret).exists()) {
                        try {
                            // The canonical form resolves "All Users" to the real folder it points
                            // to. If that fails, the uncanonicalised path is kept.
                            ret = new File(ret).getCanonicalPath();
                        } catch (final Throwable e) {
                            if (logger != null) {
                                logger.log(e);
                            }
                        }
                    } else {
                        ret = null;
                    }
                }
            }
        }
        if (StringUtils.isEmpty(ret)) {
            String appdata = System.getenv("APPDATA");
            String username = System.getenv("USERNAME");
            if (appdata != null && username != null && StringUtils.containsIgnoreCase(appdata, username)) {
                ret = appdata.replace("\\" + username + "\\", "\\All Users\\");
                if (!new File(ret).exists()) {
                    ret = null;
                }
            }

        }
        if (StringUtils.isEmpty(ret)) {
            ret = "c:\\ProgramData";

            if (!new File(ret).exists()) {
                ret = null;
            }
        }
        if (ret != null) {
            // strip trailing separators
            while (ret.endsWith("/") || ret.endsWith("\\")) {
                ret = ret.substring(0, ret.length() - 1);
            }

        }
        return ret;

    }

    /**
     * Like the other per-repository files below, this resolves under root + getStorageBase() +
     * namespace. For example, namespace "main" gives root/cfg/repos/main/revertlistV2.txt.
     */
    @Override
    public File getBackupFile(UpdateClient updateClient) {
        return getResource(getStorageBase() + getRepoNameSpace(updateClient) + "/revertlistV2.txt");

    }

    /**
     * Subclasses can override this to move all per-namespace storage at once.
     */
    protected String getStorageBase() {
        return "cfg/repos/";
    }

    @Override
    public File getFailedCleanupsFile(UpdateClient updateClient) {
        return getResource(getStorageBase() + getRepoNameSpace(updateClient) + "/failedCleanupsV2.txt");

    }

    @Override
    public File getFilelist(UpdateClient updateClient) {
        return getResource(getStorageBase() + getRepoNameSpace(updateClient) + "/filelist.txt");
    }

    @Override
    public String getOptionalConfigPath(UpdateClient updateClient) {

        return getStorageBase() + getRepoNameSpace(updateClient) + "/extensions";
    }

    /**
     * An empty or null path returns the namespace folder itself instead of a child file.
     */
    @Override
    public File getRepoStorageResource(UpdateClient updateClient, String path) {
        if (StringUtils.isEmpty(path)) {
            return getResource(getStorageBase() + getRepoNameSpace(updateClient) + "/");

        }
        return getResource(getStorageBase() + getRepoNameSpace(updateClient) + "/" + path);
    }

    @Override
    public File getRevisionFile(UpdateClient updateClient) {
        return getResource(getStorageBase() + getRepoNameSpace(updateClient) + "/rev");

    }

    @Override
    public File getServerOptionsFilePath(UpdateClient updateClient) {
        return getResource(getStorageBase() + getRepoNameSpace(updateClient) + "/serverOptions.json");
    }

    protected String getRepoNameSpace(UpdateClient updateClient) {
        return updateClient.getSetup().getNamespace();
    }

    /**
     * The temp folder and uid file ignore the namespace, so all repositories share them.
     */
    @Override
    public File getTmpFolder(UpdateClient updateClient) {
        return getResource("tmp/update/");
    }

    @Override
    public File getUIDFile(UpdateClient updateClient) {
        return getResource("cfg/uid");
    }

    /**
     * Resolves against getRoot() on each call, so a later setRoot changes every path built
     * afterwards.
     */
    protected File getResource(String string) {

        return new File(getRoot(), string);
    }

    /**
     * Only existing directories can be protected. The folder must equal, by File.equals on its
     * abstract pathname, the value of a replacer flagged protected.
     */
    @Override
    public boolean isProtectedFolder(UpdateClient client, File file) {
        if (!file.isDirectory()) {
            return false;
        }
        synchronized (replacerListSortedOnKeyLength) {
            for (final ReplacerInterface r : replacerListSortedOnKeyLength) {
                if (r.isProtectedFolder()) {
                    File value = r.getValueAsFile(client);

                    if (value.equals(file)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

}
