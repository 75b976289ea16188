package com.honeywell.rfidservice;

/** The state of the link to the RFID sled. */
public enum ConnectionState {
    STATE_CONNECTED,
    STATE_CONNECTING,
    STATE_DISCONNECTED
}
