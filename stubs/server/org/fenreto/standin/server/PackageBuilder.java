// Stand-in for the update server's package builder: the difference of two revision folders as one signed AWFC package.
package org.fenreto.standin.server;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.jalvirix.storage.JSonStorage;
import org.jalvirix.updatesys.transport.exchange.Constants;
import org.jalvirix.updatesys.transport.exchange.JarSignature;
import org.jalvirix.updatesys.transport.exchange.ServerOptions;
import org.jalvirix.updatesys.transport.exchange.UpdateSignature;
import org.jalvirix.utils.awfc.AWFCEntry;
import org.jalvirix.utils.awfc.AWFCOutputStream;
import org.jalvirix.utils.formatter.HexFormatter;

/**
 * Plans the entries that take a client from the base folder (null: the client has nothing) to the target folder, in
 * the order of the package entries that UpdateClient's class comment states: path order (folders before their content), removals as "x.removed",
 * and right before each folder or file its sidecars (x.serverOptions, x.clientOptions, each after its own signature)
 * and its signature (x.jarSignature for jars, else x.updateSignature), signed for the target revision. Each folder
 * counts only the paths that a client with the given extension ids gets (see list).
 */
class PackageBuilder {
    private static final String[] SIDECARS = { Constants.SERVER_OPTIONS, Constants.CLIENT_OPTIONS };

    private enum Kind {
        UPDATE_SIGNATURE,
        JAR_SIGNATURE,
        FOLDER,
        FILE,
        REMOVED
    }

    private static class Entry {
        private final String name;
        private final Kind   kind;
        private final File   source;
        private final String path;

        private Entry(String name, Kind kind, File source, String path) {
            this.name = name;
            this.kind = kind;
            this.source = source;
            this.path = path;
        }
    }

    private final TreeMap<String, File> base;
    private final TreeMap<String, File> target;
    private final int                   destRevision;
    private final List<Entry>           plan        = new ArrayList<Entry>();
    private final HashSet<String>       removedDirs = new HashSet<String>();

    /**
     * @param baseIds
     *            the extension ids the client has
     * @param targetIds
     *            the extension ids the client is to have
     */
    PackageBuilder(File baseFolder, Set<String> baseIds, File targetFolder, Set<String> targetIds, int destRevision) throws IOException {
        this.base = list(baseFolder, baseIds);
        this.target = list(targetFolder, targetIds);
        this.destRevision = destRevision;
        final TreeSet<String> paths = new TreeSet<String>(base.keySet());
        paths.addAll(target.keySet());
        for (final String path : paths) {
            if (!isSidecarOfKnownPath(path)) {
                planPath(path);
            }
        }
    }

    private static TreeMap<String, File> list(File folder, Set<String> ids) throws IOException {
        final TreeMap<String, File> ret = new TreeMap<String, File>();
        if (folder != null) {
            list(folder, "", null, ids, ret);
        }
        return ret;
    }

    /**
     * Leaves out a path (with its sidecars and content) whose server options, its own x.serverOptions or a folder's
     * above it, name extension ids in their parentIDList, unless ids holds one of them.
     */
    private static void list(File folder, String prefix, Set<String> inheritedIds, Set<String> ids, TreeMap<String, File> ret) throws IOException {
        final File[] children = folder.listFiles();
        if (children != null) {
            for (final File child : children) {
                final Set<String> parentIds = parentIds(folder, child.getName(), inheritedIds);
                if (parentIds != null && Collections.disjoint(parentIds, ids)) {
                    continue;
                }
                final String path = prefix + child.getName();
                ret.put(path, child);
                if (child.isDirectory()) {
                    list(child, path + "/", parentIds, ids, ret);
                }
            }
        }
    }

    /**
     * @return the extension ids of the path's own server options and of the folders above it, null when none name any
     */
    private static Set<String> parentIds(File folder, String name, Set<String> inheritedIds) throws IOException {
        String owner = name;
        for (final String suffix : SIDECARS) {
            if (owner.endsWith(suffix)) {
                owner = owner.substring(0, owner.length() - suffix.length());
            }
        }
        final File file = new File(folder, owner + Constants.SERVER_OPTIONS);
        final ServerOptions options = file.isFile() ? JSonStorage.restoreFromString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), ServerOptions.TYPE) : null;
        if (options == null || options.getParentIDList() == null) {
            return inheritedIds;
        }
        final HashSet<String> ret = new HashSet<String>(options.getParentIDList());
        if (inheritedIds != null) {
            ret.addAll(inheritedIds);
        }
        return ret;
    }

    private boolean isSidecarOfKnownPath(String path) {
        for (final String suffix : SIDECARS) {
            if (path.endsWith(suffix)) {
                final String owner = path.substring(0, path.length() - suffix.length());
                return base.containsKey(owner) || target.containsKey(owner);
            }
        }
        return false;
    }

    private void planPath(String path) throws IOException {
        final File old = base.get(path);
        final File now = target.get(path);
        if (old != null && (now == null || old.isDirectory() != now.isDirectory())) {
            planRemoval(path, old);
        }
        final boolean send = now != null && (old == null || old.isDirectory() != now.isDirectory() || now.isFile() && !sameContent(old, now));
        for (final String suffix : SIDECARS) {
            final String sidecar = path + suffix;
            final File oldSidecar = base.get(sidecar);
            final File newSidecar = target.get(sidecar);
            if (newSidecar != null && newSidecar.isFile()) {
                if (send || oldSidecar == null || !sameContent(oldSidecar, newSidecar)) {
                    add(sidecar, Kind.UPDATE_SIGNATURE, newSidecar);
                    add(sidecar, Kind.FILE, newSidecar);
                }
            } else if (oldSidecar != null && Constants.SERVER_OPTIONS.equals(suffix)) {
                // stored options are dropped; client options are not kept on the client
                add(sidecar, Kind.REMOVED, null);
            }
        }
        if (send) {
            if (now.isDirectory()) {
                add(path, Kind.UPDATE_SIGNATURE, now);
                add(path, Kind.FOLDER, now);
            } else {
                add(path, path.endsWith(Constants.FILE_EXT_JAR) && isZip(now) ? Kind.JAR_SIGNATURE : Kind.UPDATE_SIGNATURE, now);
                add(path, Kind.FILE, now);
            }
        }
    }

    private void planRemoval(String path, File old) {
        final boolean serverOptions = path.endsWith(Constants.SERVER_OPTIONS);
        if (path.endsWith(Constants.CLIENT_OPTIONS) || !serverOptions && isInRemovedDir(path)) {
            // a removed folder goes aside with all its content
            return;
        }
        add(path, Kind.REMOVED, null);
        if (old.isDirectory()) {
            removedDirs.add(path);
        }
    }

    private boolean isInRemovedDir(String path) {
        for (int i = path.indexOf('/'); i > 0; i = path.indexOf('/', i + 1)) {
            if (removedDirs.contains(path.substring(0, i))) {
                return true;
            }
        }
        return false;
    }

    private void add(String path, Kind kind, File source) {
        final String name;
        switch (kind) {
        case UPDATE_SIGNATURE:
            name = path + Constants.FILE_EXT_UPDATESIGNATURE;
            break;
        case JAR_SIGNATURE:
            name = path + Constants.FILE_EXT_JARSIGNATURE;
            break;
        case REMOVED:
            name = path + Constants.FILE_EXT_REMOVEDFILE;
            break;
        default:
            name = path;
        }
        plan.add(new Entry(name, kind, source, path));
    }

    private static boolean sameContent(File a, File b) throws IOException {
        return a.isFile() && b.isFile() && a.length() == b.length() && MessageDigest.isEqual(sha256(a), sha256(b));
    }

    private static byte[] sha256(File file) throws IOException {
        try {
            return MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath()));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static boolean isZip(File file) {
        try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(file)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    boolean isEmpty() {
        return plan.isEmpty();
    }

    /**
     * @return the bytes of the files the package installs
     */
    long getContentSize() {
        long ret = 0;
        for (final Entry e : plan) {
            if (e.kind == Kind.FILE) {
                ret += e.source.length();
            }
        }
        return ret;
    }

    /**
     * @return a short hex digest of the plan (names, sizes, change times), so an unchanged plan finds its package again
     */
    String getFingerprint() {
        try {
            final MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(String.valueOf(destRevision).getBytes(StandardCharsets.UTF_8));
            for (final Entry e : plan) {
                final String line = "\n" + e.kind + "|" + e.name + (e.source != null && e.source.isFile() ? "|" + e.source.length() + "|" + e.source.lastModified() : "");
                md.update(line.getBytes(StandardCharsets.UTF_8));
            }
            return HexFormatter.byteArrayToHex(md.digest()).substring(0, 16);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Writes the package to dst (through a temporary file, so dst appears complete).
     */
    void write(File dst, PrivateKey key) throws Exception {
        final File tmp = new File(dst.getPath() + ".part");
        try (AWFCOutputStream out = new AWFCOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)))) {
            for (final Entry e : plan) {
                switch (e.kind) {
                case UPDATE_SIGNATURE:
                    put(out, e.name, new UpdateSignature(e.source, destRevision, e.path).create(key));
                    break;
                case JAR_SIGNATURE:
                    put(out, e.name, new JarSignature(e.source, destRevision, e.path).create(key));
                    break;
                case FOLDER:
                    out.putNextEntry(new AWFCEntry(e.name, 0, false));
                    out.closeEntry();
                    break;
                case FILE:
                    out.putNextEntry(new AWFCEntry(e.name, e.source.length(), true));
                    copy(e.source, out);
                    out.closeEntry();
                    break;
                case REMOVED:
                    put(out, e.name, new byte[0]);
                    break;
                }
            }
        }
        Files.move(tmp.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private static void put(AWFCOutputStream out, String name, byte[] data) throws IOException {
        out.putNextEntry(new AWFCEntry(name, data.length, true));
        out.write(data);
        out.closeEntry();
    }

    private static void copy(File file, OutputStream out) throws IOException {
        Files.copy(file.toPath(), out);
    }
}
