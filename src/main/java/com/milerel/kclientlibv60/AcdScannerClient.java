package com.milerel.kclientlibv60;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.lang.ref.WeakReference;

import pelbero.util.IntRef;
import pelbero.util.StringHolder;
import pelbero.util.UiAction;

/**
 * Client for the scanner service, reached through Messenger IPC. Replies pass from the reply
 * handler to a waiting caller through lock: handleReply stores replyCode, replyArg1 and replyArg2
 * and notifies, and callers wait with a timeout and then read those fields.
 */
public class AcdScannerClient
{
    Messenger replyMessenger;
    String statusMessage = "";
    ServiceConnection serviceConnection = null;
    boolean connected = false;
    IBinder serviceBinder = null;
    Messenger serviceMessenger = null;

    private final Object lock = new Object();
    /**
     * Written under lock by handleReply. Callers treat replyCode 0 as no reply, and
     * onServiceDisconnected writes 0 to wake a waiter.
     */
    int replyCode = 0, replyArg1 = 0, replyArg2 = 0;
    final int msgCode1 = 1, msgCode2 = 2, msgCode3 = 3, msgCode4 = 4, msgCode5 = 5, msgCode6 = 6, msgCode7 = 7;
    boolean configured = false;
    boolean scanEnabled = false;
    public String dataTag = "", dataKey = "";

    // Last scan result and the state of a pending scan
    volatile boolean waitingForScan = false, scanReceived = false;
    String barcodeData = "";
    int barcodeType = 0;

    public AcdScannerClient()
    {
    }

    /**
     * Holds the client only weakly, so queued replies do not keep it reachable. Replies that
     * arrive after the client is collected are dropped.
     */
    static class WeakReplyHandler extends Handler
    {
        private WeakReference scannerRef = null;

        WeakReplyHandler(AcdScannerClient scanner)
        {
            scannerRef = new WeakReference(scanner);
        }

        @Override
        public void handleMessage(Message msg)
        {
            AcdScannerClient scanner = (AcdScannerClient) scannerRef.get();

            if (scanner != null)
            {
                scanner.handleReply(msg);
            }
        }
    }

    /**
     * Binds to the scanner service and waits for the reply to the registration message. Returns 0
     * on success. Returns -908 when the package is missing, binding fails or the service declines.
     * Returns -916 when no reply arrives within 5 seconds.
     */
    public int connect(final CMyFormDlg form)
    {
        // Drops any earlier binding, without the release message, so a reconnect does not leave
        // two connections bound.
        unbindService(form, form.uiHandler, false);

        synchronized (lock)
        {
            replyCode = 0;
            replyArg1 = 0;
            replyArg2 = 0;
        }

        // If the scanner service is not present on the device, don't bother trying to connect!
        try
        {
            // getPackageInfo throws when the package is not installed, and that is the only
            // presence check made.
            form.getPackageManager().getPackageInfo("de.acdgruppe.scanservice", 0);
        }
        catch (Exception e)
        {
            statusMessage = "Error binding to scanner service!\r\nde.acdgruppe.scanservice package not found.";
            return -908;
        }


        // Bind to the service.
        try
        {
            CUtil.runOnHandler(true, form.uiHandler, new UiAction()
            {
                @Override
                public void run()
                {
                    replyMessenger = new Messenger(new WeakReplyHandler(AcdScannerClient.this));

                    serviceConnection = new ServiceConnection()
                    {
                        @Override
                        public void onServiceConnected(ComponentName className, IBinder service)
                        {
                            serviceBinder = service;
                            serviceMessenger = new Messenger(service);
                            connected = true;

                            // Send the reply messenger to the service.
                            try
                            {
                                // Registration is msgCode5 with arg1 3. connect succeeds only when
                                // the reply carries a nonzero arg2.
                                Message msg = Message.obtain(null, msgCode5, 3, 0);
                                msg.replyTo = replyMessenger;
                                serviceMessenger.send(msg);
                            }
                            catch (RemoteException e)
                            {
                                // A failed send leaves connected false, so connect reports a
                                // binding error after its wait.
                                connected = false;
                            }
                        }

                        @Override
                        public void onServiceDisconnected(ComponentName className)
                        {
                            connected = false;
                            // Wakes a caller blocked in connect, setScanEnabled or scanBarcode.
                            // Since connected is already false, they report a lost connection
                            // rather than a timeout.
                            synchronized (lock)
                            {
                                replyCode = 0;
                                lock.notify();
                            }
                        }
                    };

                    // Bind to the service
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName("de.acdgruppe.scanservice", "de.acdgruppe.scanservice.AcdScannerService"));
                    form.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
            });

            // Wait up to 5 seconds....
            synchronized (lock)
            {
                // The wait ends on notify, on a spurious wakeup or after 5000 ms. The outcome is
                // judged only from connected, replyCode and replyArg2, in that order.
                try
                { lock.wait(5000); }
                catch (Exception e)
                { }

                if (!connected)
                {
                    statusMessage = "Error binding to scanner service!";
                    return -908;
                }
                else if (replyCode == 0)
                {
                    statusMessage = "Timeout waiting for scanner service!";
                    return -916;
                }
                else if (replyArg2 == 0)
                {
                    // The service replied but declined (arg2 is 0), so the binding is released
                    // before reporting.
                    disconnect(form, form.uiHandler);
                    statusMessage = "Scanner service did not execute requested configuration!";
                    return -908;
                }
            }

            // Leaves the scanner disabled after connecting, so scans are read only when requested.
            setScanEnabled(false);
        }
        catch (Exception e)
        {
            statusMessage = CUtil.getExceptionText(e);
            return -908;
        }

        configured = true;
        return 0;
    }

    public boolean isConfigured()
    {
        return configured;
    }


    /**
     * Runs on the reply handler's thread for every message from the service. msgCode6 carries scan
     * data, and every other code is a reply to a pending request.
     */
    public void handleReply(Message msg)
    {
        // Messages that arrive after unbinding are ignored.
        if (serviceConnection == null)
        {
            return;
        }

        if (msg.what != msgCode6)
        {
            synchronized (lock)
            {
                replyCode = msg.what;
                replyArg1 = msg.arg1;
                replyArg2 = msg.arg2;
                lock.notify();
            }
        }
        else
        {
            // Scanned data arrives in the message bundle
            barcodeData = msg.getData().getString("barcode");
            // The bundle must hold "typecode" as an Integer, because a missing entry throws on
            // intValue().
            barcodeType = mapTypeCode(((Integer) msg.getData().get("typecode")).intValue());

            if (waitingForScan)
            {
                synchronized (lock)
                {
                    // Any scan received while waiting is taken as the result of the pending scan.
                    scanReceived = true;
                    replyCode = msg.what;
                    replyArg1 = msg.arg1;
                    replyArg2 = msg.arg2;
                    lock.notify();
                }
            }
            else
            {
                // Not waiting for a scan: pass the data on directly.
                CDadosCarregados.client.sendScanData(dataTag, barcodeData, dataKey, CUtil.typeCodeToString(barcodeType), false, "", "");
            }
        }
    }

    /**
     * Releases a binding made by bind() on the calling thread, without sending the release
     * message. References are cleared even when not connected.
     */
    public int unbind(Context context)
    {
        if (connected)
        {
            if (serviceConnection != null)
            {
                context.unbindService(serviceConnection);
            }
        }

        serviceConnection = null;
        serviceBinder = null;
        serviceMessenger = null;
        replyMessenger = null;
        connected = false;

        return 0;
    }

    /**
     * Starts the bind and returns 0 at once. connected becomes true only when onServiceConnected
     * runs.
     */
    public int bind(Context context)
    {
        replyMessenger = new Messenger(new WeakReplyHandler(this));

        serviceConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service)
            {
                serviceBinder = service;
                serviceMessenger = new Messenger(service);
                connected = true;

                // Send the reply messenger to the service.
                try
                {
                    Message msg = Message.obtain(null, msgCode5, 3, 0);
                    msg.replyTo = replyMessenger;
                    serviceMessenger.send(msg);
                }
                catch (RemoteException e)
                {
                    connected = false;
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName className)
            {
                connected = false;
                synchronized (lock)
                {
                    replyCode = 0;
                    lock.notify();
                }
            }
        };

        // Bind to the service
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("de.acdgruppe.scanservice", "de.acdgruppe.scanservice.AcdScannerService"));
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        return 0;
    }


    /**
     * Waits up to timeout ms for one scan and returns its data and mapped type. Returns 0, -912
     * when not connected, -903 on timeout, -905 on error, or an error from setScanEnabled.
     */
    int scanBarcode(int timeout, boolean opened, StringHolder data, IntRef type)
    {
        if (!connected)
        {
            statusMessage = "Not connected to scanner!";
            return -912;
        }

        // Kept so the enabled state can be restored on every exit path.
        boolean enabledState = scanEnabled;
        try
        {
            // The scanner is enabled only for this call, and only when it is neither opened nor
            // already enabled.
            if (!opened && !enabledState)
            {
                int errorCode = setScanEnabled(true);
                if (errorCode != 0)
                {
                    return errorCode;
                }
            }

            // Wait for a scan
            waitingForScan = true;
            scanReceived = false;
            // With opened set, nothing is enabled. Instead msgCode4 with arg1 1 is sent to the
            // service.
            if (opened)
            {
                Message msg = Message.obtain(null, msgCode4, 1, 0);
                msg.replyTo = replyMessenger;
                serviceMessenger.send(msg);
            }

            synchronized (lock)
            {
                try
                {
                    // Any notify ends the wait, including a non-scan reply or a disconnect, so
                    // only scanReceived marks a scan. A timeout of 0 waits until notified. A
                    // negative timeout throws, the exception is swallowed, and the call returns at
                    // once as a timeout.
                    lock.wait(timeout);
                }
                catch (Exception e)
                {
                }
            }
            // Cleared before the result is checked, so later scans take the direct sendScanData
            // path.
            waitingForScan = false;

            if (scanReceived)
            {
                data.value = barcodeData;
                type.value = barcodeType;

                // Reset back to the original state
                if (scanEnabled && !enabledState)
                {
                    return setScanEnabled(false);
                }

                return 0;
            }
            else
            {
                // Reset back to the original state
                if (scanEnabled && !enabledState)
                {
                    int errorCode = setScanEnabled(false);
                    if (errorCode != 0)
                    {
                        return errorCode;
                    }
                }

                statusMessage = "Timeout waiting for scan!";
                return -903;
            }
        }
        catch (Exception e)
        {
            // Reset back to the original state
            if (scanEnabled && !enabledState)
            {
                // Switches the scanner back off if this call switched it on.
                setScanEnabled(false);
            }

            statusMessage = "Error scanning barcode!\r\n" + CUtil.getExceptionText(e);
            return -905;
        }
    }


    /**
     * Sends msgCode7 with arg1 1 or 0 and waits up to 5 seconds. It also cancels any pending scan
     * wait. scanEnabled takes the requested value before sending, even if the call then fails.
     * Returns 0, -912, -905 on a lost connection or send error, or -916 on timeout.
     */
    public int setScanEnabled(boolean state)
    {
        if (!connected)
        {
            statusMessage = "Not connected to scanner!";
            return -912;
        }

        waitingForScan = false;
        scanEnabled = state;

        try
        {
            synchronized (lock)
            {
                replyCode = 0;
            }
            Message msg = Message.obtain(null, msgCode7, (state ? 1 : 0), 0);
            msg.replyTo = replyMessenger;
            serviceMessenger.send(msg);

            synchronized (lock)
            {
                try
                {
                    if (connected && replyCode == 0)
                    { lock.wait(5000); }
                }
                catch (Exception e)
                { }
                if (!connected)
                {
                    statusMessage = "Connection to scanner lost!";
                    return -905;
                }
                else if (replyCode == 0)
                {
                    statusMessage = "Timeout waiting for scanner service!";
                    return -916;
                }
            }
            return 0;
        }
        catch (Exception e)
        {
            statusMessage = "Error setting enabled state!\r\n" + CUtil.getExceptionText(e);
            return -905;
        }
    }


    /**
     * Returns -917 whenever connected, and the arguments are not used.
     */
    int configureSymbologies(int[] symbologies, int count)
    {
        if (!connected)
        {
            statusMessage = "Not connected to scanner!";
            return -912;
        }

        statusMessage = "ACD API does not support Symbology configuration!";
        return -917;
    }


    int configureSymbology(ScanLock scanLock, IntRef symbology)
    {
        if (!connected)
        {
            statusMessage = "Not connected to scanner!";
            return -912;
        }

        statusMessage = "ACD API does not support Symbology configuration!";
        return -917;
    }


    /**
     * Sends the release message before unbinding and clears configured.
     */
    public int disconnect(final Context context, Handler handler)
    {
        return unbindService(context, handler, true);
    }

    /**
     * Unbinds on the given handler. When release is true, it first sends msgCode5 with arg1 1 and
     * waits 100 ms before unbinding. Local state and configured are cleared on the calling thread
     * either way.
     */
    public int unbindService(final Context context, Handler handler, final boolean release)
    {
        if (serviceConnection != null)
        {
            CUtil.runOnHandler(true, handler, new UiAction()
            {
                @Override
                public void run()
                {
                    try
                    {
                        if (release && connected)
                        {
                            try
                            {
                                Message msg = Message.obtain(null, msgCode5, 1, 0);
                                msg.replyTo = replyMessenger;
                                serviceMessenger.send(msg);
                                CUtil.sleep(100);
                            }
                            catch (RemoteException e)
                            {
                                connected = false;
                            }
                        }
                        // Errors while unbinding are ignored.
                        context.unbindService(serviceConnection);
                    }
                    catch (Exception e)
                    {
                    }
                }
            });
        }

        serviceConnection = null;
        serviceBinder = null;
        serviceMessenger = null;
        replyMessenger = null;
        connected = false;

        configured = false;
        return 0;
    }

    // Maps the service's type code to the local symbology code; unmapped codes are returned negated.
    int mapTypeCode(int src)
    {
        switch (src)
        {
            case 21:
                return 71;
            case 22:
                return 60;
            case 30:
                return 61;
            case 31:
                return 62;
            case 34:
                return 66;
            case 35:
                return 38;
            case 37:
                return 42;
            case 75:
                return 5;
            case 80:
                return 109;
            case 139:
                return 9;
            case 144:
                return 110;
            case 44:
                return 107;
            case 45:
                return 74;
            case 72:
                return 7;
            case 73:
                return 8;
            case 136:
                return 11;
            case 137:
                return 12;
        }

        // Reached only for codes absent from the first switch. A code listed in both switches
        // takes the first value, so 75 returns 5.
        switch (src)
        {
            case 1:
                return 13;
            case 2:
                return 19;
            case 3:
                return 23;
            case 4:
                return 16;
            case 5:
                return 101;
            case 6:
                return 15;
            case 7:
                return 25;
            case 8:
                return 3;
            case 9:
                return 4;
            case 10:
                return 2;
            case 11:
                return 1;
            case 12:
                return 26;
            case 14:
                return 21;
            case 15:
                return 34;
            case 16:
                return 108;
            case 17:
                return 33;
            case 25:
                return 35;
            case 26:
                return 36;
            case 27:
                return 50;
            case 28:
                return 41;
            case 65:
                return 21;
            case 66:
                return 33;
            case 68:
                return 62;
            case 69:
                return 22;
            case 70:
                return 61;
            case 71:
                return 41;
            case 73:
                return 75;
            case 74:
                return 27;
            case 75:
                return 70;
            case 97:
                return 65;
            case 98:
                return 74;
            case 99:
                return 63;
            case 100:
                return 64;
            case 101:
                return 19;
            case 102:
                return 30;
            case 104:
                return 26;
            case 105:
                return 13;
            case 106:
                return 25;
            case 107:
                return 23;
            case 109:
                return 40;
            case 110:
                return 67;
            case 111:
                return 1;
            case 118:
                return 76;
            case 119:
                return 15;
            case 120:
                return 67;
            case 121:
                return 17;
            case 122:
                return 42;
        }

        // An unlisted code comes back negated, so 200 gives -200, but 0 stays 0.
        return -src;
    }
}
