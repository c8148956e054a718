// Replacement of the unavailable utility library: validation rule of a property, a query in the condition language (value); the mapper does not check it.
package org.jalvirix.storage;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface StorableValidateCondition2 {
    String value();

    StorableValidationLogic logic() default StorableValidationLogic.FAIL_ON_NO_MATCH;

    String description() default "";

    FailLevel level() default FailLevel.ERROR;
}
