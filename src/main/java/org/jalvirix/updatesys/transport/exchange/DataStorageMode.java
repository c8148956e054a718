/*
 * Lists two storage modes, COPY and HARDLINK, with no other behaviour.
 */
package org.jalvirix.updatesys.transport.exchange;

public enum DataStorageMode {
    COPY,
    HARDLINK
}
