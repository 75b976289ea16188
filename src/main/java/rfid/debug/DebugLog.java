package rfid.debug;

import android.util.Log;

/** Debug trace of the reader drivers. */
public final class DebugLog {
    private static final String TAG = "RfidDebug";

    private DebugLog() {
    }

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static void logError(String msg) {
        Log.e(TAG, msg);
    }
}
