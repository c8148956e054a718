/*
 * A timestamp that records how it was aligned with server time. The millisecond value and its
 * SyncType are kept together in an immutable AtomicStorage held in a volatile field. Every change
 * swaps in a new instance, so a reader sees ms and type from the same assignment. sync advances
 * the type from NONE to OFF or SRV using a SyncProviderInterface, and serialization exports just
 * ms and the type name.
 */
package org.jalvirix.updatesys.transport.exchange;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import org.jalvirix.storage.Storable;
import org.jalvirix.storage.StorableAllowPrivateAccessModifier;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.storage.converter.SelfJsonConverterForSerialization;

public class SyncedTime implements Storable, SelfJsonConverterForSerialization
{
    public static final TypeRef<SyncedTime> TYPEREF = new TypeRef<SyncedTime>(SyncedTime.class) {
    };
    /**
     * Set only by the public constructor; the private one used by the storage layer leaves it
     * null, which limits sync to the offset path.
     */
    protected final Long                    _sessionNano;

    @StorableAllowPrivateAccessModifier
    private SyncedTime() {
        this._sessionNano = null;
    }

    public SyncedTime(final long nanoTime) {
        this._sessionNano = nanoTime;
    }

    public AtomicStorage _getAtomic() {
        return this.atomic;
    }

    @Override
    public String toString() {
        return this._getAtomic().toString();
    }

    public static enum SyncType {
        SRV, OFF, NONE
    }

    /**
     * Non-static inner class, so each instance refers to its enclosing SyncedTime; its setMs and
     * setType return new objects instead of changing fields.
     */
    public class AtomicStorage {
        final long     ms;

        final SyncType type;

        public AtomicStorage(final long ms, final SyncType type) {
            if (type == null) {
                throw new IllegalArgumentException();
            }

            this.ms = ms;
            this.type = type;
        }

        protected AtomicStorage setMs(final long absolute) {
            return new AtomicStorage(absolute, this.type);
        }

        protected AtomicStorage setType(final SyncType type) {
            return new AtomicStorage(this.ms, type);
        }

        public long getMs() {
            return this.ms;
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(new Object[] { this.ms, this.type });
        }

        @Override
        public String toString() {
            // Date.toString stops at seconds, so the milliseconds are appended: ms 1500 prints the
            // date followed by .500 and the type.
            return new Date(this.getMs()) + "." + this.getMs() % 1000 + " (" + this.getType() + ")";
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj == null) {
                return false;
            } else if (obj == this) {
                return true;
            } else if (obj instanceof AtomicStorage) {
                final AtomicStorage o = (AtomicStorage) obj;
                return this.ms == o.ms && this.type == o.type;
            }
            return false;
        }

        public SyncType getType() {
            return this.type;
        }
    }

    /**
     * Starts at ms -1 with type NONE until set or synced.
     */
    private volatile AtomicStorage atomic = new AtomicStorage(-1, SyncType.NONE);

    public void _setAtomic(final long ms, final SyncType type) {
        this._setAtomic(new AtomicStorage(ms, type));
    }

    public void _setAtomic(final AtomicStorage atomic) {
        if (atomic == null) {
            throw new IllegalArgumentException();
        }
        this.atomic = atomic;
    }

    public SyncType getType() {
        return this._getAtomic().type;
    }

    public void setType(final SyncType type) {
        this.atomic = this._getAtomic().setType(type);
    }

    public long getMs() {
        return this._getAtomic().ms;
    }

    /**
     * @param absolute
     */
    public void setMs(final long absolute) {
        this.atomic = this._getAtomic().setMs(absolute);
    }

    public boolean sync(final SyncProviderInterface serverTime) {
        final AtomicStorage time = this._getAtomic();
        // Returns true only when the stored value changed. NONE with a session nano becomes SRV
        // from getSessionTime; without one it becomes OFF by adding the server-ahead offset, so ms
        // 1000 with offset 250 gives 1250. OFF moves to SRV only when a nano exists, and SRV is
        // final.
        switch (time.getType()) {

        case NONE:
            if (this._sessionNano != null) {
                this.atomic = new AtomicStorage(serverTime.getSessionTime(this._sessionNano), SyncType.SRV);
            } else {
                this.atomic = new AtomicStorage(time.getMs() + serverTime.getMSOffsetServerAheadTime(), SyncType.OFF);
            }
            return true;
        case OFF:
            if (this._sessionNano != null) {
                this.atomic = new AtomicStorage(serverTime.getSessionTime(this._sessionNano), SyncType.SRV);
                return true;
            } else {
                return false;
            }

        case SRV:
            return false;
        }
        return false;
    }

    @Override
    public Object convertForSerialization(final Object mapperContext) {
        final HashMap<String, Object> export = new HashMap<>();
        final AtomicStorage time = this._getAtomic();
        // Only ms and the type name are written; _sessionNano is left out.
        export.put("ms", time.getMs());
        export.put("type", time.getType().name());
        return export;
    }

}
