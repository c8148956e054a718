/*
 * Checks JarDeltaMerge.mergeJarDelta, which writes a result jar from a local jar and a diff jar.
 * The diff's entries replace or add to the local ones, and its Main-Class wins. ".removed" entries
 * holding a path and a mode delete one file or a whole folder. Updated names go to a callback, and
 * the diff is deleted on success. When the result file cannot be closed, the merge throws and the
 * diff is kept.
 */
package org.jalvirix.updatesys.client.jardelta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.jalvirix.updatesys.client.DefaultFileAccessNIOHandler;
import org.jalvirix.updatesys.client.FileAccessHandler;
import org.jalvirix.updatesys.client.TestPackage;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.utils.ExtIOException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JarDeltaMergeTest {
    @TempDir
    File dir;

    /**
     * The varargs alternate entry name and content. A null content gives an entry without data,
     * used for folders like "dir/".
     */
    private File jar(String name, String mainClass, String... pathsAndContents) throws IOException {
        final File file = new File(dir, name);
        final Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, mainClass);
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file), manifest)) {
            for (int i = 0; i < pathsAndContents.length; i += 2) {
                out.putNextEntry(new JarEntry(pathsAndContents[i]));
                if (pathsAndContents[i + 1] != null) {
                    out.write(pathsAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
                }
                out.closeEntry();
            }
        }
        return file;
    }

    private static Map<String, String> read(File file) throws IOException {
        final TreeMap<String, String> ret = new TreeMap<String, String>();
        try (JarFile jar = new JarFile(file)) {
            // Collections.list turns the entries into a list for the loop.
            for (JarEntry e : Collections.list(jar.entries())) {
                ret.put(e.getName(), e.isDirectory() ? "<dir>" : new String(jar.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
            }
            // Stored as a map key so the comparison also covers the manifest's main class.
            ret.put("Main-Class", jar.getManifest().getMainAttributes().getValue(Attributes.Name.MAIN_CLASS));
        }
        // The manifest's text is dropped; only its main class, added above, is compared.
        ret.remove("META-INF/MANIFEST.MF");
        return ret;
    }

    @Test
    void mergesADiffWithRemovedEntriesIntoTheLocalJar() throws Exception {
        final File local = jar("local.jar", "Old", "keep.txt", "keep", "change.txt", "old", "gone.txt", "gone", "dir/", null, "dir/a.txt", "a", "purge/", null, "purge/one.txt", "1");
        // gone.txt.removed deletes one FILE, and purge.removed deletes "purge/" RECURSIVE,
        // including purge/one.txt.
        final File diff = jar("diff.jar", "New", "change.txt", "new", "new.txt", "n", //
                "gone.txt.removed", "{\"path\":\"gone.txt\",\"mode\":\"FILE\"}", //
                "purge.removed", "{\"path\":\"purge/\",\"mode\":\"RECURSIVE\"}");
        // The result goes under the client's install root.
        final File result = new File(dir, "app/result.jar");
        final UpdateClient client = new UpdateClient(TestPackage.setup("APP"), TestPackage.builder(new File(dir, "app"), new File(dir, "state")));
        final List<String> updated = new ArrayList<String>();

        new JarDeltaMerge(diff, local, result, updated::add).mergeJarDelta(client);

        final Map<String, String> expected = new TreeMap<String, String>();
        expected.put("Main-Class", "New");
        expected.put("keep.txt", "keep");
        expected.put("change.txt", "new");
        expected.put("new.txt", "n");
        // dir/ stays even though the diff leaves it out; only the named removals drop entries.
        expected.put("dir/", "<dir>");
        expected.put("dir/a.txt", "a");
        assertEquals(expected, read(result));
        // containsAll lets the callback report further names too.
        assertTrue(updated.containsAll(List.of("change.txt", "new.txt")));
        // A merge that succeeds deletes the diff.
        assertFalse(diff.exists());
    }

    @Test
    void aResultThatCannotBeCompletedFailsTheMergeAndKeepsTheDiff() throws Exception {
        final File local = jar("local.jar", "Old", "a.txt", "old");
        final File diff = jar("diff.jar", "New", "a.txt", "new");
        // the result's file cannot be closed, as on a full disk
        final DefaultFileAccessNIOHandler fileSystem = new DefaultFileAccessNIOHandler(null) {
            @Override
            public FileOutputStream openFileOutputStream(File file, boolean append) throws ExtIOException {
                try {
                    return new FileOutputStream(file, append) {
                        @Override
                        public void close() throws IOException {
                            super.close();
                            throw new IOException("No space left on device");
                        }
                    };
                } catch (FileNotFoundException e) {
                    // Wrapped as a LOCAL ExtIOException to fit the overridden method's signature.
                    throw new ExtIOException(e, ExtIOException.IOExceptionType.LOCAL);
                }
            }
        };
        final UpdateClient client = new UpdateClient(TestPackage.setup("APP"), TestPackage.builder(new File(dir, "app"), new File(dir, "state"))) {
            @Override
            public FileAccessHandler getFileSystem() {
                // The merge reaches this handler through the client.
                return fileSystem;
            }
        };
        assertThrows(IOException.class, () -> new JarDeltaMerge(diff, local, new File(dir, "app/result.jar"), null).mergeJarDelta(client));
        // A failed merge leaves the diff in place.
        assertTrue(diff.exists());
    }
}
