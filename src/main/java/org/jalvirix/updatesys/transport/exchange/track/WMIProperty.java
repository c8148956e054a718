package org.jalvirix.updatesys.transport.exchange.track;

/**
 * Hardware properties (as the Windows management interface names them) that identify a machine.
 * Entity.put(WMIProperty, value) stores them under their name; a non-empty one sets its feature bit
 * in the hardware id.
 */
public enum WMIProperty {
    DISK_SERIAL_NUMBER(HIDFeature.HDD_SERIAL),
    BIOS_SERIAL_NUMBER(HIDFeature.BIOS_SERIAL, MayChangeOn.BIOS_FW_DRV_UPDATE),
    SYSTEM_UUID(HIDFeature.UUID),
    BASEBOARD_SERIAL_NUMBER(HIDFeature.BASEBOARD_SERIAL),
    CDROM_SERIAL_NUMBER(HIDFeature.CDROM_SERIAL),
    MAC_ADDRESS(HIDFeature.NETWORK_MAC, MayChangeOn.ANYTIME),
    RAM_SERIAL_NUMBER(HIDFeature.RAM_SERIAL);

    private final HIDFeature    feature;
    private final MayChangeOn[] changeOptions;

    private WMIProperty(HIDFeature feature, MayChangeOn... changeOptions) {
        this.feature = feature;
        this.changeOptions = changeOptions;
    }

    public MayChangeOn[] getChangeOptions() {
        return changeOptions.clone();
    }

    /**
     * @return this property's feature if prop is this property with a value, else null
     */
    public HIDFeature getFeaturesBitToSet(Category category, Entity entity, Property prop) {
        if (name().equals(prop.getKey()) && prop.getValue() != null && !prop.getValue().trim().isEmpty()) {
            return feature;
        }
        return null;
    }
}
