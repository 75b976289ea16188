package com.honeywell.rfidservice.readers.communicators.defaults.bt;

/** The Bluetooth link a communicator uses. */
public enum CommunicatorType {
	TYPE_CLASSIC_BT,
	TYPE_BLE
}
