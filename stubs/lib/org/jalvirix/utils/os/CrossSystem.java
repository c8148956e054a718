// Replacement of the unavailable utility library: operating system and architecture detection.
package org.jalvirix.utils.os;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

public class CrossSystem {
    public enum OSFamily {
        BSD,
        LINUX,
        MAC,
        OS2,
        OTHERS,
        WINDOWS
    }

    /** The operating system in more detail; its name is sent to the update server. */
    public enum OperatingSystem {
        WINDOWS_11(OSFamily.WINDOWS),
        WINDOWS_10(OSFamily.WINDOWS),
        WINDOWS_OTHERS(OSFamily.WINDOWS),
        LINUX(OSFamily.LINUX),
        MAC(OSFamily.MAC),
        BSD(OSFamily.BSD),
        OS2(OSFamily.OS2),
        OTHERS(OSFamily.OTHERS);

        private final OSFamily family;

        OperatingSystem(final OSFamily family) {
            this.family = family;
        }

        public OSFamily getFamily() {
            return family;
        }
    }

    public enum ARCHFamily {
        X86,
        ARM,
        PPC,
        SPARC,
        IA64,
        NA
    }

    public static final OperatingSystem OS   = detectOS(System.getProperty("os.name", ""));
    public static final ARCHFamily      ARCH = detectArch(System.getProperty("os.arch", ""));

    private static OperatingSystem detectOS(final String name) {
        final String n = name.toLowerCase(Locale.ROOT);
        if (n.startsWith("windows")) {
            return n.contains("11") ? OperatingSystem.WINDOWS_11 : n.contains("10") ? OperatingSystem.WINDOWS_10 : OperatingSystem.WINDOWS_OTHERS;
        } else if (n.contains("linux")) {
            return OperatingSystem.LINUX;
        } else if (n.contains("mac") || n.contains("darwin")) {
            return OperatingSystem.MAC;
        } else if (n.contains("bsd")) {
            return OperatingSystem.BSD;
        } else if (n.contains("os/2")) {
            return OperatingSystem.OS2;
        }
        return OperatingSystem.OTHERS;
    }

    private static ARCHFamily detectArch(final String arch) {
        final String a = arch.toLowerCase(Locale.ROOT);
        if (a.contains("86") || a.equals("amd64")) {
            return ARCHFamily.X86;
        } else if (a.startsWith("arm") || a.startsWith("aarch")) {
            return ARCHFamily.ARM;
        } else if (a.startsWith("ppc") || a.startsWith("power")) {
            return ARCHFamily.PPC;
        } else if (a.startsWith("sparc")) {
            return ARCHFamily.SPARC;
        } else if (a.startsWith("ia64")) {
            return ARCHFamily.IA64;
        }
        return ARCHFamily.NA;
    }

    public static OSFamily getOSFamily() {
        return OS.getFamily();
    }

    public static ARCHFamily getARCHFamily() {
        return ARCH;
    }

    public static boolean isWindows() {
        return getOSFamily() == OSFamily.WINDOWS;
    }

    public static boolean isLinux() {
        return getOSFamily() == OSFamily.LINUX;
    }

    public static boolean isMac() {
        return getOSFamily() == OSFamily.MAC;
    }

    public static boolean isBSD() {
        return getOSFamily() == OSFamily.BSD;
    }

    public static boolean isOS2() {
        return getOSFamily() == OSFamily.OS2;
    }

    /** On Windows from the processor environment (a 32 bit JVM on a 64 bit Windows too), else from the JVM's arch. */
    public static boolean is64BitOperatingSystem() {
        if (isWindows()) {
            final String wow = System.getenv("PROCESSOR_ARCHITEW6432");
            final String arch = System.getenv("PROCESSOR_ARCHITECTURE");
            return wow != null && wow.contains("64") || arch != null && arch.contains("64");
        }
        return System.getProperty("os.arch", "").contains("64");
    }

    /** The java executable of the running JVM. */
    public static String getJavaBinary() {
        return new File(new File(System.getProperty("java.home"), "bin"), isWindows() ? "java.exe" : "java").getAbsolutePath();
    }

    /** Whether file exists with exactly this upper/lower case in every part of its path. */
    public static boolean caseSensitiveFileExists(final File file) {
        File f = file.getAbsoluteFile().toPath().normalize().toFile();
        if (!f.exists()) {
            return false;
        }
        for (File parent = f.getParentFile(); parent != null; f = parent, parent = parent.getParentFile()) {
            final String[] names = parent.list();
            if (names == null || !Arrays.asList(names).contains(f.getName())) {
                return false;
            }
        }
        return true;
    }
}
