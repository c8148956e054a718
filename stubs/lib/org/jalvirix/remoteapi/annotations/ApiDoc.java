// Replacement of the unavailable utility library: documentation text for API docs.
package org.jalvirix.remoteapi.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ApiDoc {
    String value();
}
