/*
 * Signs a small file in V1 compatibility mode with a fresh 2048-bit RSA key pair and writes the
 * signature beside it with the ".updateSignature" suffix. It then checks that a new
 * UpdateSignature built with the same arguments verifies with the public key, and throws after the
 * content changes.
 */
package org.jalvirix.updatesys.transport.exchange;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.jalvirix.utils.crypto.SignatureViolationException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateSignatureTest {
    @TempDir
    File dir;

    /**
     * The V1 form, which no install test reaches: verifies with the public key, fails after one changed byte.
     */
    @Test
    void v1SignatureVerifiesWithThePublicKeyAndFailsAfterOneChangedByte() throws Exception {
        final KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        final KeyPair keys = gen.generateKeyPair();
        final File file = new File(dir, "lib.jar");
        Files.write(file.toPath(), "content of the file".getBytes(StandardCharsets.UTF_8));
        // The same three constructor arguments are reused for both verify calls. Only the file
        // content differs between the passing and the failing check.
        final UpdateSignature signer = new UpdateSignature(file, 7, "libs/lib.jar");
        signer.setCompatibilityModeV1(true);
        Files.write(new File(file.getAbsolutePath() + ".updateSignature").toPath(), signer.create(keys.getPrivate()));

        new UpdateSignature(file, 7, "libs/lib.jar").verify(keys.getPublic());

        // Only the last letter changes case, e to E, and the length stays the same, so the failure
        // comes from the content alone.
        Files.write(file.toPath(), "content of the filE".getBytes(StandardCharsets.UTF_8));
        assertThrows(SignatureViolationException.class, () -> new UpdateSignature(file, 7, "libs/lib.jar").verify(keys.getPublic()));
    }
}
