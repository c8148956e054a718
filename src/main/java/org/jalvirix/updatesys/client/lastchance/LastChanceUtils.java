package org.jalvirix.updatesys.client.lastchance;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.jalvirix.utils.net.httpconnection.HTTPProxy;

/**
 * Download, decryption and start of a last-chance jar: code the server sends to repair an updater
 * that cannot update itself any more.
 * <p>
 * Encrypted file format (the server writes it with its RSA private key, the client opens it with
 * the public key of its setup):
 *
 * <pre>
 * [2 bytes, big endian: length n]
 * [n bytes: RSA/ECB/PKCS1Padding, encrypted with the private key, of 16 bytes AES key + 16 bytes IV]
 * [rest: the jar, AES/CBC/PKCS5Padding with that key and IV]
 * </pre>
 *
 * Only the holder of the private key can make a key block the public key opens, so a file made
 * with any other key is refused. The jar's manifest names the LastChanceInterface class as
 * Main-Class.
 */
public class LastChanceUtils {

    /**
     * Downloads url to dst without the update client's HTTP stack (plain HttpURLConnection).
     *
     * @param proxy
     *            the proxy to use, or null for a direct connection
     * @return false if the server has nothing to offer (404), true if dst holds the download
     */
    public static boolean lastChanceBasicDownload(String url, File dst, int connectTimeout, int readTimeout, HTTPProxy proxy) throws IOException {
        final HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection(toProxy(proxy));
        try {
            con.setConnectTimeout(connectTimeout);
            con.setReadTimeout(readTimeout);
            con.setUseCaches(false);
            con.setInstanceFollowRedirects(true);
            final int code = con.getResponseCode();
            if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                return false;
            }
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("Unexpected response " + code + " " + con.getResponseMessage() + " from " + url);
            }
            dst.getParentFile().mkdirs();
            final InputStream is = con.getInputStream();
            try {
                final OutputStream os = new FileOutputStream(dst, false);
                try {
                    is.transferTo(os);
                } finally {
                    os.close();
                }
            } finally {
                is.close();
            }
            return true;
        } finally {
            con.disconnect();
        }
    }

    private static Proxy toProxy(HTTPProxy proxy) {
        if (proxy == null) {
            return Proxy.NO_PROXY;
        }
        switch (proxy.getType()) {
        case HTTP:
        case HTTPS:
            return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxy.getHost(), proxy.getPort()));
        case SOCKS4:
        case SOCKS4A:
        case SOCKS5:
            return new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(proxy.getHost(), proxy.getPort()));
        default:
            return Proxy.NO_PROXY;
        }
    }

    /**
     * Decrypts src (format: see the class comment) into the jar dst.
     *
     * @throws GeneralSecurityException
     *             if src was not made with the private key that belongs to publicKey
     */
    public static void decryptLastChanceJar(File src, File dst, PublicKey publicKey) throws IOException, GeneralSecurityException {
        final DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(src)));
        try {
            final byte[] keyBlock = new byte[in.readUnsignedShort()];
            in.readFully(keyBlock);
            final Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, publicKey);
            final byte[] keyAndIv = rsa.doFinal(keyBlock);
            if (keyAndIv.length != 32) {
                throw new GeneralSecurityException("Bad key block in " + src);
            }
            final Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOfRange(keyAndIv, 0, 16), "AES"), new IvParameterSpec(Arrays.copyOfRange(keyAndIv, 16, 32)));
            dst.getParentFile().mkdirs();
            final OutputStream out = new BufferedOutputStream(new FileOutputStream(dst, false));
            try {
                // reads to the end, so a bad padding throws here
                new CipherInputStream(in, aes).transferTo(out);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Loads the class the jar's manifest names (Main-Class) and runs it in this process with the
     * given parameters. The jar stays open, as the code may go on using its classes.
     *
     * @throws ClassNotFoundException
     *             if the named class is not in the jar (nor in this program)
     * @throws LastChanceFailedException
     *             if the class is no LastChanceInterface, cannot be created or fails
     */
    public static void runLastChanceInterface(File jar, Object... parameters) throws IOException, ClassNotFoundException, LastChanceFailedException {
        final String className = getClassName(jar);
        @SuppressWarnings("resource")
        final URLClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, LastChanceUtils.class.getClassLoader());
        final Class<?> clazz;
        try {
            clazz = Class.forName(className, true, loader);
        } catch (LinkageError e) {
            throw new LastChanceFailedException(e);
        }
        if (!LastChanceInterface.class.isAssignableFrom(clazz)) {
            throw new LastChanceFailedException(className + " is no " + LastChanceInterface.class.getSimpleName());
        }
        final LastChanceInterface lastChance;
        try {
            lastChance = (LastChanceInterface) clazz.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new LastChanceFailedException(e);
        } catch (LinkageError e) {
            throw new LastChanceFailedException(e);
        }
        try {
            lastChance.runInternal(parameters);
        } catch (RuntimeException e) {
            throw new LastChanceFailedException(e);
        } catch (LinkageError e) {
            throw new LastChanceFailedException(e);
        }
    }

    private static String getClassName(File jar) throws IOException {
        final JarFile jarFile = new JarFile(jar);
        try {
            final Manifest manifest = jarFile.getManifest();
            final String ret = manifest == null ? null : manifest.getMainAttributes().getValue(Attributes.Name.MAIN_CLASS);
            if (ret == null || ret.trim().isEmpty()) {
                throw new IOException("No Main-Class in the manifest of " + jar);
            }
            return ret.trim();
        } finally {
            jarFile.close();
        }
    }

    /**
     * Runs the jar's class in a java process of its own (this program's classpath plus the jar),
     * without parameters. Returns once the process has started; it may outlive this one.
     */
    public static void runExternal(File jar) throws IOException {
        final ArrayList<String> cmd = new ArrayList<String>();
        cmd.add(new File(new File(System.getProperty("java.home"), "bin"), "java").getAbsolutePath());
        cmd.add("-cp");
        cmd.add(jar.getAbsolutePath() + File.pathSeparator + System.getProperty("java.class.path"));
        cmd.add(LastChanceUtils.class.getName());
        cmd.add(jar.getAbsolutePath());
        new ProcessBuilder(cmd).inheritIO().start();
    }

    /**
     * The process runExternal starts: args[0] is the jar.
     */
    public static void main(String[] args) throws Exception {
        runLastChanceInterface(new File(args[0]));
    }

    private LastChanceUtils() {
    }
}
