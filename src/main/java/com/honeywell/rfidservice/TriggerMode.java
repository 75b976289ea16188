package com.honeywell.rfidservice;

/** What the sled's trigger starts: an RFID inventory or a barcode scan. */
public enum TriggerMode {
    RFID,
    BARCODE
}
