/*
 * Bit positions in the HID feature-flag field: toHid sets them and getFeatures reads them back.
 * Positions 0 to 20 are all distinct and lie below the 24 bits of the 3-byte field. Renumbering a
 * constant changes how IDs that are already stored decode.
 */
package org.jalvirix.updatesys.transport.exchange.track;

public enum HIDFeature {
    MAY_CHANGE_ON_BIOS_FW_DRV_UPDATE(0),
    MAY_CHANGE_ON_LOCALE(1),
    MAY_CHANGE_ON_OS_UDPATE_OR_REINSTALL(2),
    MAY_CHANGE_ON_ANYTIME(3),
    HDD_SERIAL(4),
    BIOS_SERIAL(5),
    UUID(6),
    BASEBOARD_SERIAL(7),
    CDROM_SERIAL(8),
    NETWORK_MAC(9),
    RAM_SERIAL(10),
    WINDOWS_SQM_ID(11),
    WINDOWS_CRYPTO_GUID(12),
    WINDOWS_SERIAL(13),
    TPM_PCR0(14),
    IS_VIRTUAL_DEVICE(15),
    IS_FILTERED_DEVICE(16),
    TPM_ENDORSEMENT_PUB(17),
    
    /** HID Version Information*/
    VERSION_1(18),
    VERSION_2(19),
    VERSION_3(20);

    public final int bit;

    private HIDFeature(int b) {
        this.bit = b;
    }
}
