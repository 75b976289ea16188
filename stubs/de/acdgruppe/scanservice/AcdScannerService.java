/*
 * Stand-in for the ACD scan service, another app on ACD handhelds that AcdScannerClient binds
 * (component de.acdgruppe.scanservice/.AcdScannerService). It answers the client's Messenger
 * protocol: 5 with arg1 3 registers the replyTo messenger (reply 5, arg2 1) and with arg1 1
 * releases it; 7 enables (arg1 1) or disables (arg1 0) scanning (reply 7, arg2 1); 4 asks for one
 * scan. A barcode put in front of the scanner (scan) goes to the registered client as message 6,
 * with "barcode" and "typecode" in its data, while scanning is enabled or one scan was asked for.
 */
package de.acdgruppe.scanservice;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class AcdScannerService extends Service {
    private Messenger client;
    private boolean enabled, triggered;

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 5) client = msg.arg1 == 3 ? msg.replyTo : null;
            else if (msg.what == 7) enabled = msg.arg1 == 1;
            else if (msg.what == 4) triggered = true;
            if (client != null && msg.what != 4) send(Message.obtain(null, msg.what, msg.arg1, 1));
        }
    });

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    /** A barcode in front of the scanner; returns whether it was read and sent. */
    public boolean scan(String barcode, int typeCode) {
        if (client == null || !(enabled || triggered)) return false;
        triggered = false;
        Message msg = Message.obtain(null, 6);
        Bundle data = new Bundle();
        data.putString("barcode", barcode);
        data.putInt("typecode", typeCode);
        msg.setData(data);
        return send(msg);
    }

    private boolean send(Message msg) {
        try {
            client.send(msg);
            return true;
        } catch (RemoteException e) {
            client = null;
            return false;
        }
    }
}
