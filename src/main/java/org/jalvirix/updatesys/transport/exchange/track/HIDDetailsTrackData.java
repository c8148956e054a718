/*
 * Track-data item of type HID_DETAILS that carries one HardwareInfoStorable snapshot.
 */
package org.jalvirix.updatesys.transport.exchange.track;

import org.jalvirix.storage.Storable;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.updatesys.transport.exchange.AbstractTrackDataItem;
import org.jalvirix.updatesys.transport.exchange.batch.BatchJobType;

public class HIDDetailsTrackData extends AbstractTrackDataItem implements Storable {

    public static final TypeRef<HIDDetailsTrackData> TYPE = new TypeRef<HIDDetailsTrackData>(HIDDetailsTrackData.class) {
                                                          };
    protected HardwareInfoStorable                   details;

    /**
     * @return the details
     */
    public HardwareInfoStorable getDetails() {
        return details;
    }

    /**
     * @param details
     *            the details to set
     */
    public void setDetails(HardwareInfoStorable details) {
        this.details = details;
    }

    /**
     * Leaves details null until setDetails is called.
     */
    public HIDDetailsTrackData() {
        super(BatchJobType.HID_DETAILS);
    }

    /**
     * Keeps the given object by reference, so later changes to it are visible through getDetails
     * and are stored with this item.
     */
    public HIDDetailsTrackData(HardwareInfoStorable oldInfo) {

        super(BatchJobType.HID_DETAILS);
        this.details = oldInfo;

    }
}
