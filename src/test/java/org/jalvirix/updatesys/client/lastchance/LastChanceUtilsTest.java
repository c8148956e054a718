package org.jalvirix.updatesys.client.lastchance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

class LastChanceUtilsTest {
    /** the class the test jar names */
    public static class Recording implements LastChanceInterface {
        @SuppressWarnings("unchecked")
        @Override
        public void runInternal(Object... parameters) throws LastChanceFailedException {
            ((List<Object>) parameters[0]).add("ran with " + parameters[1]);
        }
    }

    @TempDir
    File dir;

    /** writes the format of LastChanceUtils' class comment, as the server does */
    private static byte[] encrypt(byte[] jar, PrivateKey key) throws Exception {
        final byte[] keyAndIv = new byte[32];
        new SecureRandom().nextBytes(keyAndIv);
        final Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, key);
        final byte[] block = rsa.doFinal(keyAndIv);
        final Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(keyAndIv, 16), "AES"), new IvParameterSpec(Arrays.copyOfRange(keyAndIv, 16, 32)));
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bos);
        out.writeShort(block.length);
        out.write(block);
        out.write(aes.doFinal(jar));
        return bos.toByteArray();
    }

    private static byte[] jar() throws Exception {
        final Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, Recording.class.getName());
        final String path = Recording.class.getName().replace('.', '/') + ".class";
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (JarOutputStream out = new JarOutputStream(bos, manifest); InputStream in = Recording.class.getResourceAsStream("/" + path)) {
            out.putNextEntry(new JarEntry(path));
            in.transferTo(out);
        }
        return bos.toByteArray();
    }

    private static KeyPair keys() throws Exception {
        final KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        return gen.generateKeyPair();
    }

    @Test
    void downloadsDecryptsWithThePublicKeyAndRunsTheNamedClass() throws Exception {
        final KeyPair server = keys();
        final byte[] encrypted = encrypt(jar(), server.getPrivate());
        final HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/jcgi/lastchance", exchange -> {
            exchange.sendResponseHeaders(200, encrypted.length);
            exchange.getResponseBody().write(encrypted);
            exchange.close();
        });
        http.start();
        final String base = "http://127.0.0.1:" + http.getAddress().getPort() + "/jcgi/";
        final File src = new File(dir, "src.lch");
        final File dst = new File(dir, "dst.jar");
        try {
            assertFalse(LastChanceUtils.lastChanceBasicDownload(base + "nothing", src, 5000, 5000, null));
            assertTrue(LastChanceUtils.lastChanceBasicDownload(base + "lastchance?app=APP", src, 5000, 5000, null));
        } finally {
            http.stop(0);
        }
        LastChanceUtils.decryptLastChanceJar(src, dst, server.getPublic());
        final List<Object> calls = new ArrayList<Object>();
        LastChanceUtils.runLastChanceInterface(dst, calls, "manager");
        assertEquals(List.of("ran with manager"), calls);
    }

    @Test
    void refusesAJarMadeWithAnotherKey() throws Exception {
        final File src = new File(dir, "src.lch");
        try (FileOutputStream out = new FileOutputStream(src)) {
            out.write(encrypt(jar(), keys().getPrivate()));
        }
        final File dst = new File(dir, "dst.jar");
        assertThrows(GeneralSecurityException.class, () -> LastChanceUtils.decryptLastChanceJar(src, dst, keys().getPublic()));
        assertFalse(dst.exists() && Files.size(dst.toPath()) > 0);
    }
}
