package com.honeywell.rfidservice.rfid;

import app.rfid.callback.TagReadNotifier;

/** Receives the tags each read reports. */
public interface OnTagReadListener {
    default void onTagRead(TagReadData[] tags) {
        TagReadNotifier.notifyTagsRead(this, tags);
    }
}
