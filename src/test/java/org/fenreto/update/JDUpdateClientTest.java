/*
 * Tests JDUpdateClient against an app folder and a state folder under a temporary directory. It
 * covers rollback of a package with a failing entry, choosing pending packages by continuing
 * revisions, and opening plain and encrypted package files. Every test starts from the same four
 * files written in setUp. The pending update folder is emptied before and after every test, so
 * packages of one test never reach another.
 */
package org.fenreto.update;

import static org.jalvirix.updatesys.client.TestPackage.snapshot;
import static org.jalvirix.updatesys.client.TestPackage.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.jalvirix.storage.JSonStorage;
import org.jalvirix.updatesys.client.InstallException;
import org.jalvirix.updatesys.client.TestPackage;
import org.jalvirix.updatesys.transport.exchange.Revision;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.awfc.AWFCInputStream;
import org.jalvirix.utils.awfc.AWFCUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JDUpdateClientTest {
    @TempDir
    File           dir;
    File           root;
    /**
     * The client's pending update folder; tests put packages and their .info files here.
     */
    File           pending = Application.getTempResource("update");
    JDUpdateClient client;

    @BeforeEach
    void setUp() throws Exception {
        clearPending();
        pending.mkdirs();
        root = new File(dir, "app");
        write(root, "keep.txt", "keep");
        write(root, "change.txt", "old");
        write(root, "remove.txt", "gone");
        write(root, "olddir/a.txt", "a");
        client = new JDUpdateClient(TestPackage.setup("JD"), TestPackage.builder(root, new File(dir, "state")));
    }

    @AfterEach
    void clearPending() {
        // listFiles returns null when the folder does not exist, e.g. when setUp calls this before
        // creating it.
        final File[] files = pending.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    /** a pending package as the driver leaves it: x.awf (empty unless there) with its x.awf.info */
    private File awf(File folder, String name, int from, int to, long time, String infoNames) throws Exception {
        final Info info = new Info();
        info.setFile(infoNames);
        info.setSourceRevision(from);
        info.setDestRevision(to);
        info.setTimestamp(time);
        final File file = new File(folder, name);
        // An existing package, such as one TestPackage already built, is kept; only a missing one
        // gets an empty file.
        if (!file.exists()) {
            Files.write(file.toPath(), new byte[0]);
        }
        Files.writeString(new File(folder, name + ".info").toPath(), JSonStorage.serializeToJson(info));
        return file;
    }

    @Test
    void anEntryWhoseSignatureFailsLeavesTheFolderAsItWas() throws Exception {
        final Map<String, String> before = snapshot(root);
        // The package adds a folder and a file, changes one file, removes another, and gives
        // bad.txt both evil and good. A full rollback must therefore undo several kinds of change.
        final File pkg = new TestPackage(dir, "5.awf", 5).folder("newdir").file("newdir/new.txt", "new").file("change.txt", "changed").removed("remove.txt").file("bad.txt", "evil", "good").close();
        // Writes only the info file, since 5.awf already exists.
        awf(dir, "5.awf", 4, 5, 1, "5.awf");
        client.setDestRevision(new Revision(5));

        // The installation must throw InstallException. Afterwards the folder snapshot must equal
        // the one taken before, and no backup file may be left.
        assertThrows(InstallException.class, () -> client.runPackageInstallation(pkg, true));
        assertEquals(before, snapshot(root));
        assertFalse(client.getPathBuilder().getBackupFile(client).exists());
    }

    @Test
    void thePendingChainIsTakenOnlyWhileRevisionsContinue() throws Exception {
        // Written out of order. By timestamp they are a (5 to 7), b (7 to 9), c (11 to 12) and d
        // (9 to 11).
        awf(pending, "b.awf", 7, 9, 2, "b.awf");
        awf(pending, "a.awf", 5, 7, 1, "a.awf");
        awf(pending, "c.awf", 11, 12, 3, "c.awf");
        // d.awf's info names other.awf instead of itself. The test expects d.awf to be deleted and
        // the chain to stop at b, so c, which starts at 11, is never reached.
        awf(pending, "d.awf", 9, 11, 4, "other.awf");

        final List<String> chain = new ArrayList<String>();
        for (AWFUpdatePackage p : client.getAWFFilesToInstall()) {
            chain.add(p.getFile().getName());
        }
        assertEquals(List.of("a.awf", "b.awf"), chain);
        assertFalse(new File(pending, "d.awf").exists());

        // From super revision 5, the pending chain a, b leads to 9, which readRevision reports.
        // From 4 no pending package starts, so it stays 4.
        client.writeSuperRevision(5);
        assertEquals(9, client.readRevision().getId());
        client.writeSuperRevision(4);
        assertEquals(4, client.readRevision().getId());
    }

    @Test
    void opensPlainAndEncryptedPackagesWhicheverWayItIsAsked() throws Exception {
        final File plain = new TestPackage(dir, "plain.awf", 5).file("x.txt", "x").close();
        final File encrypted = new File(dir, "encrypted.awf");
        // The first 16 bytes are the AES key and the last 16 the CBC initialization vector.
        final byte[] keyAndIv = new byte[32];
        new SecureRandom().nextBytes(keyAndIv);
        final Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, TestPackage.KEYS.getPrivate());
        final byte[] wrapped = rsa.doFinal(keyAndIv);
        final Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyAndIv, 0, 16, "AES"), new IvParameterSpec(keyAndIv, 16, 16));
        try (OutputStream out = new FileOutputStream(encrypted)) {
            // The layout written here is the client's key hash as a string, the wrapped key's
            // length as a short, the wrapped key, then the plain package bytes encrypted with AES.
            final AWFCUtils utils = new AWFCUtils(out);
            utils.writeString(client.getKeyHash());
            utils.writeShort(wrapped.length);
            out.write(wrapped);
            try (OutputStream data = new CipherOutputStream(out, aes)) {
                data.write(Files.readAllBytes(plain.toPath()));
            }
        }
        for (File file : new File[] { plain, encrypted }) {
            // Each file is opened with raw true and false; all four cases must yield the same
            // entries.
            for (boolean raw : new boolean[] { true, false }) {
                try (AWFCInputStream in = client.openAWFCInputStream(file, null, raw)) {
                    // The signature entry comes before the file it signs, so the second
                    // getNextEntry reaches x.txt.
                    assertEquals("x.txt.updateSignature", in.getNextEntry().getPath());
                    in.getNextEntry();
                    assertEquals("x", new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
        }
    }
}
