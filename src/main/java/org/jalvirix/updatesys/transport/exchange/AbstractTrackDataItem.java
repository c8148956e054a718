/*
 * Base type for tracked data items, each tied at construction to a BatchJobType that cannot change
 * afterwards. Most numeric fields start at -1 and the SyncedTime fields start as null; all of them
 * are filled through plain setters. Each instance gets an id from UniqueAlltimeID when it is
 * built, and setId can overwrite it. An optional SendBlocker lives in an AtomicReference so it can
 * be set and read from different threads. _toStorableToSend turns the item into a map through
 * CleanedJSonObject, and returns the item itself if that reflection fails.
 */
package org.jalvirix.updatesys.transport.exchange;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicReference;

import org.jalvirix.storage.CleanedJSonObject;
import org.jalvirix.storage.Storable;
import org.jalvirix.updatesys.transport.exchange.batch.BatchJobType;
import org.jalvirix.utils.UniqueAlltimeID;

public abstract class AbstractTrackDataItem implements Storable {

    /**
     * Starts empty, so _getSendBlocker returns null until _setSendBlocker is called; the
     * AtomicReference makes a value set on one thread visible to a reader on another without
     * locking.
     */
    protected final AtomicReference<SendBlocker> _sendBlocker = new AtomicReference<SendBlocker>();
    /**
     * Fixed by the constructor and exposed only through _getType, with no setter.
     */
    private final BatchJobType                   _type;

    /**
     * @return the stm
     */
    public SyncedTime getStm() {
        return this.stm;
    }

    /**
     * @param trackStm
     *            the stm to set
     */
    public void setStm(final SyncedTime trackStm) {
        this.stm = trackStm;
    }

    /**
     * @return the scnt
     */
    public int getScnt() {
        return this.scnt;
    }

    /**
     * @param trackScnt
     *            the scnt to set
     */
    public void setScnt(final int trackScnt) {
        this.scnt = trackScnt;
    }

    /**
     * @return the st
     */
    public boolean isSt() {
        return this.st;
    }

    /**
     * @param trackSt
     *            the st to set
     */
    public void setSt(final boolean trackSt) {
        this.st = trackSt;
    }

    /**
     * @return the rcnt
     */
    public int getRcnt() {
        return this.rcnt;
    }

    /**
     * @param trackRcnt
     *            the rcnt to set
     */
    public void setRcnt(final int trackRcnt) {
        this.rcnt = trackRcnt;
    }

    /**
     * @return the mcnt
     */
    public long getMcnt() {
        return this.mcnt;
    }

    /**
     * @param mcnt
     *            the mcnt to set
     */
    public void setMcnt(long mcnt) {
        this.mcnt = mcnt;
    }

    /**
     * Stays null until setStm is called.
     */
    private SyncedTime stm;
    /**
     * These counters start at -1 rather than 0, so a value of 0 can be told apart from one that no
     * setter has changed yet.
     */
    private int        scnt = -1;
    private boolean    st   = false;
    private int        rcnt = -1;
    private long       mcnt = -1;

    private String     cBuild;
    private int        cRev = -1;

    private long       cv   = -1;
    protected int      cycle;

    private boolean    gui;

    /**
     * Drawn from UniqueAlltimeID.next() once per construction, so two items built one after the
     * other get separate ids.
     */
    protected long     id   = UniqueAlltimeID.next();
    private int        pv   = -1;

    protected SyncedTime    date;

    /**
     * cycle starts at -1 and date at null; both stay that way until setCycle or setDate is called.
     */
    protected AbstractTrackDataItem(final BatchJobType type) {
        this.cycle = -1;
        this.date = null;
        this._type = type;
    }

    public SendBlocker _getSendBlocker() {
        return this._sendBlocker.get();
    }

    public BatchJobType _getType() {
        return this._type;
    }

    public void _setSendBlocker(final SendBlocker _sendBlocker) {
        this._sendBlocker.set(_sendBlocker);
    }

    /**
     * Returns the result of storableToMap when CleanedJSonObject can read the item, or this object
     * itself when it cannot, so callers must handle both kinds of result.
     */
    public Object _toStorableToSend() {
        // Storable may throw an exception if the
        // calling-method is not public
        try {
            return new CleanedJSonObject(this).storableToMap();
        } catch (final NoSuchMethodException e) {
            // All four reflection failures take the same fallback and are not logged or rethrown.
            return this;
        } catch (final InstantiationException e) {
            return this;
        } catch (final IllegalAccessException e) {
            return this;
        } catch (final InvocationTargetException e) {
            return this;
        }
    }

    public String getcBuild() {
        return this.cBuild;
    }

    public int getcRev() {
        return this.cRev;
    }

    public long getCv() {
        return this.cv;
    }

    public int getCycle() {
        return this.cycle;
    }

    public long getId() {
        return this.id;
    }

    public int getPv() {
        return this.pv;
    }

    public SyncedTime getDate() {
        return this.date;
    }

    public boolean isGui() {
        return this.gui;
    }

    public void setcBuild(final String build) {
        this.cBuild = build;
    }

    public void setcRev(final int cRev) {
        this.cRev = cRev;
    }

    public void setCv(final long cv) {
        this.cv = cv;
    }

    public void setCycle(final int cycle) {
        this.cycle = cycle;
    }

    public void setGui(final boolean gui) {
        this.gui = gui;
    }

    public void setId(final long id) {
        this.id = id;
    }

    public void setPv(final int pv) {
        this.pv = pv;
    }

    public void setDate(final SyncedTime timeStamp) {
        this.date = timeStamp;
    }

    /**
     * @return the bc
     */
    public long getBc() {
        return this.bc;
    }

    /**
     * @return the bt
     */
    public long getBt() {
        return this.bt;
    }

    /**
     * @return the ut
     */
    public long getUt() {
        return this.ut;
    }

    /**
     * @return the sit
     */
    public long getSit() {
        return this.sit;
    }

    public void setBc(final long bc) {
        this.bc = bc;
    }

    public void setBt(final long bt) {
        this.bt = bt;
    }

    public void setUt(final long ut) {
        this.ut = ut;
    }

    public void setSit(final long sit) {
        this.sit = sit;
    }

    /**
     * Like the other counters, these start at -1 until their setters are called.
     */
    private long bc = -1;
    private long bt = -1;
    private long ut = -1;
    private long sit = -1;

}
