/*
 * Receives Bluetooth scan callbacks: a start signal, then found devices with RSSI, raw scan record
 * and a nanos value.
 */
package pelbero.bluetooth;

import android.bluetooth.BluetoothDevice;

public interface ScanListener {
  void onStart();
  void onDeviceFound(final BluetoothDevice device, final int rssi, final byte[] scanRecord, final long nanos);
}
