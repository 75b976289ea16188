package scan.device;

/** Progress and result of a firmware update of the USB RFID sled. */
public interface ScanCallback {
    enum ErrorCode {
        NOT_USB_DEVICE,
        INVALID_FILE,
        UNSIGNED_FILE,
        IO_ERR
    }

    void onProgressChanged(int progress);

    void onUpdateFailed(ErrorCode errorCode);

    void onUpdateSucceed();
}
