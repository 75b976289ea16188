package rfid.ble;

import android.bluetooth.BluetoothDevice;

/** A device that a Bluetooth discovery found, with its signal strength. */
class ScanResult {
    final BluetoothDevice device;
    final int rssi;

    ScanResult(BluetoothDevice device, int rssi) {
        this.device = device;
        this.rssi = rssi;
    }
}
