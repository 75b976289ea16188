package com.honeywell.rfidservice;

/** The Bluetooth sled did not answer a command, so its firmware cannot do what was asked. */
public class BtFirmwareException extends Exception {
}
