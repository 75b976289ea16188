package com.honeywell.rfidservice;

/** Whether a file holds Bluetooth-module firmware; NONE when the service could not be asked. */
public enum BTFirmwareErrorCode {
    NONE,
    VALID_FILE,
    INVALID_FILE
}
