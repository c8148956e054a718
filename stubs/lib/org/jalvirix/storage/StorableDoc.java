// Replacement of the unavailable utility library: documentation text of a Storable type, property or enum constant (printed by FlexiUtils.serializeConfigStorable).
package org.jalvirix.storage;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface StorableDoc {
    String value();
}
