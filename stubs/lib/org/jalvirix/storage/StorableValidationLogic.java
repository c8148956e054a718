// Replacement of the unavailable utility library: whether a validation condition fails when its query matches or when it does not.
package org.jalvirix.storage;

public enum StorableValidationLogic {
    FAIL_ON_MATCH,
    FAIL_ON_NO_MATCH
}
