/*
 * Holds a deduplication mode and a rel string and converts them to and from a versioned binary
 * form. write emits the short 1, then the mode's enum name, then rel, all through AWFCUtils.
 * create collects that output into a byte array. read consumes the same three values in the same
 * order, and throws IOException for any other version or an unknown mode name.
 */
package org.jalvirix.updatesys.transport.exchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.jalvirix.utils.awfc.AWFCUtils;

public class DeduplicationSignature {
    public String getRel() {
        return rel;
    }

    public DeduplicationMode getMode() {
        return mode;
    }

    private final String                 rel;
    private final DeduplicationMode mode;

    public DeduplicationSignature(final DeduplicationMode mode, final String rel) {
        this.mode = mode;
        this.rel = rel;
    }

    public byte[] create() throws IOException {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        write(bos);
        return bos.toByteArray();
    }

    /**
     * read only has a case for version 1 with this field order, so any change to the layout needs
     * a matching new case there.
     */
    public void write(final OutputStream os) throws IOException {
        final AWFCUtils utils = new AWFCUtils(os);
        utils.writeShort(1);
        utils.writeString(mode.name());
        utils.writeString(rel);
    }

    public static DeduplicationSignature read(final InputStream is) throws IOException {
        final AWFCUtils utils = new AWFCUtils(is);
        final int version = utils.readShort();
        switch (version) {
        case 1:
            try {

                // Java evaluates constructor arguments left to right, so the mode name is read
                // before rel, the same order write uses.
                return new DeduplicationSignature(DeduplicationMode.valueOf(utils.readString()), utils.readString());
            } catch (final IllegalArgumentException e) {
                throw new IOException("Unsupported DeduplicationMode", e);
            }
        default:
            break;
        }
        // Reached for every version other than 1; version 2, for example, gives the message
        // "Unsupported DeduplicationSignature version=2".
        throw new IOException("Unsupported DeduplicationSignature version=" + version);
    }
}
