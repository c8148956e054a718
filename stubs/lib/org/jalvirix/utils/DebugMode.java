// Replacement of the unavailable utility library: whether the program runs from unpacked classes (an IDE) or a jar.
package org.jalvirix.utils;

public class DebugMode {
    public static final boolean TRUE_IN_IDE_ELSE_FALSE = !Application.isJared(DebugMode.class);
}
