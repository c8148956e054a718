package org.fenreto.update;

import java.io.File;

import org.jalvirix.updatesys.client.FileAccessHandler;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.utils.ExtIOException;
import org.jalvirix.utils.logging2.LogInterface;

/**
 * The file "rev" in the working directory, holding the installed revision number as text.
 */
public class RevFile extends File {
    private final File jdJar;
    private final UpdateClient updateClient;
    private final FileAccessHandler fileSystem;

    public RevFile(UpdateClient updateClient, File workingDirectory) {
        super(workingDirectory, "rev");
        jdJar = new File(workingDirectory, "FenreTo.jar");
        this.updateClient = updateClient;
        this.fileSystem = updateClient.getFileSystem();
    }

    /**
     * Returns -1 if the rev file or FenreTo.jar is missing, or if the content cannot be read
     * or parsed as an int. A rev file without the jar counts as no revision.
     */
    public int read() {
        if (this.exists() && jdJar.exists()) {
            try {
                String value = fileSystem.secureReadFileToString(this);
                return Integer.parseInt(value.trim());
            } catch (Exception e) {

                return -1;
            }
        } else {
            return -1;
        }
    }

    /**
     * Stores the revision as its decimal UTF-8 text, e.g. 42 becomes "42".
     */
    public void write(int destRevision) throws ExtIOException {
        LogInterface logger = updateClient.getLogger();
        if (logger != null) {
            logger.info("Write " + this + ": " + destRevision);
        }

        fileSystem.secureWrite(this, String.valueOf(destRevision).getBytes(UpdateClient.UTF8), true);

    }
}
