// Replacement of the unavailable utility library: tells a storable validator that a missing setter is intended (no effect on mapping).
package org.jalvirix.storage;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface StorableValidatorIgnoresMissingSetter {
}
