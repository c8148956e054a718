/*
 * Lists the three values a diff algorithm mode can take.
 */
package org.jalvirix.updatesys.transport.exchange;

public enum DiffAlgorithmMode {
    NONE,
    CONTENT,
    EQUAL
}
