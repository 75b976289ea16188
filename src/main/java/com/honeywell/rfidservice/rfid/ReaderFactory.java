package com.honeywell.rfidservice.rfid;

import android.content.Context;

import com.honeywell.rfidservice.DeviceConfig;

import app.log.Log2;
import app.rfid.ReaderException;
import app.rfid.RfidReader2;

/** Builds the reader of the handheld's built-in module, on its serial port (DeviceConfig.getPortPath()). */
public final class ReaderFactory {
    private ReaderFactory() {
    }

    /** A port that cannot be opened gives a reader with no module: not connected, of model UNKNOWN. */
    public static AbstractRfidReader2 create(Context context) {
        return new AbstractRfidReader2(context) {
            @Override
            protected RfidReader2 buildConfig(Object... params) {
                try {
                    return new RfidReader2.Builder().withUartPath(DeviceConfig.getPortPath()).build();
                } catch (ReaderException e) {
                    Log2.logException(e);
                    return null;
                }
            }

            @Override
            protected void releaseResources() {
            }
        };
    }
}
