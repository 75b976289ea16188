package com.honeywell.UpdateService;

/**
 * The end of a firmware update: requestCode 0 for success, 1 for a failure, 2 for a failure to
 * close the device afterwards.
 */
public interface FirmwareCallback {
    enum UpdateResult {
        SUCCESS,
        DEVICE_TYPE_NOT_SUPPORT,
        DEVICE_TYPE_NOT_MATCH,
        INVALID_FILE,
        UNSIGNED_FILE,
        IO_ERR,
        BUSY,
        INVALID_STATE
    }

    void onResult(int requestCode, UpdateResult result, String message);
}
