// Replacement of the unavailable utility library: keeps jar files opened through URLs from being cached and locked.
package org.jalvirix.utils;

import java.net.URLConnection;

public class JarHandlerWorkaround {
    /** Turns off the URL connection cache, so the updater can replace jars that were read through jar: URLs. */
    public static void init() {
        URLConnection.setDefaultUseCaches("jar", false);
    }
}
