package scan.relay;

import scan.device.ScanCallback;
import scan.rfid.ScannerSession;

/** Relays a firmware update of the USB sled: starts it on the session and hands its progress and result to the callback. */
public class RelayHandler {
    private final ScannerSession session;
    private volatile ScanCallback callback;

    public RelayHandler(ScannerSession session) {
        this.session = session;
    }

    public void setCallback(ScanCallback callback) {
        this.callback = callback;
    }

    /** The firmware file's path: the update starts. */
    public void setAppName(String path) {
        session.updateFirmware(path);
    }

    /** Percent done: 100 when the update succeeded, -1 when it failed. */
    public void onProgress(int percent) {
        ScanCallback current = callback;
        if (current == null) {
            return;
        }
        if (percent < 0) {
            current.onUpdateFailed(ScanCallback.ErrorCode.IO_ERR);
        } else if (percent < 100) {
            current.onProgressChanged(percent);
        } else {
            current.onUpdateSucceed();
        }
    }

    public void release() {
        callback = null;
    }
}
