package com.honeywell.rfidservice;

import scan.device.ScanCallback;

/**
 * Forwards progress to the listener and wakes UpdateOperations.process on either outcome.
 */
class UpdateProgressCallback implements ScanCallback {
  final FirmwareUpdateConnection connection;

  UpdateProgressCallback(FirmwareUpdateConnection connection) {
    this.connection = connection;
  }

  @Override
  public void onProgressChanged(int progress) {
    connection.listener.onProgressChanged(progress);
  }

  @Override
  public void onUpdateFailed(ErrorCode errorCode) {
    connection.listener.onUpdateFailed(errorCode);
    synchronized (connection.progressCallback) {
      connection.progressCallback.notifyAll();
    }
  }

  @Override
  public void onUpdateSucceed() {
    connection.listener.onUpdateSucceed();
    // Set before notifyAll, so process reads true once it wakes.
    connection.success[0] = true;
    // notify operation finished
    synchronized (connection.progressCallback) {
      connection.progressCallback.notifyAll();
    }
  }
}
