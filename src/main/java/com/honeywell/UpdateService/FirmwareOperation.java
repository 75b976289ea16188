package com.honeywell.UpdateService;

import android.net.Uri;

/** The device side of a firmware update, as UpdateProcessor drives it step by step. */
public interface FirmwareOperation {
    /** Starts opening the device; the open is reported later through UpdateProcessor.sendMessage(1). */
    boolean open();

    /** Starts closing the device; the close is reported later through UpdateProcessor.sendMessage(2). */
    boolean close();

    boolean isOpen();

    FirmwareCallback.UpdateResult prepare();

    FirmwareCallback.UpdateResult process(Uri uri);

    FirmwareCallback.UpdateResult windUp();
}
