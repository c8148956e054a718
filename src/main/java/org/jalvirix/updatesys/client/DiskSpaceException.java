/*
 * Install failure for insufficient disk space, built either for one file and a required byte count
 * or for a whole map of per-file space changes.
 */
package org.jalvirix.updatesys.client;

import java.io.File;
import java.util.Map;

import org.jalvirix.updatesys.transport.exchange.DiskSpaceChanges;

public class DiskSpaceException extends InstallException {
    private final File file;

    private final long           requiredBytes;
    private final Map<File, DiskSpaceChanges> map;

    public Map<File, DiskSpaceChanges> getMap() {
        return map;
    }

    /**
     * Single-file form. The map stays null, which is how callers can tell the two forms apart.
     */
    public DiskSpaceException(UpdateClient updateClient, final File file, final long needed) {
        super(updateClient, "Not enough space on " + file + ", " + needed + " bytes required!");
        map = null;
        requiredBytes = needed;
        this.file = file;
    }

    /**
     * Map form. A file of null and a requiredBytes of -1 mean "not applicable", and the totals
     * live only in the map.
     */
    public DiskSpaceException(UpdateClient updateClient, final Map<File, DiskSpaceChanges> badMap) {
        super(updateClient, "Additional Space required: " + badMap);
        map = badMap;
        file = null;
        requiredBytes = -1;
    }

    public long getRequiredBytes() {
        return requiredBytes;
    }

    public File getFile() {
        return file;
    }

}
