// Stand-in for the update server's last-chance jars: a fix class from this program's class path, packed and encrypted.
package org.fenreto.standin.server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A jar holding the named class and its nested classes, with the class as Main-Class, encrypted in the format of
 * LastChanceUtils.decryptLastChanceJar: 2-byte length n, n bytes RSA/ECB/PKCS1Padding (private key) of AES key + IV,
 * then the jar in AES/CBC/PKCS5Padding.
 */
class LastChanceJar {
    static byte[] create(String className, PrivateKey key) throws IOException, GeneralSecurityException, ClassNotFoundException {
        final ClassLoader loader = LastChanceJar.class.getClassLoader();
        final LinkedHashMap<String, byte[]> classes = new LinkedHashMap<String, byte[]>();
        addClass(loader, className, classes);
        return encrypt(jar(className, classes), key);
    }

    private static void addClass(ClassLoader loader, String name, Map<String, byte[]> classes) throws IOException, ClassNotFoundException {
        final String resource = name.replace('.', '/') + ".class";
        try (InputStream in = loader.getResourceAsStream(resource)) {
            if (in == null) {
                throw new ClassNotFoundException(name + " is not on the class path");
            }
            classes.put(resource, in.readAllBytes());
        }
        for (final Class<?> member : Class.forName(name, false, loader).getDeclaredClasses()) {
            addClass(loader, member.getName(), classes);
        }
        // anonymous classes are numbered from 1 on
        for (int i = 1; loader.getResource(name.replace('.', '/') + "$" + i + ".class") != null; i++) {
            addClass(loader, name + "$" + i, classes);
        }
    }

    private static byte[] jar(String mainClass, Map<String, byte[]> classes) throws IOException {
        final Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, mainClass);
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream jar = new JarOutputStream(bytes, manifest)) {
            for (final Map.Entry<String, byte[]> e : classes.entrySet()) {
                jar.putNextEntry(new JarEntry(e.getKey()));
                jar.write(e.getValue());
                jar.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static byte[] encrypt(byte[] jar, PrivateKey key) throws IOException, GeneralSecurityException {
        final byte[] keyAndIv = new byte[32];
        new SecureRandom().nextBytes(keyAndIv);
        final Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, key);
        final byte[] keyBlock = rsa.doFinal(keyAndIv);
        final Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOfRange(keyAndIv, 0, 16), "AES"), new IvParameterSpec(Arrays.copyOfRange(keyAndIv, 16, 32)));
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(keyBlock.length);
        out.write(keyBlock);
        out.write(aes.doFinal(jar));
        out.flush();
        return bytes.toByteArray();
    }
}
