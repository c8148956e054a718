package org.jalvirix.updatesys.transport.exchange;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.jalvirix.storage.JSonMapperException;
import org.jalvirix.storage.JSonStorage;
import org.jalvirix.storage.Storable;
import org.jalvirix.storage.TypeRef;

/**
 * Content of a "*.removed" entry of a jar diff: which path of the local jar goes away. The entry
 * holds this object as UTF-8 JSON, e.g. {"path":"org/x/Old.class","mode":"FILE"}.
 */
public class RemovedJarFile implements Storable {
    public static final TypeRef<RemovedJarFile> TYPE = new TypeRef<RemovedJarFile>(RemovedJarFile.class) {
    };

    public static enum Mode {
        /** the file entry named by path */
        FILE,
        /** the folder entry named by path, not its content */
        DIRECTORY,
        /** every entry whose name starts with path */
        RECURSIVE
    }

    private String path;
    private Mode   mode;

    public RemovedJarFile() {
    }

    public RemovedJarFile(final String path, final Mode mode) {
        this.path = path;
        this.mode = mode;
    }

    /**
     * Reads the rest of the entry stream. The stream is not closed.
     */
    public static RemovedJarFile readZipEntry(final InputStream is) throws IOException {
        final String json = new String(is.readAllBytes(), StandardCharsets.UTF_8);
        final RemovedJarFile ret;
        try {
            ret = JSonStorage.restoreFromString(json, TYPE);
        } catch (JSonMapperException e) {
            throw new IOException("Bad removed entry: " + json, e);
        }
        if (ret == null || ret.getPath() == null || ret.getMode() == null) {
            throw new IOException("Bad removed entry: " + json);
        }
        return ret;
    }

    public String getPath() {
        return path;
    }

    public void setPath(final String path) {
        this.path = path;
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode(final Mode mode) {
        this.mode = mode;
    }
}
