package app.listener;

import com.honeywell.rfidservice.rfid.TagReadData;

/** Receives the tags a communicator decoded from the module's replies. */
public interface ResponseListener {
    void onTagRead(TagReadData[] tags);
}
