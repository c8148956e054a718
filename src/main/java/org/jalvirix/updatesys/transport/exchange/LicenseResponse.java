/*
 * Carries the result of a license lookup as a server response with status LIC1. The String[]
 * constructor and getBytes mirror the same CRLF-separated text: status, license code, and, for
 * VALID only, the license, creation timestamp, expiry timestamp and signature. Non-VALID codes
 * leave license, timestamps and signature at their defaults.
 */
package org.jalvirix.updatesys.transport.exchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.jalvirix.updatesys.transport.exchange.json.ServerJsonResponse;

public class LicenseResponse extends ServerResponse {

    public byte[] getLicense() {
        return license;
    }

    public long getCreationTimeStamp() {
        return creationTimeStamp;
    }

    public long getExpireTimeStamp() {
        return expireTimeStamp;
    }

    public String getSignature() {
        return signature;
    }

    public LicenseCode getLicenseCode() {
        return licenseCode;
    }

    private final LicenseCode licenseCode;
    private byte[]      license;
    private long        creationTimeStamp;
    /**
     * The default expiry is now plus 14 days: 1000*60*60*24*14 = 1,209,600,000 ms, which still
     * fits in an int before being added to the long. It stays in effect only for responses parsed
     * with a non-VALID code.
     */
    private long        expireTimeStamp = System.currentTimeMillis() + 1000 * 60 * 60 * 24 * 14;
    private String      signature;

    public LicenseResponse(final LicenseCode licenseCode, final byte[] license, final long creationTimeStamp, final long expireTimeStamp, final String signature) {
        super(ResponseStatus.LIC1);
        this.licenseCode = licenseCode;
        this.license = license;
        this.creationTimeStamp = creationTimeStamp;
        this.expireTimeStamp = expireTimeStamp;
        this.signature = signature;
    }

    @Override
    public Object[] getFields() {
        return null;
    }

    public LicenseResponse(final String[] lines) throws NumberFormatException, UnsupportedEncodingException {
        super(ResponseStatus.LIC1);
        // valueOf throws IllegalArgumentException for a name not in LicenseCode. lines[2] to
        // lines[5] are read only for VALID, so other responses may have just two lines.
        this.licenseCode = LicenseCode.valueOf(lines[1]);
        if (LicenseCode.VALID.equals(getLicenseCode())) {
            this.license = lines[2].getBytes("UTF-8");
            this.creationTimeStamp = Long.parseLong(lines[3]);
            this.expireTimeStamp = Long.parseLong(lines[4]);
            this.signature = lines[5];
        }

    }

    @Override
    public byte[] getBytes() throws IOException {
        // Writes the format the String[] constructor parses: for VALID, six CRLF-separated parts
        // with no trailing newline; for every other code, output ends after the code name.
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        os.write(getStatus().name().getBytes("UTF-8"));
        byte[] NL = "\r\n".getBytes("UTF-8");
        os.write(NL);
        switch (getLicenseCode()) {
        case UNAVAILABLE:
        case UNKNOWN:
        case INVALID:
            os.write(getLicenseCode().name().getBytes("UTF-8"));
            break;
        case VALID:
            os.write(getLicenseCode().name().getBytes("UTF-8"));
            os.write(NL);
            os.write(getLicense());
            os.write(NL);
            os.write(String.valueOf(getCreationTimeStamp()).getBytes("UTF-8"));
            os.write(NL);
            os.write(String.valueOf(getExpireTimeStamp()).getBytes("UTF-8"));
            os.write(NL);
            os.write(getSignature().getBytes("UTF-8"));
            break;

        }
        return os.toByteArray();
    }

    @Override
    public int _getBatchRequiredProtocolVersion() {
        return Integer.MAX_VALUE;
    }

    @Override
    public ServerJsonResponse toJsonVariant() {
        return null;
    }

}
