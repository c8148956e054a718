/*
 * Three named constants for why package data was discarded.
 */
package org.jalvirix.updatesys.transport.exchange.track;

public enum DiscardReason {
    OUTDATED,
    MISSMATCH,
    HASH
}
