/*
 * License lookup outcome; LicenseResponse writes and parses it by constant name.
 */
package org.jalvirix.updatesys.transport.exchange;

public enum LicenseCode {
    VALID,
    INVALID,
    UNKNOWN,
    UNAVAILABLE;
}
