package com.honeywell.aidc;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the handheld's scanner service and its client SDK (com.honeywell.aidc, which no
 * registry serves), with the devices behind the service: a plain in-process service whose devices
 * are the sleds attached to it (UsbSled, the USB RFID sled). create answers later on the main
 * looper, as a bound service does.
 */
public final class AidcManager {
    private static final Map<String, UsbSled> devices = new ConcurrentHashMap<>();
    private boolean closed;

    public interface CreatedCallback {
        void onCreated(AidcManager manager);
    }

    /** Connects a sled to the service under the given device name; a null sled disconnects it. */
    public static void attach(String name, UsbSled sled) {
        if (sled == null) {
            devices.remove(name);
        } else {
            devices.put(name, sled);
        }
    }

    public static void create(Context context, CreatedCallback callback) {
        new Handler(context.getMainLooper()).post(() -> callback.onCreated(new AidcManager()));
    }

    public List<BarcodeReaderInfo> listConnectedBarcodeDevices() {
        List<BarcodeReaderInfo> list = new ArrayList<>();
        for (String name : devices.keySet()) {
            list.add(new BarcodeReaderInfo(name));
        }
        return list;
    }

    public BarcodeReader createBarcodeReader(String name) throws InvalidScannerNameException, ScannerUnavailableException {
        if (closed) {
            throw new ScannerUnavailableException();
        }
        UsbSled sled = devices.get(name);
        if (sled == null) {
            throw new InvalidScannerNameException();
        }
        return new BarcodeReader(sled);
    }

    public void close() {
        closed = true;
    }
}
