// Replacement of the unavailable utility library: the property must hold a valid regular expression; the mapper does not check it.
package org.jalvirix.storage;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface StorableValidateRegex {
    String message();

    boolean nullAllowed();
}
