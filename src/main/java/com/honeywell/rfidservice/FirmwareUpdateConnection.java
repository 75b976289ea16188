/*
 * Binds to the firmware update service for a USB update and starts the update once the binder
 * arrives. The constructor builds three helpers that all point back to this object: the result
 * callback, a progress callback, and the UpdateOperations that the service calls to open, prepare,
 * process and close the reader. connections holds this same object in slot 0, which lets the
 * result callback unbind it when the update ends.
 */
package com.honeywell.rfidservice;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;

import com.honeywell.UpdateService.FirmwareCallback;
import com.honeywell.UpdateService.FirmwareOperation;
import com.honeywell.UpdateService.UpdateService;

import scan.device.ScanCallback;

class FirmwareUpdateConnection implements ServiceConnection {
  final RfidService service;
  final ScanCallback listener;
  final ServiceConnection[] connections;
  final Uri uri;

  UpdateService.UpdateBinder updateBinder;
  private final FirmwareCallback callback;
  /**
   * Shared with the callbacks: progressCallback also serves as the monitor UpdateOperations.process waits on, and
   * success records the outcome.
   */
  final boolean[] success;
  final ScanCallback progressCallback;
  private final FirmwareOperation operations;

  FirmwareUpdateConnection(RfidService service, ScanCallback listener,
      ServiceConnection[] connections, Uri uri) {
    this.service = service;
    this.listener = listener;
    this.connections = connections;
    this.uri = uri;

    this.updateBinder = null;

    this.callback = new FirmwareUpdateCallback(this);
    success = new boolean[] {false};
    this.progressCallback = new UpdateProgressCallback(this);
    this.operations = new UpdateOperations(this);
  }

  @Override
  public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
    // The binder is stored before startUpdate is called, because the result callback unbinds only
    // while it is non-null.
    this.updateBinder = (UpdateService.UpdateBinder) iBinder;
    this.updateBinder.startUpdate(uri, operations, callback);
  }

  @Override
  public void onServiceDisconnected(ComponentName componentName) {
    this.updateBinder = null;
  }
}
