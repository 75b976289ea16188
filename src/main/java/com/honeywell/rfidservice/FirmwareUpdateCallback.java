/*
 * Turns the update service's final result into calls on the caller's ScanCallback, then unbinds
 * from the update service. FirmwareUpdateConnection creates it and passes it to startUpdate, so it
 * reads that connection's listener, its binder, and the one-slot connections array that holds the
 * connection itself.
 */
package com.honeywell.rfidservice;

import com.honeywell.UpdateService.FirmwareCallback;

import scan.device.ScanCallback;

class FirmwareUpdateCallback implements FirmwareCallback {
  final FirmwareUpdateConnection connection;

  FirmwareUpdateCallback(FirmwareUpdateConnection connection) {
    this.connection = connection;
  }

  @Override
  public void onResult(int requestCode, FirmwareCallback.UpdateResult result, String message) {
    // Request codes 0 and 2 count as success whatever the result is. Any other code is mapped from
    // the result, and a result outside the listed cases reports nothing to the listener.
    if (requestCode != 0 && requestCode != 2) {
      switch (result) {
        case DEVICE_TYPE_NOT_SUPPORT:
        case DEVICE_TYPE_NOT_MATCH:
          connection.listener.onUpdateFailed(ScanCallback.ErrorCode.NOT_USB_DEVICE);
          break;
        case INVALID_FILE:
          connection.listener.onUpdateFailed(ScanCallback.ErrorCode.INVALID_FILE);
          break;
        case UNSIGNED_FILE:
          connection.listener.onUpdateFailed(ScanCallback.ErrorCode.UNSIGNED_FILE);
          break;
        case IO_ERR:
        case BUSY:
          connection.listener.onUpdateFailed(ScanCallback.ErrorCode.IO_ERR);
          break;
        default:
          break;
      }
    } else {
      connection.listener.onUpdateSucceed();
    }
    // updateBinder is set only in onServiceConnected and cleared on disconnect, so the unbind
    // happens only while the binding is live.
    if (connection.updateBinder != null) {
      connection.service.unbindService(connection.connections[0]);
    }
  }
}
