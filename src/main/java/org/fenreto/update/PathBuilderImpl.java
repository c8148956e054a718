/*
 * Path builder that keeps update metadata under "update/versioninfo/" and, when built, moves any
 * content of the older "cfg/versioninfo" folder there. The move copies each file, deletes the
 * source and prunes emptied folders. If it fails partway, the rest stays in the old folder and is
 * moved again the next time a builder is created.
 */
package org.fenreto.update;

import java.io.File;
import java.io.IOException;

import org.jalvirix.updatesys.client.DefaultPathBuilder;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.Files;
import org.jalvirix.utils.IO;

public class PathBuilderImpl extends DefaultPathBuilder {
    public static final String BASE             = "update/versioninfo/";

    public PathBuilderImpl(UpdateClient client) {
        super(client);
        File old = Application.getResource("cfg/versioninfo");
        // getStorageBase is overridden, so this resolves under BASE.
        File newStorage = Application.getResource(getStorageBase());
        if (old.exists()) {
            // found old filestructure. migrate it
            newStorage.getParentFile().mkdirs();
            try {
                copyFolderAndDeleteRecursive(old, newStorage, true);
                // cleanup
                old.delete();

            } catch (IOException e) {
                // Errors go to the logger when one exists, otherwise their stack trace goes to
                // standard error.
                if (logger != null) {

                    logger.log(e);
                } else {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Moves every file below src to the same relative path below dest.
     */
    public static void copyFolderAndDeleteRecursive(final File src, final File dest, final boolean overwriteFiles) throws IOException {

        Files.walkThroughStructure(new Files.AbstractHandler<IOException>() {

            @Override
            public void onFile(File f) throws IOException {
                String path = Files.getRelativePath(src, f);
                // A null relative path means f cannot be placed under src, and the whole walk
                // aborts.
                if (path == null) {
                    throw new IOException("No rel Path " + src + "-" + f);

                }
                if (f.isDirectory()) {
                    // Directories are recreated under dest, not moved.
                    new File(dest, path).mkdirs();
                } else {
                    File dst = new File(dest, path);
                    // With overwriteFiles an existing target is deleted first; if that fails, the
                    // walk aborts with an IOException.
                    if (overwriteFiles && dst.exists()) {
                        if (!dst.delete()) {
                            throw new IOException("Cannot overwrite " + dst);
                        }
                    }

                    IO.copyFile(f, dst);
                    // The source file goes after the copy, and its parent folder is removed once
                    // empty, so folders are pruned as their last file leaves.
                    f.delete();
                    f.getParentFile().delete();
                }

            }

        }, src);
    }

    @Override
    protected String getStorageBase() {
        return BASE;
    }
}
