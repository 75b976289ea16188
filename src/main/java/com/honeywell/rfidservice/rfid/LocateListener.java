package com.honeywell.rfidservice.rfid;

/** Sounds the reader's beeper while a tag is being located. */
public interface LocateListener {
    void setBeepRaw(boolean on, int count, int duration);
}
