/*
 * A static tag-read hook with an empty body; calling it does nothing.
 */
package app.rfid.callback;

import com.honeywell.rfidservice.rfid.OnTagReadListener;
import com.honeywell.rfidservice.rfid.TagReadData;

public abstract class TagReadNotifier {
    public static void notifyTagsRead(OnTagReadListener listener, TagReadData[] tags) {
    }
}
