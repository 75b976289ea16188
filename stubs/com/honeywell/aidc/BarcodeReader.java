package com.honeywell.aidc;

/**
 * Stand-in (see AidcManager): the service's reader of one device, open until closed. Bytes sent go
 * to the device; what the device sends comes to the listener.
 */
public class BarcodeReader {
    private final UsbSled sled;
    private boolean closed;

    /** What the device sends: bytes, its trigger, its mode switch, and a firmware update's progress. */
    public interface Listener {
        void onData(byte[] data);

        void onTrigger(boolean pressed);

        void onModeSwitch(int mode);

        /** Percent done; 100 when the update succeeded, -1 when it failed. */
        void onFirmwareProgress(int percent);
    }

    BarcodeReader(UsbSled sled) {
        this.sled = sled;
    }

    public void setListener(Listener listener) {
        sled.listener = listener;
    }

    public void send(byte[] data) throws UnsupportedPropertyException {
        if (closed) {
            throw new UnsupportedPropertyException();
        }
        sled.take(data);
    }

    /** Updates the device's firmware from the file, reporting to the listener from another thread. */
    public void updateFirmware(String path) {
        new Thread(() -> sled.flash(path)).start();
    }

    public boolean isOpen() {
        return !closed;
    }

    public void close() {
        closed = true;
        sled.listener = null;
    }
}
