package com.honeywell.rfidservice.rfid;

import app.rfid.callback.ReadTagCallbacks;

/** Events of a tag search: start, each read with its signal strength, stop, and each inventory round. */
public interface ReadTagListener {
    default void onStartLocateTag() {
        ReadTagCallbacks.onReadStart(this);
    }

    default void onLocateTagRead(int rssi) {
        ReadTagCallbacks.onReadProgress(this, rssi);
    }

    default void onStopLocateTag() {
        ReadTagCallbacks.onReadStop(this);
    }

    default void onInventoryTag() {
        ReadTagCallbacks.onReadFinish(this);
    }
}
