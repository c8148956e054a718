/*
 * Names the kinds of error that an error response can carry.
 */
package org.jalvirix.updatesys.transport.exchange;

public enum ErrorCode {
    PACKAGE_FAILED,
    OUTDATED_REVISION,
    LOCKED;
}
