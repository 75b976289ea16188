/*
 * Binds RfidService's general firmware update to the update service. Once connected, it stores the
 * binder and calls startUpdateWithReader with the service's rfidReader and activeReader.
 * checkConnected fills activeReader beforehand through setupUpdateReader or connectBluetooth. The
 * call also passes the caller's listener and the action controller that chooses which components
 * to skip. UpdateCallback unbinds this object through slot 0 of connections when the result
 * arrives.
 */
package com.honeywell.rfidservice;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;

import com.honeywell.UpdateService.FirmwareActionController;
import com.honeywell.UpdateService.FirmwareCallback;
import com.honeywell.UpdateService.UpdateService;

class UpdateConnection implements ServiceConnection {
  final RfidService service;
  final ServiceConnection[] connections;
  final Context context;
  final Uri uri;
  final RfidFirmwareUpdateListener listener;
  final FirmwareActionController actionController;

  UpdateService.UpdateBinder updateBinder;
  private final FirmwareCallback callback;

  UpdateConnection(RfidService service, ServiceConnection[] connections, Context context, Uri uri,
      RfidFirmwareUpdateListener listener, FirmwareActionController actionController) {
    this.service = service;
    this.connections = connections;
    this.context = context;
    this.uri = uri;
    this.listener = listener;
    this.actionController = actionController;

    this.updateBinder = null;

    this.callback = new UpdateCallback(this);
  }


  @Override
  public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
    this.updateBinder = (UpdateService.UpdateBinder) iBinder;
    // rfidReader and activeReader are read when the service connects, not when the update was
    // requested, so a reader swapped in between is the one used.
    this.updateBinder.startUpdateWithReader(context, uri, service.rfidReader, service.activeReader,
        callback, listener, actionController);
  }

  @Override
  public void onServiceDisconnected(ComponentName componentName) {
    this.updateBinder = null;
  }
}
