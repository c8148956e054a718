// Replacement of the unavailable utility library: read access to a zip file.
package org.jalvirix.utils.zip;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipIOReader {
    private final ZipFile zip;

    public ZipIOReader(final File file) throws IOException {
        this.zip = new ZipFile(file);
    }

    /** The entry of that name, null when the zip has none. */
    public ZipEntry getZipFile(final String name) throws IOException {
        return zip.getEntry(name);
    }

    public void close() throws IOException {
        zip.close();
    }
}
