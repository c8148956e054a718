// Replacement of the unavailable utility library: documentation cross references of a property.
package org.jalvirix.storage;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface StorableSee {
    Class<?>[] value();
}
