package org.jalvirix.updatesys.client.serveroptions;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jalvirix.storage.JSonMapperException;
import org.jalvirix.storage.JSonStorage;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.client.extensions.CompiledServerOptions;

/**
 * The ServerOptions (as JSON text) of the installed paths, by relative path ('/' separated, without
 * the ".serverOptions" suffix), kept at PathBuilder.getServerOptionsFilePath. Besides the whole set
 * it records what one installation added or changed (new entries) and removed (removed entries,
 * with their last value), so the extension manager can decide which files to keep.
 */
public class ServerOptionsManager {
    private static final TypeRef<LinkedHashMap<String, String>> MAP            = new TypeRef<LinkedHashMap<String, String>>() {
                                                                               };
    private final UpdateClient                                  updateClient;
    private final File                                          file;
    private final LinkedHashMap<String, String>                 all            = new LinkedHashMap<String, String>();
    private final LinkedHashMap<String, String>                 newEntries     = new LinkedHashMap<String, String>();
    private final LinkedHashMap<String, String>                 removedEntries = new LinkedHashMap<String, String>();

    /**
     * Reads the stored set. A missing file is an empty set.
     */
    public ServerOptionsManager(final UpdateClient updateClient) throws IOException {
        this.updateClient = updateClient;
        this.file = updateClient.getPathBuilder().getServerOptionsFilePath(updateClient);
        if (file.isFile()) {
            final String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            try {
                final Map<String, String> stored = JSonStorage.restoreFromString(json, MAP);
                if (stored != null) {
                    all.putAll(stored);
                }
            } catch (JSonMapperException e) {
                throw new IOException("Bad server options file " + file, e);
            }
        }
    }

    public UpdateClient getUpdateClient() {
        return updateClient;
    }

    private static String normalize(final String path) {
        return path.replace('\\', '/');
    }

    /**
     * Sets the options of a path (new or changed).
     */
    public synchronized void addServerOption(final String path, final String json) {
        final String key = normalize(path);
        all.put(key, json);
        removedEntries.remove(key);
        newEntries.put(key, json);
    }

    /**
     * Drops the options of a path. Does nothing if it has none.
     */
    public synchronized void removeServerOption(final String path) {
        final String key = normalize(path);
        final String old = all.remove(key);
        newEntries.remove(key);
        if (old != null) {
            removedEntries.put(key, old);
        }
    }

    public synchronized Map<String, String> getAll() {
        return new LinkedHashMap<String, String>(all);
    }

    public synchronized Map<String, String> getNewEntries() {
        return new LinkedHashMap<String, String>(newEntries);
    }

    public synchronized Map<String, String> getRemovedEntries() {
        return new LinkedHashMap<String, String>(removedEntries);
    }

    public CompiledServerOptions compile() {
        return new CompiledServerOptions(this);
    }

    /**
     * Writes the whole set to its file.
     */
    public void save() throws IOException {
        final String json;
        synchronized (this) {
            json = JSonStorage.serializeToJson(all);
        }
        updateClient.getFileSystem().secureWrite(file, json.getBytes(StandardCharsets.UTF_8), true);
    }
}
