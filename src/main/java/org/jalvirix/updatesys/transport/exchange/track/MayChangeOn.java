/*
 * Options a hardware property may carry. A tagged property is used only when all of its options
 * are passed, and toHid sets the linked HIDFeature bit for each value passed.
 */
package org.jalvirix.updatesys.transport.exchange.track;

public enum MayChangeOn {
    BIOS_FW_DRV_UPDATE(HIDFeature.MAY_CHANGE_ON_BIOS_FW_DRV_UPDATE),
    LOCALE(HIDFeature.MAY_CHANGE_ON_LOCALE),
    OS_UDPATE_OR_REINSTALL(HIDFeature.MAY_CHANGE_ON_OS_UDPATE_OR_REINSTALL),
    ANYTIME(HIDFeature.MAY_CHANGE_ON_ANYTIME),
    VIRTUAL_DEVICE(HIDFeature.IS_VIRTUAL_DEVICE),
    FILTERED(HIDFeature.IS_FILTERED_DEVICE);
    public final HIDFeature feature;

    private MayChangeOn(HIDFeature feature) {
        
        this.feature=feature;
        
 
    }

}
