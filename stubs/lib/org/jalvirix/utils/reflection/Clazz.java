// Replacement of the unavailable utility library: type tests.
package org.jalvirix.utils.reflection;

import java.lang.reflect.Type;

public class Clazz {
    public static boolean isEnum(final Type type) {
        return type instanceof Class && ((Class<?>) type).isEnum();
    }
}
