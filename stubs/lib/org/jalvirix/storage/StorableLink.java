// Replacement of the unavailable utility library: documentation links of a property (labels and hrefs in parallel).
package org.jalvirix.storage;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface StorableLink {
    String[] labels();

    String[] hrefs();
}
