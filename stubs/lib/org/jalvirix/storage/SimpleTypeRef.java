// Replacement of the unavailable utility library: a TypeRef made from a given type, without an anonymous subclass.
package org.jalvirix.storage;

import java.lang.reflect.Type;

public class SimpleTypeRef<T> extends TypeRef<T> {
    public SimpleTypeRef(final Type type) {
        super(type);
    }
}
