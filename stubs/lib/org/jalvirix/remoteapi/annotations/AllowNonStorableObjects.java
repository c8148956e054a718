// Replacement of the unavailable utility library: marks Storable types and getters that may hold non-Storable values (Date, maps); the mapper accepts them.
package org.jalvirix.remoteapi.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface AllowNonStorableObjects {
    Class<?>[] value() default {};
}
