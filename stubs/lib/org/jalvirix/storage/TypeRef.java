// Replacement of the unavailable utility library: type token that tells the JSON mapper which type to build.
package org.jalvirix.storage;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;

/**
 * new TypeRef&lt;X&gt;() {} takes X from the anonymous subclass; new TypeRef&lt;X&gt;(type) {} takes the given type.
 * Subclasses may override getType().
 */
public abstract class TypeRef<T> {
    public static final TypeRef<Boolean>                 BOOLEAN = new TypeRef<Boolean>(Boolean.class) {
                                                                 };
    public static final TypeRef<String>                  STRING  = new TypeRef<String>(String.class) {
                                                                 };
    public static final TypeRef<HashMap<String, Object>> HASHMAP = new TypeRef<HashMap<String, Object>>() {
                                                                 };

    private final Type                                   type;

    public TypeRef() {
        final Type superClass = getClass().getGenericSuperclass();
        if (!(superClass instanceof ParameterizedType)) {
            throw new IllegalArgumentException("TypeRef needs a type argument: " + getClass());
        }
        this.type = ((ParameterizedType) superClass).getActualTypeArguments()[0];
    }

    public TypeRef(final Type type) {
        this.type = type;
    }

    public Type getType() {
        return this.type;
    }
}
