/*
 * Time source that SyncedTime.sync uses to turn session nanos or an offset into server time.
 */
package org.jalvirix.updatesys.transport.exchange;

public interface SyncProviderInterface {
    long getSessionTime(long time);

    long getMSOffsetServerAheadTime();
}
