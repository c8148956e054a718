/*
 * Wraps a tracking item for storage or sending as its class name plus JSON text, with an id and an
 * optional earliest send time. The item constructor serializes the item at once and draws an id
 * from UniqueAlltimeID. The no-argument constructor leaves id -1 and the strings null for setters
 * to fill. _getItem rebuilds the item lazily from json and className and caches it.
 */
package org.jalvirix.updatesys.transport.exchange;

import java.lang.reflect.Type;
import java.util.Date;

import org.jalvirix.storage.JSonStorage;
import org.jalvirix.storage.Storable;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.utils.Time;
import org.jalvirix.utils.UniqueAlltimeID;

public class TrackDataItemLogEntry implements Storable {
    protected AbstractTrackDataItem _item;

    protected Class<?>              _class;

    protected long                  id = -1;

    /**
     * @return the id
     */
    public long getId() {
        return this.id;
    }

    @Override
    public String toString() {
        // When doNotSendBefore lies in the future, the text adds that time; the default -1 never
        // does.
        if (this.doNotSendBefore > Time.systemIndependentCurrentJVMTimeMillis()) {
            return this.className + " " + this.id + "(Do not send before " + new Date(this.doNotSendBefore);
        } else {
            return this.className + " " + this.id;
        }
    }

    /**
     * @param id
     *            the id to set
     */
    public void setId(final long id) {
        this.id = id;
    }

    private String json;
    private String className;

    public TrackDataItemLogEntry(final AbstractTrackDataItem item) {
        this._item = item;
        this.className = item.getClass().getName();

        // The JSON is captured now, so later changes to the item are not in json, though _item
        // still refers to the same object.
        this.json = JSonStorage.serializeToJson(item);

        this.id = UniqueAlltimeID.next();
    }

    /**
     * @return
     * @throws CannotRestoreItemException
     */
    public AbstractTrackDataItem _getItem() throws CannotRestoreItemException {
        // Restores only once; setJson or setClassName after that do not clear the cached item, so
        // the earlier object keeps being returned.
        if (this._item == null) {
            try {
                final Type cls = this._getClass();
                // The anonymous TypeRef returns the class loaded from className, so the JSON is
                // read as that concrete subclass rather than the abstract base.
                this._item = JSonStorage.restoreFromString(this.getJson(), new TypeRef<AbstractTrackDataItem>() {
                    @Override
                    public Type getType() {
                        return cls;
                    }
                });
                if (this._item == null) {
                    throw new CannotRestoreItemException();
                }
            } catch (final CannotRestoreItemException e) {
                throw e;
            } catch (final ClassNotFoundException e) {
                throw new CannotRestoreItemException(e);
            } catch (final RuntimeException e) {
                throw new CannotRestoreItemException(e);
            }
        }
        return this._item;
    }

    /**
     * @return
     * @throws ClassNotFoundException
     */
    public Type _getClass() throws ClassNotFoundException {
        if (this._class == null) {
            // Loaded once and cached; a null className makes Class.forName throw, which _getItem
            // turns into CannotRestoreItemException.
            this._class = Class.forName(this.getClassName());
        }
        return this._class;
    }

    public TrackDataItemLogEntry() {
    }

    /**
     * @return
     */
    public String getClassName() {
        return this.className;
    }

    /**
     * @param className
     * @return
     */
    public TrackDataItemLogEntry className(final String className) {
        this.setClassName(className);
        return this;
    }

    /**
     * @param className
     */
    public void setClassName(final String className) {
        this.className = className;
    }

    private volatile long doNotSendBefore = -1;

    /**
     * @return the json
     */
    public String getJson() {
        return this.json;
    }

    /**
     * @param json
     *            the json to set
     * @return
     */
    public TrackDataItemLogEntry json(final String json) {
        this.setJson(json);
        return this;
    }

    /**
     * @param json
     *            the json to set
     */
    public void setJson(final String json) {
        this.json = json;
    }

    /**
     * @return
     */
    public long getDoNotSendBefore() {
        return this.doNotSendBefore;
    }

    /**
     * @param doNotSendBefore
     */
    public void setDoNotSendBefore(final long doNotSendBefore) {
        this.doNotSendBefore = doNotSendBefore;
    }

    /**
     * @return
     */
    public AbstractTrackDataItem _getItemIfExists() {
        // Returns the cached item without restoring, so it is null until _getItem succeeds on an
        // entry built without an item.
        return this._item;
    }
}
