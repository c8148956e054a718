/*
 * Client-specific file locations are resolved from a settable root directory, and relative paths
 * are turned into AbsoluteFile values for a given client.
 */
package org.jalvirix.updatesys.client;

import java.io.File;
import java.io.IOException;

/**
 * Manages static and working pathes of the updatesystem client instances
 */
public interface PathBuilder {

    /**
     * Supplies a key and its value, as a string or as an AbsoluteFile, and says whether that value
     * is a protected folder.
     */
    interface ReplacerInterface {

        String getKey();

        String getValue(UpdateClient client);

        boolean isProtectedFolder();

        AbsoluteFile getValueAsFile(UpdateClient client);

    }

    File getRoot();

    void setRoot(File root);

    File getBackupFile(UpdateClient client);

    File getFailedCleanupsFile(UpdateClient client);

    File getFilelist(UpdateClient client);

    File getRevisionFile(UpdateClient client);

    File getTmpFolder(UpdateClient client);

    File getUIDFile(UpdateClient client);

    AbsoluteFile fromRelPath(UpdateClient client, String relPath) throws IOException;

    File getServerOptionsFilePath(UpdateClient client) ;

    String getOptionalConfigPath(UpdateClient client) ;

    File getRepoStorageResource(UpdateClient client, String name);

    boolean isProtectedFolder(UpdateClient client, File parent);

}
