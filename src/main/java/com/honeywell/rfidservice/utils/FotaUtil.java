package com.honeywell.rfidservice.utils;

import android.content.Context;
import android.net.Uri;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.firmware.FirmwareStream;
import app.log.Log2;

/** Writes a firmware section to a file of its own, for a device to take. */
public final class FotaUtil {
    private FotaUtil() {
    }

    /** Copies size bytes of the file at uri from start to a new file at path. */
    public static boolean saveFirmwareToNewFile(Context context, Uri uri, String path, int start, int size) {
        return saveFirmwareToNewFile(new FirmwareStream(context, uri, start, size), path);
    }

    /** Writes the stream to a new file at path, over any file there, and closes the stream. */
    public static boolean saveFirmwareToNewFile(FirmwareStream stream, String path) {
        try (InputStream in = stream; OutputStream out = new FileOutputStream(path)) {
            byte[] buffer = new byte[4096];
            for (int count; (count = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, count);
            }
            return true;
        } catch (IOException e) {
            Log2.logError(e);
            return false;
        }
    }
}
