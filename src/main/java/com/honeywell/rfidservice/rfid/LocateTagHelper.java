package com.honeywell.rfidservice.rfid;

/**
 * Beeps while a tag is located: each read of it beeps through the listener, more and longer the
 * stronger its signal (1 below -80 dBm up to 7 from -32 dBm), and stopping ends the beep.
 */
public final class LocateTagHelper {
    private static volatile LocateListener listener;

    private LocateTagHelper() {
    }

    public static void startLocating(LocateListener locateListener) {
        listener = locateListener;
    }

    public static void onTagRead(int rssi) {
        LocateListener current = listener;
        if (current != null) {
            int level = Math.max(1, Math.min(7, (rssi + 88) / 8));
            current.setBeepRaw(true, level, level);
        }
    }

    public static void stopLocating() {
        LocateListener current = listener;
        listener = null;
        if (current != null) {
            current.setBeepRaw(false, 1, 1);
        }
    }
}
