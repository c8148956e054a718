// Replacement of the unavailable utility library: runs every in-tree check (AWTest subclass) on the class path.
package org.jalvirix.testframework;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class IDETestRunner {
    /**
     * Finds the concrete AWTest subclasses in the folders and jars of the class path (following the Class-Path of jar
     * manifests) and runs them by class name order; the first failure ends the run with its exception.
     */
    public static void runClasspathTests() throws ClassNotFoundException, URISyntaxException {
        final Set<File> entries = new LinkedHashSet<File>();
        for (final String path : System.getProperty("java.class.path").split(File.pathSeparator)) {
            if (!path.isEmpty()) {
                addEntry(new File(path).getAbsoluteFile(), entries);
            }
        }
        final Set<String> classNames = new TreeSet<String>();
        for (final File entry : entries) {
            if (entry.isDirectory()) {
                collect(entry, "", classNames);
            } else if (entry.isFile()) {
                try (JarFile jar = new JarFile(entry)) {
                    final Enumeration<JarEntry> en = jar.entries();
                    while (en.hasMoreElements()) {
                        addClassName(en.nextElement().getName(), classNames);
                    }
                } catch (final IOException e) {
                    // not a jar
                }
            }
        }
        final ClassLoader loader = IDETestRunner.class.getClassLoader();
        final List<Class<? extends AWTest>> tests = new ArrayList<Class<? extends AWTest>>();
        for (final String name : classNames) {
            final Class<?> c;
            try {
                c = Class.forName(name, false, loader);
            } catch (final Throwable e) {
                continue;
            }
            if (AWTest.class.isAssignableFrom(c) && c != AWTest.class && !Modifier.isAbstract(c.getModifiers())) {
                tests.add(c.asSubclass(AWTest.class));
            }
        }
        System.out.println("Found " + tests.size() + " tests");
        for (final Class<? extends AWTest> test : tests) {
            try {
                AWTest.runTest(test);
            } catch (final IOException e) {
                throw new IllegalStateException("Test " + test.getName() + " failed", e);
            }
        }
    }

    private static void addEntry(final File file, final Set<File> entries) throws URISyntaxException {
        if (!entries.add(file) || !file.isFile()) {
            return;
        }
        try (JarFile jar = new JarFile(file)) {
            final Manifest mf = jar.getManifest();
            final String cp = mf == null ? null : mf.getMainAttributes().getValue("Class-Path");
            if (cp != null) {
                for (final String ref : cp.trim().split("\\s+")) {
                    if (!ref.isEmpty()) {
                        final URI uri = file.getParentFile().toURI().resolve(ref);
                        if ("file".equals(uri.getScheme())) {
                            addEntry(new File(uri).getAbsoluteFile(), entries);
                        }
                    }
                }
            }
        } catch (final IOException e) {
            // not a jar
        }
    }

    private static void collect(final File dir, final String prefix, final Set<String> classNames) {
        final File[] files = dir.listFiles();
        if (files != null) {
            for (final File f : files) {
                if (f.isDirectory()) {
                    collect(f, prefix + f.getName() + "/", classNames);
                } else {
                    addClassName(prefix + f.getName(), classNames);
                }
            }
        }
    }

    private static void addClassName(final String path, final Set<String> classNames) {
        if (path.endsWith(".class") && !path.startsWith("META-INF/") && !path.endsWith("module-info.class") && !path.endsWith("package-info.class")) {
            classNames.add(path.substring(0, path.length() - 6).replace('/', '.'));
        }
    }
}
