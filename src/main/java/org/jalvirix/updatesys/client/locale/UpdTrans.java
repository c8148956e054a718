/*
 * Gives the update client's fixed English error texts through one shared instance reached by I();
 * each getter builds its sentence from the files it is passed, using their toString.
 */
package org.jalvirix.updatesys.client.locale;

import java.io.File;

/**
 * The update client's error texts.
 */
public class UpdTrans {
    /**
     * Created once when the class loads, so I() never returns null and every caller shares it.
     */
    private static final UpdTrans INSTANCE = new UpdTrans();

    public static UpdTrans I() {
        return INSTANCE;
    }

    public String getErrorCannotCreateFolders() {
        return "Cannot create the folder.";
    }

    public String getErrorCannotCreateFoldersFileExists() {
        return "Cannot create the folder: a file of the same name exists.";
    }

    public String getErrorCannotMoveNonExistingFile(File src, File dest) {
        return "Cannot move " + src + " to " + dest + ": " + src + " does not exist.";
    }

    public String getErrorCannotWriteFile(File file) {
        return "Cannot write " + file + ".";
    }

    public String getErrorCouldNotDeleteFILE(File file) {
        return "Could not delete " + file + ".";
    }

    public String getErrorCouldNotMoveFILEAtoFILEB(File src, File dest) {
        return "Could not move " + src + " to " + dest + ".";
    }

    /**
     * The argument order matters: dest is the file to restore, and backup is the one reported as
     * missing.
     */
    public String getErrorCouldNotRestoreFILEAbecauseFILEBdoesNotExist(File dest, File backup) {
        return "Could not restore " + dest + " because " + backup + " does not exist.";
    }

    public String getErrorUnknownEntry() {
        return "Unknown entry in the backup file.";
    }
}
