// Replacement of the unavailable utility library: salted SHA256withRSA signatures.
package org.jalvirix.utils.crypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Arrays;

/**
 * A salted signature is salt (16 random bytes) + SHA256withRSA over (salt || data); an unsalted one is the plain
 * SHA256withRSA over data. The stream and file variants sign (salt || content || extra).
 */
public class AWSign {
    private static final SecureRandom RANDOM    = new SecureRandom();
    private static final int          SALT_SIZE = 16;

    /** 16 random bytes (always from a SecureRandom). */
    public static byte[] get16ByteSalt(final boolean secure) {
        final byte[] salt = new byte[SALT_SIZE];
        RANDOM.nextBytes(salt);
        return salt;
    }

    public static byte[] createSign(final byte[] data, final PrivateKey key, final boolean salted) throws SignatureViolationException {
        try {
            return sign(key, salted, data, null, null);
        } catch (final IOException e) {
            throw new SignatureViolationException(e);
        }
    }

    public static byte[] createSign(final File file, final PrivateKey key, final boolean salted, final byte[] extra) throws SignatureViolationException {
        try (InputStream in = new FileInputStream(file)) {
            return sign(key, salted, null, in, extra);
        } catch (final IOException e) {
            throw new SignatureViolationException("Cannot read " + file, e);
        }
    }

    public static void verify(final byte[] data, final PublicKey key, final byte[] sign, final boolean salted) throws SignatureViolationException {
        try {
            verify(key, sign, salted, data, null, null);
        } catch (final IOException e) {
            throw new SignatureViolationException(e);
        }
    }

    public static void verify(final InputStream in, final PublicKey key, final byte[] sign, final boolean salted, final byte[] extra) throws SignatureViolationException {
        try {
            verify(key, sign, salted, null, in, extra);
        } catch (final IOException e) {
            throw new SignatureViolationException("Cannot read the signed content", e);
        }
    }

    private static byte[] sign(final PrivateKey key, final boolean salted, final byte[] data, final InputStream in, final byte[] extra) throws SignatureViolationException, IOException {
        try {
            final Signature sig = Signature.getInstance("SHA256withRSA");
            sig.initSign(key);
            final byte[] salt = salted ? get16ByteSalt(true) : new byte[0];
            feed(sig, salt, data, in, extra);
            final byte[] signature = sig.sign();
            final byte[] ret = Arrays.copyOf(salt, salt.length + signature.length);
            System.arraycopy(signature, 0, ret, salt.length, signature.length);
            return ret;
        } catch (final GeneralSecurityException e) {
            throw new SignatureViolationException(e);
        }
    }

    private static void verify(final PublicKey key, final byte[] sign, final boolean salted, final byte[] data, final InputStream in, final byte[] extra) throws SignatureViolationException, IOException {
        final int saltSize = salted ? SALT_SIZE : 0;
        if (sign == null || sign.length <= saltSize) {
            throw new SignatureViolationException("Signature missing or too short");
        }
        final boolean ok;
        try {
            final Signature sig = Signature.getInstance("SHA256withRSA");
            sig.initVerify(key);
            feed(sig, Arrays.copyOf(sign, saltSize), data, in, extra);
            ok = sig.verify(sign, saltSize, sign.length - saltSize);
        } catch (final GeneralSecurityException e) {
            throw new SignatureViolationException(e);
        }
        if (!ok) {
            throw new SignatureViolationException("Signature mismatch");
        }
    }

    private static void feed(final Signature sig, final byte[] salt, final byte[] data, final InputStream in, final byte[] extra) throws GeneralSecurityException, IOException {
        sig.update(salt);
        if (data != null) {
            sig.update(data);
        }
        if (in != null) {
            final byte[] buffer = new byte[32767];
            int len;
            while ((len = in.read(buffer)) != -1) {
                sig.update(buffer, 0, len);
            }
        }
        if (extra != null) {
            sig.update(extra);
        }
    }
}
