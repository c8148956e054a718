/*
 * Builds and checks signature records for an update file or directory. create writes
 * CRLF-separated text: the type letter F or D, the revision and a Base64 signature. File records
 * in V2 mode add a trailing "V2" line. The signed payload joins type, revision and the normalized
 * path; V2 file payloads also append the hex SHA-256 of the contents, while V1 hands the file
 * itself plus the header bytes to AWSign. verify reads the ".updateSignature" record beside the
 * target, checks type and revision, then picks V1 or V2 by the fourth line. getSHA256 caches the
 * digest in fileSHA256, which both create and verify use.
 */
package org.jalvirix.updatesys.transport.exchange;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Arrays;

import org.jalvirix.exceptions.WTFException;
import org.jalvirix.utils.IO;
import org.jalvirix.utils.Regex;
import org.jalvirix.utils.crypto.AWSign;
import org.jalvirix.utils.crypto.SignatureViolationException;
import org.jalvirix.utils.encoding.Base64;
import org.jalvirix.utils.formatter.HexFormatter;

public class UpdateSignature {
    /**
     * Every signed payload and output array is encoded with this charset, so create and verify
     * produce identical bytes for the same fields.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private final File           file;

    private final int            revision;
    private final String         path;

    /**
     * While false, create writes V2 file signatures; setting it true makes create write the V1
     * layout.
     */
    private boolean              compatibilityModeV1 = false;
    /**
     * Content hash, either preset by the four-argument constructor or filled lazily on the first
     * getSHA256 call.
     */
    private byte[]               fileSHA256          = null;

    public UpdateSignature(File file, int revision, final String path) {
        this(file, revision, path, null);
    }

    public UpdateSignature(File file, int revision, final String path, byte[] fileSHA256) {
        this.file = file;
        this.revision = revision;
        // Only one trailing slash is removed, so "a/b/" and "a/b" sign the same payload, while
        // "a//" becomes "a/"; a null path throws here.
        this.path = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        this.fileSHA256 = fileSHA256;
    }

    /**
     * For a file at revision 7 in V2 mode the result is "F", "7", the Base64 signature and "V2",
     * joined by CRLF; directory and V1 records have only the first three lines.
     */
    public byte[] create(PrivateKey privateKey) throws UnsupportedEncodingException, SignatureViolationException, IOException, NoSuchAlgorithmException, InterruptedException {
        final StringBuilder sb = new StringBuilder();
        if (this.isFile()) {
            sb.append("F\r\n");
        } else {
            sb.append("D\r\n");
        }
        sb.append(revision);
        sb.append("\r\n");
        if (this.isFile()) {
            if (this.isCompatibilityModeV1()) {
                final String toSign = "F\r\n" + revision + "\r\n" + path;
                final byte[] oldSignature = AWSign.createSign(file, privateKey, true, toSign.getBytes(UTF8));
                sb.append(Base64.encodeToString(oldSignature, false));
            } else {
                // Return V2 signatures by default.
                final String toSign = "F\r\n" + revision + "\r\n" + path + "\r\n" + HexFormatter.byteArrayToHex(this.getSHA256());

                // The payload binds the contents through the hex hash, e.g.
                // "F\r\n7\r\n<path>\r\n<64 hex chars>"; getSHA256 may read the whole file at this
                // point.
                final byte[] v2Signature = AWSign.createSign(toSign.getBytes(UTF8), privateKey, true);
                sb.append(Base64.encodeToString(v2Signature, false));
                // verify selects the V2 payload layout only when this fourth line reads exactly
                // "V2".
                sb.append("\r\n").append("V2");
            }
        } else {
            // Directory payloads cover only type, revision and path; there are no contents to
            // hash.
            final String toSign = "D\r\n" + revision + "\r\n" + path;
            final byte[] pathSignature = AWSign.createSign(toSign.getBytes(UTF8), privateKey, true);
            sb.append(Base64.encodeToString(pathSignature, false));
        }
        return sb.toString().getBytes(UTF8);
    }

    public InputStream getInputstream() throws IOException {
        return new FileInputStream(file);
    }

    /**
     * Returns the cached value as is, even if the file changed since. Otherwise it streams the
     * file through a DigestInputStream in 32767-byte chunks, checks for interruption after each
     * read, and caches the result; directories throw.
     */
    public byte[] getSHA256() throws IOException, InterruptedException {
        if (this.fileSHA256 != null) {
            // Return cached hash
            return this.fileSHA256;
        }
        if (!this.isFile()) {
            throw new WTFException("SHA256 of directory!?");
        }
        final InputStream is = this.getInputstream();
        try {
            final MessageDigest md = MessageDigest.getInstance("SHA-256");
            final DigestInputStream dis = new DigestInputStream(is, md);
            final byte[] buffer = new byte[32767];
            // The digest is updated as a side effect of reading; the buffer contents are never
            // looked at.
            while (dis.read(buffer) != -1) {
                // Thread.interrupted clears the flag while testing it, so the thrown
                // InterruptedException is what carries the interruption to the caller.
                if (Thread.interrupted()) {
                    dis.close();
                    throw new InterruptedException();
                }
            }
            this.fileSHA256 = dis.getMessageDigest().digest();
            return this.fileSHA256;
        } catch (final NoSuchAlgorithmException e) {
            // Wrapped so callers only deal with IOException.
            throw new IOException(e);
        } finally {
            // Closing the underlying stream releases the file on every exit path; errors from
            // close are ignored.
            if (is != null) {
                try {
                    is.close();
                } catch (final Throwable e) {
                }
            }
        }
    }

    public boolean isCompatibilityModeV1() {
        return compatibilityModeV1;
    }

    public boolean isFile() {
        // Reads the filesystem on each call, so a path that does not exist counts as a directory
        // and gets "D" records.
        return file.isFile();
    }

    /**
     * The record path is the target's absolute path plus ".updateSignature", e.g. "/x/a.jar" gives
     * "/x/a.jar.updateSignature".
     */
    public String readSignatureString() throws IOException {
        // the signature file is next to the original file, and ends with *.updateSignature
        return IO.readFileToTrimmedString(new File(file.getAbsolutePath() + ".updateSignature"));
    }

    public void setCompatibilityModeV1(boolean compatibilityModeV1) {
        this.compatibilityModeV1 = compatibilityModeV1;
    }

    /**
     * The record needs at least three lines: type, revision and Base64 signature. Type and
     * revision are checked before any cryptographic check.
     */
    public void verify(PublicKey key) throws SignatureViolationException, InterruptedException {
        InputStream is = null;
        String sha256 = null;
        try {
            final String[] lines = Regex.getLines(this.readSignatureString());
            final boolean isFile = lines[0].equals("F");
            final int signatureRevision = Integer.parseInt(lines[1]);
            final byte[] signature = Base64.decode(lines[2]);
            if (isFile() != isFile) {
                throw new SignatureViolationException(Arrays.toString(lines) + " does not match " + (file == null ? path : file) + "(File/Folder mismatch)");
            }
            // A record revision of -1 matches any revision; otherwise it must be equal, e.g.
            // record 7 against revision 8 fails.
            if (signatureRevision != -1 && signatureRevision != revision) {
                throw new SignatureViolationException(Arrays.toString(lines) + " does not match " + (file == null ? path : file) + " (Revision Mismatch " + revision + "!=" + signatureRevision + ")");
            }
            if (isFile()) {
                if (lines.length >= 4 && "V2".equals(lines[3])) {
                    sha256 = HexFormatter.byteArrayToHex(this.getSHA256());
                    // V2 uses this object's revision, which equals the record's revision unless
                    // the record said -1.
                    final String toSign = "F\r\n" + revision + "\r\n" + path + "\r\n" + sha256;
                    AWSign.verify(toSign.getBytes(UTF8), key, signature, true);
                } else {
                    // V1 and directory payloads use the record's revision, so a "-1" record is
                    // checked against "-1" in the payload.
                    final String toSign = "F\r\n" + signatureRevision + "\r\n" + path;
                    AWSign.verify(is = this.getInputstream(), key, signature, true, toSign.getBytes(UTF8));
                }
            } else {
                final String toSign = "D\r\n" + signatureRevision + "\r\n" + path;
                AWSign.verify(toSign.getBytes(UTF8), key, signature, true);
            }
        } catch (final SignatureViolationException e) {
            // The message is rebuilt to carry the path and hash; sha256 stays null unless the V2
            // branch computed it.
            if (e.getCause() == null) {
                throw new SignatureViolationException("Path:" + path + "|SHA-256:" + sha256 + "|" + e.getMessage());
            } else {
                throw new SignatureViolationException("Path:" + path + "|SHA-256:" + sha256, e.getCause());
            }
        } catch (final IOException e) {
            // Failures reading the record or the file are also reported as signature violations.
            throw new SignatureViolationException("Path:" + path + "|SHA-256:" + sha256, e);
        } finally {
            try {
                is.close();
            } catch (final Throwable e) {
            }
        }
    }
}
