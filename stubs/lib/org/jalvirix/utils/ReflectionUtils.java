// Replacement of the unavailable utility library: walks the fields of an object graph.
package org.jalvirix.utils;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Map;

public class ReflectionUtils {
    public interface WalkThroughObjectCallBack {
        void onObject(String path, Type type, Object obj);
    }

    /**
     * Calls callback.onObject(path, declared type, value) for every non static field of obj, and goes on into field
     * values of the program's own classes, arrays, collections and maps (their elements are reported with their
     * runtime class). Each object is visited once.
     */
    public static void walkThroughObject(final Object obj, final WalkThroughObjectCallBack callback) {
        walk("", obj, callback, new IdentityHashMap<Object, Boolean>());
    }

    private static void walk(final String path, final Object obj, final WalkThroughObjectCallBack callback, final Map<Object, Boolean> seen) {
        if (obj == null || seen.put(obj, Boolean.TRUE) != null) {
            return;
        }
        if (obj.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(obj); i++) {
                element(path + "[" + i + "]", Array.get(obj, i), callback, seen);
            }
        } else if (obj instanceof Collection) {
            int i = 0;
            for (final Object e : (Collection<?>) obj) {
                element(path + "[" + i++ + "]", e, callback, seen);
            }
        } else if (obj instanceof Map) {
            for (final Map.Entry<?, ?> e : ((Map<?, ?>) obj).entrySet()) {
                element(path + "[" + e.getKey() + "]", e.getValue(), callback, seen);
            }
        } else if (!isJdk(obj.getClass())) {
            for (Class<?> c = obj.getClass(); c != null && !isJdk(c); c = c.getSuperclass()) {
                for (final Field f : c.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic()) {
                        continue;
                    }
                    final Object value;
                    try {
                        f.setAccessible(true);
                        value = f.get(obj);
                    } catch (final ReflectiveOperationException | RuntimeException e) {
                        // a field we may not read: skip it
                        continue;
                    }
                    final String p = path.isEmpty() ? f.getName() : path + "." + f.getName();
                    callback.onObject(p, f.getGenericType(), value);
                    walk(p, value, callback, seen);
                }
            }
        }
    }

    private static void element(final String path, final Object value, final WalkThroughObjectCallBack callback, final Map<Object, Boolean> seen) {
        callback.onObject(path, value == null ? null : value.getClass(), value);
        walk(path, value, callback, seen);
    }

    private static boolean isJdk(final Class<?> c) {
        return c.isPrimitive() || c.isEnum() || c.getName().startsWith("java.") || c.getName().startsWith("javax.") || c.getName().startsWith("jdk.") || c.getName().startsWith("sun.");
    }
}
