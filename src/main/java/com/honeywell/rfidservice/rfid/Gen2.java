package com.honeywell.rfidservice.rfid;

/** The EPC Gen2 air protocol's sessions and the memory locks it offers. */
public final class Gen2 {
    private Gen2() {
    }

    public enum Session { Session0, Session1, Session2, Session3 }

    public enum LockBank { KILL_PASSWORD, ACCESS_PASSWORD, EPC, TID, USER }

    public enum LockType { UNLOCK, TEMPORARY_LOCK, PERMANENT_LOCK }
}
