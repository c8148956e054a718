// Replacement of the unavailable utility library: serialisation hook: the mapper writes what convertForSerialization returns instead of the bean.
package org.jalvirix.storage.converter;

public interface SelfJsonConverterForSerialization {
    Object convertForSerialization(Object mapperContext);
}
