package app.log;

import android.util.Log;

import com.honeywell.rfidservice.utils.ByteUtils;

/** The app's logger: each call logs through android.util.Log. */
public final class Log2 {
    private static final String TAG = "Log2";

    private Log2() {
    }

    public static void verbose(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void logDebug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void logInfo(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void error(Throwable e) {
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }

    public static void logError(Throwable e) {
        error(e);
    }

    public static void logException(Throwable e) {
        error(e);
    }

    /** Logs the bytes as hex. */
    public static void dump(String tag, byte[] data) {
        Log.d(tag, data == null ? "" : ByteUtils.bytes2HexStr_v3(data, " "));
    }

    public static void logBytes(String tag, byte[] data) {
        dump(tag, data);
    }
}
