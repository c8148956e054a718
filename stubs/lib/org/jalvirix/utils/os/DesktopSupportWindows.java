// Replacement of the unavailable utility library: Windows folders from the environment.
package org.jalvirix.utils.os;

import org.jalvirix.utils.logging2.LogInterface;

public class DesktopSupportWindows {
    /** The native "Program Files" folder (also from a 32 bit JVM), null when not known. */
    public static String getProgramFiles(final LogInterface logger) {
        final String ret = System.getenv("ProgramW6432");
        return ret != null ? ret : System.getenv("ProgramFiles");
    }

    /** "Program Files (x86)" on a 64 bit Windows, else "Program Files"; null when not known. */
    public static String get32BitProgramFiles(final LogInterface logger) {
        final String ret = System.getenv("ProgramFiles(x86)");
        return ret != null ? ret : System.getenv("ProgramFiles");
    }
}
