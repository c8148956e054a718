/*
 * Checks that LastChanceUtils.decryptLastChanceJar refuses a file encrypted with a key pair other
 * than the one whose public key it is given. encrypt writes the layout the server uses: a 2-byte
 * length, then an RSA block holding 32 random bytes, then the jar encrypted with AES-CBC. The
 * first 16 of those bytes are the AES key and the last 16 the IV.
 */
package org.jalvirix.updatesys.client.lastchance;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LastChanceUtilsTest {
    @TempDir
    File dir;

    /** writes the format of LastChanceUtils' class comment, as the server does */
    private static byte[] encrypt(byte[] jar, PrivateKey key) throws Exception {
        final byte[] keyAndIv = new byte[32];
        new SecureRandom().nextBytes(keyAndIv);
        final Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, key);
        // Encrypted with the private key; with a 2048-bit key the block is 256 bytes.
        final byte[] block = rsa.doFinal(keyAndIv);
        final Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(keyAndIv, 16), "AES"), new IvParameterSpec(Arrays.copyOfRange(keyAndIv, 16, 32)));
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bos);
        // DataOutputStream writes the length as two big-endian bytes.
        out.writeShort(block.length);
        out.write(block);
        out.write(aes.doFinal(jar));
        return bos.toByteArray();
    }

    private static KeyPair keys() throws Exception {
        final KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        return gen.generateKeyPair();
    }

    @Test
    void refusesAJarMadeWithAnotherKey() throws Exception {
        final File src = new File(dir, "src.lch");
        try (FileOutputStream out = new FileOutputStream(src)) {
            // 64 zero bytes act as the jar, encrypted with a freshly made key pair.
            out.write(encrypt(new byte[64], keys().getPrivate()));
        }
        final File dst = new File(dir, "dst.jar");
        // keys() makes a new pair on each call, so this public key never belongs to the private
        // key used above.
        assertThrows(GeneralSecurityException.class, () -> LastChanceUtils.decryptLastChanceJar(src, dst, keys().getPublic()));
        // Passes when dst is missing or empty.
        assertFalse(dst.exists() && Files.size(dst.toPath()) > 0);
    }
}
