// Replacement of the unavailable utility library: marks a protected constructor or member the mapper may use.
package org.jalvirix.storage;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface StorableAllowProtectedAccessModifier {
}
