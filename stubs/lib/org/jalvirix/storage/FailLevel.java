// Replacement of the unavailable utility library: severity of a failed validation rule.
package org.jalvirix.storage;

public enum FailLevel {
    WARNING,
    ERROR
}
