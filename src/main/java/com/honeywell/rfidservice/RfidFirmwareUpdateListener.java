package com.honeywell.rfidservice;

/**
 * Told how an RFID firmware update goes. The three onUpdateFailed forms do nothing unless
 * overridden, so a listener overrides the one it wants.
 */
public interface RfidFirmwareUpdateListener {
    enum Errors {
        UPGRADE_FAILURE,
        CANNOT_GET_VERSION,
        VERSION_NOT_SATISFIED,
        INTERNAL_ERROR,
        FIRMWARE_READER_NOT_MATCH,
        INVALID_FIRMWARE_FILE,
        NOT_RFID_FIRMWARE
    }

    void onProgressChanged(int progress);

    void onUpdateFinished();

    default void onUpdateFailed() {
    }

    default void onUpdateFailed(String errorMsg) {
    }

    default void onUpdateFailed(String errorMsg, Errors errorCode) {
    }
}
