/*
 * Writes a signed package file of the kind the update client installs, and provides the Setup,
 * ImplBuilder and file helpers that point a test client at temporary folders. All signatures use
 * one RSA key pair made when the class loads, and setup hands out the Base64 public half of that
 * same pair, so a client built from setup accepts these packages. A TestPackage opens its AWFC
 * stream in the constructor. folder, file and removed then append entries in call order, and close
 * must be called last to finish the file.
 */
package org.jalvirix.updatesys.client;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

import org.jalvirix.storage.config.handler.StorageHandler;
import org.jalvirix.updatesys.client.defaultimpl.DefaultImplBuilder;
import org.jalvirix.updatesys.transport.exchange.UninstallInfo;
import org.jalvirix.updatesys.transport.exchange.UpdateSignature;
import org.jalvirix.utils.awfc.AWFCEntry;
import org.jalvirix.utils.awfc.AWFCOutputStream;

/**
 * Writes a signed package the way the update server does (the entries UpdateClient's class comment states),
 * plus the setup and builder a test client needs.
 */
public class TestPackage {
    /**
     * Shared by every package and every setup in the test run, which is why signatures and the
     * published key always match.
     */
    public static final KeyPair KEYS = createKeys();

    private static KeyPair createKeys() {
        try {
            final KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            gen.initialize(2048);
            return gen.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            // Wrapped unchecked so the static field initializer can call this method.
            throw new IllegalStateException(e);
        }
    }

    public static String publicKeyText() {
        // getEncoded gives the X.509 form of the RSA public key, here in standard Base64.
        return Base64.getEncoder().encodeToString(KEYS.getPublic().getEncoded());
    }

    @SuppressWarnings("deprecation")
    public static Setup setup(final String namespace, final String... servers) {
        return new Setup() {
            @Override
            public String getApplicationIdentifier() {
                // The namespace doubles as application identifier.
                return namespace;
            }

            @Override
            public String getPublicSignatureKey() {
                return publicKeyText();
            }

            @Override
            public String[] getUpdateServers() {
                // Returned in the order given; with no servers passed this is an empty array.
                return servers;
            }

            @Override
            public String getNamespace() {
                return namespace;
            }

            @Override
            public UninstallInfo getUninstall() {
                return null;
            }

            @Override
            public StorageHandler<?> _getStorageHandler() {
                return null;
            }
        };
    }

    /**
     * Installs into root; the client's own state (revert list, revision, tmp) goes to state.
     */
    public static ImplBuilder builder(final File root, final File state) {
        return new DefaultImplBuilder() {
            @Override
            public PathBuilder createPathbuilder(UpdateClient client) {
                final DefaultPathBuilder ret = new DefaultPathBuilder(client) {
                    @Override
                    protected File getResource(String path) {
                        // Every relative resource path of the client resolves under state rather
                        // than its default place.
                        return new File(state, path);
                    }
                };
                ret.setRoot(root);
                return ret;
            }
        };
    }

    /**
     * @return relative path -> content ("<dir>" for folders) of everything below root
     */
    public static Map<String, String> snapshot(File root) throws IOException {
        final TreeMap<String, String> ret = new TreeMap<String, String>();
        // The try closes the walk stream, which holds directory handles open.
        try (var paths = Files.walk(root.toPath())) {
            // The cast turns the stream's iterator method into an Iterable for the for-each loop.
            for (var path : (Iterable<java.nio.file.Path>) paths::iterator) {
                // Separators are normalised so keys match on every platform, e.g. "lib\a.txt"
                // becomes "lib/a.txt".
                final String rel = root.toPath().relativize(path).toString().replace('\\', '/');
                // The root relativizes to "" and is left out.
                if (!rel.isEmpty()) {
                    // The TreeMap sorts keys, so two snapshots of equal trees compare equal
                    // whatever the walk order.
                    ret.put(rel, Files.isDirectory(path) ? "<dir>" : Files.readString(path));
                }
            }
        }
        return ret;
    }

    public static void write(File root, String rel, String content) throws IOException {
        final File file = new File(root, rel);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), content);
    }

    private final File             file;
    private final File             work;
    private final int              revision;
    private final AWFCOutputStream out;

    public TestPackage(File dir, String name, int revision) throws IOException {
        this.file = new File(dir, name);
        // Scratch folder, named with a "sign" prefix inside dir, for the files signatures are
        // computed from.
        this.work = Files.createTempDirectory(dir.toPath(), "sign").toFile();
        this.revision = revision;
        this.out = new AWFCOutputStream(new FileOutputStream(file));
    }

    public TestPackage folder(String path) throws Exception {
        // The signature entry is written before the entry it signs. It is built from work/folder,
        // the revision and the path.
        entry(path + ".updateSignature", new UpdateSignature(new File(work, "folder"), revision, path).create(KEYS.getPrivate()));
        // Folder entries have length 0 and the false flag, whereas entry() passes true.
        out.putNextEntry(new AWFCEntry(path, 0, false));
        out.closeEntry();
        return this;
    }

    public TestPackage file(String path, String content) throws Exception {
        return file(path, content, content);
    }

    /**
     * A file whose signature was made for signedContent.
     */
    public TestPackage file(String path, String content, String signedContent) throws Exception {
        // One scratch file is reused and overwritten on each call, so each signature covers only
        // that call's signedContent.
        final File signed = new File(work, "file");
        Files.writeString(signed.toPath(), signedContent);
        entry(path + ".updateSignature", new UpdateSignature(signed, revision, path).create(KEYS.getPrivate()));
        // When content differs from signedContent, the stored data no longer matches its
        // signature.
        entry(path, content.getBytes(StandardCharsets.UTF_8));
        return this;
    }

    public TestPackage removed(String path) throws IOException {
        // A zero-length marker entry with no signature entry.
        entry(path + ".removed", new byte[0]);
        return this;
    }

    private void entry(String path, byte[] bytes) throws IOException {
        // The declared length must equal the bytes written next.
        out.putNextEntry(new AWFCEntry(path, bytes.length, true));
        out.write(bytes);
        out.closeEntry();
    }

    public File close() throws IOException {
        // The package is incomplete until the stream is closed.
        out.close();
        return file;
    }
}
