package org.jalvirix.updatesys.client.servertime;

import org.jalvirix.updatesys.transport.exchange.SyncProviderInterface;
import org.jalvirix.updatesys.transport.exchange.SyncedTime;

/**
 * The update server's clock as seen from here. Once a server time stamp is known (sync), times are
 * given in server time, measured with the monotonic clock from that moment on; until then in local
 * time, marked unsynced.
 */
public class ServerTimeHandler implements SyncProviderInterface {
    private static final class Sync {
        final long serverMs;
        final long nano;
        final long offsetMs;

        Sync(long serverMs, long nano, long offsetMs) {
            this.serverMs = serverMs;
            this.nano = nano;
            this.offsetMs = offsetMs;
        }
    }

    private volatile Sync sync;

    /**
     * @param serverTimeMs
     *            the server's time (ms since 1970) as it answered just now
     */
    public void sync(long serverTimeMs) {
        if (serverTimeMs > 0) {
            this.sync = new Sync(serverTimeMs, System.nanoTime(), serverTimeMs - System.currentTimeMillis());
        }
    }

    public boolean isSynced() {
        return sync != null;
    }

    /**
     * @return the current time: server time (SRV) once synced, else local time (NONE) that a later
     *         sync can correct
     */
    public SyncedTime now() {
        final long nano = System.nanoTime();
        final SyncedTime ret = new SyncedTime(nano);
        if (isSynced()) {
            ret._setAtomic(getSessionTime(nano), SyncedTime.SyncType.SRV);
        } else {
            ret._setAtomic(System.currentTimeMillis(), SyncedTime.SyncType.NONE);
        }
        return ret;
    }

    /**
     * @param nanoTime
     *            a System.nanoTime() value of this process
     * @return the server time at that moment; local time if not synced
     */
    @Override
    public long getSessionTime(long nanoTime) {
        final Sync s = sync;
        if (s == null) {
            return System.currentTimeMillis() - (System.nanoTime() - nanoTime) / 1000000L;
        }
        return s.serverMs + (nanoTime - s.nano) / 1000000L;
    }

    /**
     * @return how many ms the server's clock is ahead of the local one (0 if not synced)
     */
    @Override
    public long getMSOffsetServerAheadTime() {
        final Sync s = sync;
        return s == null ? 0 : s.offsetMs;
    }
}
