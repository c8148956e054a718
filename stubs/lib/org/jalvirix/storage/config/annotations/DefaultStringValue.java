// Replacement of the unavailable utility library: default value (String) a JsonConfig getter returns while the file holds none.
package org.jalvirix.storage.config.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface DefaultStringValue {
    String value();
}
