/*
 * Supplies the steps the update service runs on the USB reader for a FirmwareUpdateConnection.
 * open connects the reader, prepare sends an init command, process hands the file path to
 * usbReader and blocks until the progress callback reports, and close disconnects. windUp does
 * nothing and reports success.
 */
package com.honeywell.rfidservice;

import android.net.Uri;

import com.honeywell.UpdateService.FirmwareCallback;
import com.honeywell.UpdateService.FirmwareOperation;

class UpdateOperations implements FirmwareOperation {
  final FirmwareUpdateConnection connection;

  UpdateOperations(FirmwareUpdateConnection connection) {
    this.connection = connection;
  }

  @Override
  public boolean open() {
    // A null target is not a MAC string, so connectTo takes the serial or USB branch, or fails
    // when neither is available.
    return RfidService.connectReader(connection.service, null);
  }

  @Override
  public FirmwareCallback.UpdateResult prepare() {
    if (!connection.service.usbReader.sendInit()) {
      return FirmwareCallback.UpdateResult.IO_ERR;
    }
    return FirmwareCallback.UpdateResult.SUCCESS;
  }

  @Override
  public FirmwareCallback.UpdateResult windUp() {
    return FirmwareCallback.UpdateResult.SUCCESS;
  }

  @Override
  public boolean isOpen() {
    return connection.service.usbConnected;
  }

  @Override
  public boolean close() {
    return connection.service.disconnect();
  }

  @Override
  public FirmwareCallback.UpdateResult process(Uri uri) {
    // registerListener runs while the monitor is held, so a result arriving on another thread
    // cannot notify before wait releases the monitor, and the wakeup is not lost.
    synchronized (connection.progressCallback) {
      connection.service.usbReader.registerListener(uri.getPath(), connection.progressCallback);
      try {
        connection.progressCallback.wait();
      } catch (InterruptedException e) {
        e.printStackTrace();
        return FirmwareCallback.UpdateResult.IO_ERR;
      }
    }
    // A failure wakes the wait with success still false, which gives IO_ERR.
    return connection.success[0] ? FirmwareCallback.UpdateResult.SUCCESS
        : FirmwareCallback.UpdateResult.IO_ERR;
  }
}
