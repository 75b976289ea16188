/*
 * Opens the scanner through the AIDC library. openManager requests a manager asynchronously, and
 * when createdCallback receives it, the scanner named dcs.scanner.rfid is opened as a
 * ScannerSession that gets the current data and key listeners. Outgoing bytes pass through
 * sendData, which frames them with FrameEncoder and fails while no session exists. Trigger and
 * inventory events from the session become local broadcasts and, while the screen is on and
 * unlocked, a permission-guarded scan-button broadcast. The USB device list only supplies the
 * device description for the connect and disconnect broadcasts, and disconnect tears down relay,
 * session and manager in that order.
 */
package scan.rfid;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.KeyEvent;

import com.honeywell.aidc.AidcManager;
import com.honeywell.aidc.BarcodeReaderInfo;
import com.honeywell.aidc.InvalidScannerNameException;
import com.honeywell.aidc.ScannerUnavailableException;
import com.honeywell.aidc.UnsupportedPropertyException;
import com.honeywell.rfidservice.TriggerMode;

import java.io.IOException;
import java.util.List;

import app.broadcast.LocalBroadcastManager;
import scan.device.DeviceInfo;
import scan.device.ScanCallback;
import scan.frame.FrameEncoder;
import rfid.protocol.KeyEventListener;
import scan.relay.RelayHandler;

public class ScannerConnection {
    private AidcManager manager;
    private Context context;
    /**
     * Guards manager against the creation callback running alongside openManager or disconnect.
     */
    private final Object managerLock;
    /**
     * Cached by findUsbDevice and never cleared, so disconnect keeps announcing the last device
     * found.
     */
    private DeviceInfo deviceInfo;
    private LocalBroadcastManager broadcaster;
    private ScannerSession session;
    private RelayHandler relay;
    private UsbManager usbManager;
    private DataListener dataListener;
    private AidcManager.CreatedCallback createdCallback;
    private KeyEventListener keyListener;

    public ScannerConnection(Context context) {
        this.deviceInfo = null;
        this.managerLock = new Object();
        this.createdCallback = new AidcManager.CreatedCallback() {
            @Override
            public void onCreated(AidcManager aidcManager) {

                // openManager can start creation twice before the first callback arrives; a second
                // manager is closed here, so only one stays open.
                synchronized (managerLock) {
                    if (manager != null && manager != aidcManager) {
                        aidcManager.close();
                        return;
                    }
                    manager = aidcManager;

                    final List<BarcodeReaderInfo> list = manager.listConnectedBarcodeDevices();
                    // Each device with the matching name is connected in turn, and each connect
                    // closes the session before it, so the last match is the one kept.
                    for (BarcodeReaderInfo reader : list) {

                        if ("dcs.scanner.rfid".equals(reader.getName())) {
                            connectScanner(manager, reader.getName());
                        }
                    }
                }
            }
        };
        this.keyListener = new KeyEventListener() {
            // One intent object is shared by the start, stop and trigger handlers. onStart and
            // onStop only change its action, so extras and flags left by a trigger event go out
            // with the inventory broadcasts.
            private Intent scanIntent = new Intent();
            private long downTime = 0L;
            private int action = 0;

            @Override
            public void onStart() {
                super.onStart();
                scanIntent.setAction("com.honeywell.bccrfid.BEGIN_INVENTORY");
                ScannerConnection.this.broadcaster.sendBroadcast(scanIntent);
            }

            @Override
            public void onModeSwitch(int triggerMode) {
                super.onModeSwitch(triggerMode);
                Intent i = new Intent();
                i.setAction("com.honeywell.bccrfid.MODE_SWITCH");
                i.putExtra("mode", triggerMode);
                ScannerConnection.this.broadcaster.sendBroadcast(i);
            }

            @Override
            public void onDone(boolean flag) {
                super.onDone(flag);
            }

            @Override
            public void onStop() {
                super.onStop();
                this.scanIntent.setAction("com.honeywell.bccrfid.STOP_INVENTORY");
                ScannerConnection.this.broadcaster.sendBroadcast(this.scanIntent);
            }

            // Records the press time so that the matching release event carries the same down
            // time; action 0 and 1 are KeyEvent.ACTION_DOWN and ACTION_UP.
            @Override
            public void onTriggerDown() {
                super.onTriggerDown();
                this.downTime = SystemClock.uptimeMillis();
                this.action = 0;
                // Nothing is sent while the screen is off or locked, nor when the power or
                // keyguard service is unavailable.
                if (ScannerConnection.this.isScreenOn() && ScannerConnection.this.isUnlocked()) {
                    KeyEvent event = new KeyEvent(this.downTime, this.downTime, this.action, 0, 0, 0, -1, 0, 6);
                    this.scanIntent = new Intent("com.honeywell.intent.action.SCAN_BUTTON", null);
                    this.scanIntent.addFlags(268435456);
                    this.scanIntent.putExtra("android.intent.extra.KEY_EVENT", event);
                    // Only receivers holding the named permission get this broadcast.
                    ScannerConnection.this.context.sendBroadcast(this.scanIntent, "com.honeywell.rfid.SCAN_BUTTON_broadcast_permission");
                }
            }

            @Override
            public void onTriggerUp() {
                super.onTriggerUp();
                long eventTime = SystemClock.uptimeMillis();
                this.action = 1;
                if (ScannerConnection.this.isScreenOn() && ScannerConnection.this.isUnlocked()) {
                    KeyEvent event = new KeyEvent(this.downTime, eventTime, this.action, 0, 0, 0, -1, 0, 6);
                    this.scanIntent = new Intent("com.honeywell.intent.action.SCAN_BUTTON", null);
                    this.scanIntent.addFlags(268435456);
                    this.scanIntent.putExtra("android.intent.extra.KEY_EVENT", event);
                    ScannerConnection.this.context.sendBroadcast(this.scanIntent, "com.honeywell.rfid.SCAN_BUTTON_broadcast_permission");
                }
            }
        };

        this.context = context.getApplicationContext();
        this.broadcaster = LocalBroadcastManager.getInstance(this.context);
        this.usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
    }

    /**
     * Replaces any existing session, stopping its relay first because stopRelay calls into the old
     * session. If opening fails, the error is printed and session stays null, so sendData throws
     * and no connected broadcast goes out.
     */
    private void connectScanner(AidcManager manager, String name) {
        if (this.session != null) {
            this.stopRelay();
            this.session.close();
            this.session = null;
        }
        try {
            this.session = new ScannerSession(manager, name);

            // The session receives whatever listener is set at this moment; a later
            // setDataListener passes its listener on as well.
            this.session.setDataListener(this.dataListener);
            this.session.setKeyListener(this.keyListener);
        } catch (InvalidScannerNameException ex) {
            ex.printStackTrace();
            return;
        } catch (ScannerUnavailableException ex) {
            ex.printStackTrace();
            return;
        }

        // Uses the cached device description if one exists, otherwise scans USB; with no matching
        // device nothing is broadcast.
        DeviceInfo device = this.deviceInfo;
        if (device == null) {
            device = findUsbDevice();
        }
        if (device != null) {
            Intent intent = new Intent("HON_RFID_DEV_CONNECTED");
            intent.putExtra("device", device.describe());
            broadcaster.sendBroadcast(intent);
        }
    }

    private boolean isScreenOn() {
        PowerManager manager = (PowerManager) this.context.getSystemService("power");
        if (manager == null) {
            return false;
        }
        return manager.isInteractive();
    }

    private boolean isUnlocked() {
        KeyguardManager manager = (KeyguardManager) this.context.getSystemService("keyguard");
        if (manager == null) {
            return false;
        }
        return !manager.isKeyguardLocked();
    }

    /**
     * Disconnecting from reader.
     * Closing AIDC manager.
     */
    public void disconnect() {

        // The relay must stop before the session is dropped, since stopRelay calls into the
        // session.
        this.stopRelay();

        if (this.session != null) {
            this.session.close();
            this.session = null;
        }

        synchronized (this.managerLock) {

            // Closed under managerLock, so a creation callback that arrives later finds no manager
            // and stores its own.
            if (this.manager != null) {
                this.manager.close();
                this.manager = null;
            }
        }

        DeviceInfo deviceInfo = this.deviceInfo;
        if (deviceInfo != null) {
            Intent intent = new Intent("HON_RFID_DEV_DISCONNECTED");
            intent.putExtra("device", deviceInfo.describe());
            this.broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * Ignored while no session exists.
     */
    public void applyTrigger(TriggerMode mode) {
        if (this.session != null) {
            this.session.applyTriggerMode(mode);
        }
    }

    /**
     * The relay is created once per session and reused, and later calls only replace its callback
     * and app name. Without a session the call is dropped and is not replayed when a session
     * connects.
     */
    public void registerCallback(String id, ScanCallback callback) {
        if (this.relay == null) {
            if (this.session == null) {
                return;
            }
            this.relay = new RelayHandler(this.session);
            this.session.addRelay(this.relay);
        }
        this.relay.setCallback(callback);
        this.relay.setAppName(id);
    }

    public void setDataListener(DataListener listener) {
        this.dataListener = listener;
        if (this.session != null) {
            this.session.setDataListener(listener);
        }
    }

    /**
     * ScanReader turns this missing-session IOException into false, -1, a ReaderException or
     * nothing, depending on the caller.
     */
    public void sendData(byte[] data) throws IOException, UnsupportedPropertyException {
        if (this.session == null) {
            throw new IOException("Not connected");
        }
        this.session.send(FrameEncoder.encode(data));
    }

    public void notifyTrigger(TriggerMode mode) {
        if (this.session != null) {
            this.session.setTriggerMode(mode);
        }
    }

    /**
     * Returns true even though the manager arrives later in createdCallback; while a manager or
     * session already exists, nothing new is started.
     */
    public boolean openManager() {
        synchronized (this.managerLock) {
            if (this.manager == null && this.session == null) {
                AidcManager.create(this.context, this.createdCallback);
            }
        }
        return true;
    }

    /**
     * Look for device in list of usb devices.
     * Providing data about device.
     */
    public DeviceInfo findUsbDevice() {

        // When nothing matches it returns null but keeps the earlier cached device, so
        // isUsbPresent reports false while disconnect can still name the old device.
        for (UsbDevice device : this.usbManager.getDeviceList().values()) {
            // Both ids must match. The first match wins and is cached; its path and baud rate are
            // fixed.
            if (device.getVendorId() == 3118 && device.getProductId() == 4330) {

                DeviceInfo deviceInfo = new DeviceInfo();
                deviceInfo.setPath("/dev/ttyACM0");
                deviceInfo.setBaudRate("115200");
                // String.format writes a missing manufacturer or product name as the text null.
                deviceInfo.setName(String.format("%s-%s", device.getManufacturerName(), device.getProductName()));

                this.deviceInfo = deviceInfo;
                return deviceInfo;
            }
        }
        return null;
    }

    /**
     * -1 means no session.
     */
    public int getState() {
        if (this.session != null) {
            return this.session.getState();
        }
        return -1;
    }

    public String getPortName() {
        // Fixed text that matches the path and baud rate set in findUsbDevice, returned whether or
        // not a device is attached.
        return "/dev/ttyACM0:115200";
    }

    public boolean isUsbPresent() {
        return findUsbDevice() != null;
    }

    /**
     * Relies on session being set whenever relay is: relay is only created on an existing session,
     * and every path that drops the session stops the relay first.
     */
    public void stopRelay() {
        if (this.relay != null) {
            this.session.removeRelay(this.relay);
            this.relay.release();
            this.relay = null;
        }
    }

    /**
     * false while no session exists.
     */
    public boolean isScanning() {
        if (this.session != null) {
            return this.session.isScanning();
        }
        return false;
    }

    /**
     * false while no session exists.
     */
    public boolean isReady() {
        if (this.session != null) {
            return this.session.isReady();
        }
        return false;
    }
}
