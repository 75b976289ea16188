package app.firmware;

/** The kind of a firmware package section; its name is what the package file gives. */
public enum FirmwareType {
    /** Holds the E710 module's parts as its children. */
    FIRMWARE,
    FIRMWARE_IH45_BLE,
    FIRMWARE_IH45_BLE_3_2,
    FIRMWARE_IH45_USB,
    FIRMWARE_SILION_SERIAL,
    FIRMWARE_SILION_IH25_FOTA,
    FIRMWARE_E710_SOFTWARE,
    FIRMWARE_E710_BASEBAND,
    FIRMWARE_E710_SOFTWARE_3_2,
    FIRMWARE_E710_BASEBAND_3_2
}
