/*
 * The three kinds of tracking data: install done, traffic log and exception.
 */
package org.jalvirix.updatesys.transport.exchange;

public enum TrackDataType {
    INSTALL_DONE,
    TRAFFIC_LOG,
    EXCEPTION


}
