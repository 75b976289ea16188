/*
 * Static read-lifecycle hooks whose bodies are all empty, so calling them changes nothing.
 */
package app.rfid.callback;

import com.honeywell.rfidservice.rfid.ReadTagListener;

public abstract class ReadTagCallbacks {
    public static void onReadStart(ReadTagListener listener) {
    }

    public static void onReadProgress(ReadTagListener listener, int progress) {
    }

    public static void onReadStop(ReadTagListener listener) {
    }

    public static void onReadFinish(ReadTagListener listener) {
    }
}
