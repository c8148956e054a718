// Replacement of the unavailable utility library: an example JSON value of a property, for the docs.
package org.jalvirix.storage;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface StorableExample {
    String value();
}
