/*
 * Ends a firmware update started by UpdateConnection by unbinding from the update service when the
 * result arrives, whatever the request code or result; it reports nothing to the listener itself.
 */
package com.honeywell.rfidservice;

import com.honeywell.UpdateService.FirmwareCallback;

class UpdateCallback implements FirmwareCallback {
  final UpdateConnection connection;

  UpdateCallback(UpdateConnection connection) {
    this.connection = connection;
  }

  @Override
  public void onResult(int requestCode, FirmwareCallback.UpdateResult result, String message) {
    if (connection.updateBinder != null) {
      connection.service.unbindService(connection.connections[0]);
    }
  }
}
