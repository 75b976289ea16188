package com.honeywell.rfidservice;

import android.bluetooth.BluetoothDevice;

import com.honeywell.rfidservice.rfid.RfidReader;

import scan.device.DeviceInfo;

/** What the RFID service tells an app: the sled's link, its trigger, and the reader it created. */
public interface EventListener {
    void onDeviceConnected(String device);

    void onDeviceDisconnected(String device);

    void onUsbDeviceAttached(DeviceInfo device);

    void onUsbDeviceDetached(DeviceInfo device);

    void onReaderCreated(boolean success, RfidReader reader);

    void onRfidTriggered(boolean trigger);

    void onTriggerModeSwitched(TriggerMode mode);

    void onReceivedFindingTag(int rssi);

    void onReadRemoteRssi(BluetoothDevice device, int rssi);
}
