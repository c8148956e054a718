/*
 * Two package modes, DOWNLOAD and OFFLINE; no behaviour is attached to them here.
 */
package org.jalvirix.updatesys.transport.exchange.track;

public enum PackageMode {
    DOWNLOAD, OFFLINE
}
