package com.honeywell.rfidservice.rfid;

/** How a reader inventories: its session, link profile, target and Q. */
public class WorkMode {
    public Gen2.Session session;
    public int profileId;
    public int target;
    public int Q;
}
