// Replacement of the unavailable utility library: the date since when a property exists.
package org.jalvirix.storage;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface StorableAvailableSince {
    String value();

    String message() default "";
}
