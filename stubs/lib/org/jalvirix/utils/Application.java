// Replacement of the unavailable utility library: the application's environment (root folder, temp files, jar, console streams).
package org.jalvirix.utils;

import java.awt.GraphicsEnvironment;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.CodeSource;

/**
 * The root is the folder holding the jar this library runs from (FenreTo.jar), else the working directory (user.dir).
 * Resources are files below the root, temporary files live in root/tmp.
 */
public class Application {
    /** A console stream that can hold back what is written to it. */
    public static class BufferablePrintStream extends PrintStream {
        private final Switch sw;

        private BufferablePrintStream(final Switch sw) {
            super(sw, true);
            this.sw = sw;
        }

        /** true: keep what is written from now on; false: write out what was kept and pass writes through again. */
        public void setBufferEnabled(final boolean enabled) {
            flush();
            sw.setBufferEnabled(enabled);
        }
    }

    private static class Switch extends OutputStream {
        private final OutputStream    target;
        private ByteArrayOutputStream buffer;

        private Switch(final OutputStream target) {
            this.target = target;
        }

        private synchronized void setBufferEnabled(final boolean enabled) {
            if (enabled && buffer == null) {
                buffer = new ByteArrayOutputStream();
            } else if (!enabled && buffer != null) {
                try {
                    buffer.writeTo(target);
                    target.flush();
                } catch (final IOException e) {
                    // the console is gone: nothing to show it on
                }
                buffer = null;
            }
        }

        @Override
        public synchronized void write(final int b) throws IOException {
            if (buffer != null) {
                buffer.write(b);
            } else {
                target.write(b);
            }
        }

        @Override
        public synchronized void write(final byte[] b, final int off, final int len) throws IOException {
            if (buffer != null) {
                buffer.write(b, off, len);
            } else {
                target.write(b, off, len);
            }
        }

        @Override
        public synchronized void flush() throws IOException {
            if (buffer == null) {
                target.flush();
            }
        }
    }

    public static final BufferablePrintStream STD_OUT = new BufferablePrintStream(new Switch(System.out));
    public static final BufferablePrintStream ERR_OUT = new BufferablePrintStream(new Switch(System.err));
    static {
        System.setOut(STD_OUT);
        System.setErr(ERR_OUT);
    }
    private static String application = "FenreTo";
    private static File   root;

    public static void setApplication(final String name) {
        application = name;
    }

    public static String getApplication() {
        return application;
    }

    public static synchronized String getHome() {
        if (root == null) {
            final File jar = getJarFileOrNull(Application.class);
            root = (jar != null ? jar.getParentFile() : new File(System.getProperty("user.dir"))).getAbsoluteFile();
        }
        return root.getAbsolutePath();
    }

    public static File getResource(final String relative) {
        return new File(getHome(), relative);
    }

    /** root/tmp, created when missing. */
    public static File getTemp() {
        final File tmp = getResource("tmp");
        tmp.mkdirs();
        return tmp;
    }

    /** root/tmp/relative; root/tmp is created when missing. */
    public static File getTempResource(final String relative) {
        return new File(getTemp(), relative);
    }

    /** A new empty file in root/tmp. */
    public static File getTempFile(final String prefix, final String suffix) throws IOException {
        return File.createTempFile(prefix, suffix, getTemp());
    }

    /** root/tmp/name.N for the first N that does not exist yet (its folder is created). */
    public static synchronized File generateNumberedTempResource(final String name) {
        int i = 0;
        File file;
        while ((file = getTempResource(name + "." + i)).exists()) {
            i++;
        }
        file.getParentFile().mkdirs();
        return file;
    }

    /** The resource from the class path, else a file below the root, else null. */
    public static URL getRessourceURL(final String relative) {
        final URL url = Application.class.getClassLoader().getResource(relative);
        if (url != null) {
            return url;
        }
        final File file = getResource(relative);
        try {
            return file.exists() ? file.toURI().toURL() : null;
        } catch (final MalformedURLException e) {
            return null;
        }
    }

    public static long getJavaVersion() {
        return JVMVersion.get();
    }

    public static boolean is64BitJvm() {
        final String model = System.getProperty("sun.arch.data.model");
        return model != null ? model.contains("64") : System.getProperty("os.arch", "").contains("64");
    }

    public static boolean isHeadless() {
        return GraphicsEnvironment.isHeadless();
    }

    private static File getJarFileOrNull(final Class<?> clazz) {
        final CodeSource source = (clazz == null ? Application.class : clazz).getProtectionDomain().getCodeSource();
        if (source == null || source.getLocation() == null) {
            return null;
        }
        try {
            final File file = new File(source.getLocation().toURI());
            return file.isFile() && file.getName().toLowerCase(java.util.Locale.ROOT).endsWith(".jar") ? file : null;
        } catch (final URISyntaxException | IllegalArgumentException e) {
            return null;
        }
    }

    public static boolean isJared(final Class<?> clazz) {
        return getJarFileOrNull(clazz) != null;
    }

    /** The jar that holds clazz (null: this library); IllegalStateException when it is not loaded from a jar. */
    public static File getJarFile(final Class<?> clazz) {
        final File jar = getJarFileOrNull(clazz);
        if (jar == null) {
            throw new IllegalStateException("Not loaded from a jar: " + (clazz == null ? Application.class : clazz).getName());
        }
        return jar;
    }

    public static String getJarName(final Class<?> clazz) {
        return getJarFile(clazz).getName();
    }

    /**
     * Adds url to a running class loader: a URLClassLoader through its addURL, the JVM's application class loader
     * through its appendToClassPathForInstrumentation. Both are reached by reflection and need their package opened to
     * this code (java 17: "Add-Opens: java.base/java.net java.base/jdk.internal.loader" in the jar's manifest, or the
     * same --add-opens switches); else an IllegalStateException tells so.
     */
    public static void addUrlToClassPath(final URL url, final ClassLoader loader) {
        try {
            if (loader instanceof URLClassLoader) {
                final Method add = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
                add.setAccessible(true);
                add.invoke(loader, url);
            } else {
                final Method add = loader.getClass().getDeclaredMethod("appendToClassPathForInstrumentation", String.class);
                add.setAccessible(true);
                add.invoke(loader, new File(url.toURI()).getAbsolutePath());
            }
        } catch (final Exception e) {
            throw new IllegalStateException("Cannot add " + url + " to " + loader, e);
        }
    }
}
