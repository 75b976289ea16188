package com.honeywell.rfidservice.rfid;

/** A reader refused or failed a call; the message tells why. */
public class RfidReaderException extends Exception {
    public RfidReaderException(String message) {
        super(message);
    }
}
