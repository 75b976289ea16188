package com.honeywell.rfidservice;

/** How the RFID module is attached to the handheld. */
public enum DeviceType {
    DEVICE_TYPE_SERIAL,
    DEVICE_TYPE_USB,
    DEVICE_TYPE_BLE
}
