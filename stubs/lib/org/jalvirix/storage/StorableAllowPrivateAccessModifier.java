// Replacement of the unavailable utility library: marks a private constructor or member the mapper may use.
package org.jalvirix.storage;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface StorableAllowPrivateAccessModifier {
}
