/*
 * Track-data item of type HID_CHANGES that carries a list of changed key strings, the same element
 * type that HardwareInfoStorable._getChangedKeys returns.
 */
package org.jalvirix.updatesys.transport.exchange.track;

import java.util.ArrayList;

import org.jalvirix.storage.Storable;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.updatesys.transport.exchange.AbstractTrackDataItem;
import org.jalvirix.updatesys.transport.exchange.batch.BatchJobType;

public class HIDChangesTrackData extends AbstractTrackDataItem implements Storable {

    public static final TypeRef<HIDChangesTrackData> TYPE = new TypeRef<HIDChangesTrackData>(HIDChangesTrackData.class) {
                                                          };
    private ArrayList<String>                        changedKeys;

    /**
     * @return the changedKeys
     */
    public ArrayList<String> getChangedKeys() {
        return changedKeys;
    }

    /**
     * @param changedKeys
     *            the changedKeys to set
     */
    public void setChangedKeys(ArrayList<String> changedKeys) {
        this.changedKeys = changedKeys;
    }

    /**
     * Leaves changedKeys null until setChangedKeys is called.
     */
    public HIDChangesTrackData() {
        super(BatchJobType.HID_CHANGES);
    }

    /**
     * Stores the given list itself rather than a copy, so later edits to the caller's list show up
     * in this item.
     */
    public HIDChangesTrackData(ArrayList<String> changes) {

        super(BatchJobType.HID_CHANGES);
        this.changedKeys = changes;

    }
}
