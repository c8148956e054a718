// Replacement of the unavailable utility library: the date since when a property is deprecated.
package org.jalvirix.storage;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface StorableDeprecatedSince {
    String value();

    String message() default "";
}
