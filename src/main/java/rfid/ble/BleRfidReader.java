/*
 * Provides a byte-stream Connection to an RFID reader over either a classic Bluetooth link
 * (ClassicHelper) or a GATT link (GattHelper), chosen by the type passed to connect(). GATT
 * notification bytes are appended to receivedBuffer by ReaderEventListener under the
 * BleRfidReader.class monitor, and the read paths poll and drain that list from the front; classic
 * reads go straight to ClassicHelper. A busy flag guarded by lock splits readers: readSerialNumber
 * sets it and reads through readLocked/availableCount, while the public read/available path
 * returns 0 until it is cleared. Framed ScanTiming commands go to fixed service/command UUIDs, and
 * the key listener's onDone wakes threads waiting on lock. As a BroadcastReceiver it turns classic
 * ACL and bond intents into connectionState values and ReaderEvents on dispatcher.
 */
package rfid.ble;

import android.Manifest;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.KeyEvent;

import com.honeywell.rfidservice.TriggerMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.broadcast.LocalBroadcastManager;
import rfid.comm.Connection;
import rfid.comm.ParamStoreException;
import rfid.comm.ReaderUtil;
import rfid.debug.DebugLog;
import app.log.Log2;
import rfid.protocol.KeyEventListener;
import rfid.protocol.ScanTiming;
import pelbero.reader2.EventDispatcher;
import pelbero.reader2.ReaderEvent;

/**
 * Registered with the context as a BroadcastReceiver only while a type 2 connection is in use;
 * connect() and disconnect() switch the registration.
 */
public class BleRfidReader extends BroadcastReceiver implements Connection {
    /**
     * Supplies the values 1 and 2 behind blueFlag and bleFlag.
     */
    public enum ConnectionType {
        Blue(1),
        BLE(2);

        int value;

        ConnectionType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    ;

    /**
     * Set true by configureUuids once all three UUID strings are non-empty.
     */
    private boolean uuidsConfigured;
    public final String serviceUuidText = "UUID_SERVICE";
    public final String readUuidText = "UUID_READ";
    public final String writeUuidText = "UUID_WRITE";
    public final String passUuidText = "UUID_PASS";
    /**
     * commandDone and commandResult are written by the key listener's onDone under lock.
     * isCommandOk clears commandDone before waiting, and setTriggerMode and setBeep only send when
     * it is true.
     */
    private boolean commandDone;
    private boolean commandResult;

    /**
     * Used as the ReaderEvent reason when onReceive sees an ACL connect or disconnect intent, in
     * place of the raw action string.
     */
    public static String stateConnect = "STATE_CONNECT";
    public static String stateDisconnect = "STATE_DISCONNECT";

    public final int blueFlag = ConnectionType.Blue.getValue();
    public final int bleFlag = ConnectionType.BLE.getValue();
    /**
     * 1 | 2 gives 3.
     */
    public final int typeMask = blueFlag | bleFlag;

    private BluetoothAdapter bluetoothAdapter;
    /**
     * Compared against the literals 2 (ClassicHelper paths) and 4 (GattHelper paths) throughout;
     * it is set only by a successful connect().
     */
    private int connectionType;
    /**
     * Guards busy, commandDone and commandResult, and is the monitor that onDone notifies and that
     * isCommandOk and getTriggerMode wait on.
     */
    private final Object lock = new Object();

    /**
     * Each LE scan hit builds a ScanResult; the object is not stored here.
     */
    private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            new ScanResult(device, rssi);
        }
    };

    /**
     * App-wide LocalBroadcastManager, used by the key listener to announce inventory start, stop
     * and mode switches.
     */
    private LocalBroadcastManager moduleInfoReader;
    /**
     * True while readSerialNumber owns the receive buffer; the read gates below test it.
     */
    private boolean busy = false;
    IntentFilter intentFilter;
    ClassicHelper classicHelper;
    int connectionState;
    /**
     * Cleared before each GATT chunk in sendChunked and set true by ReaderEventListener when a
     * string event ends with GattHelper.doneSuffix.
     */
    public boolean sendDone;
    GattHelper gattHelper;
    /**
     * Chosen by configureUuids; writeInternal and sendChunked pass it to writeData.
     */
    BluetoothGattCharacteristic writeCharacteristic;
    private String address;
    /**
     * Installed into gattHelper by the constructor. One Intent is reused for every start, stop and
     * mode broadcast, so a "mode" extra put by onModeSwitch stays on later start and stop intents.
     */
    private KeyEventListener eventListener = new KeyEventListener() {
        private long pressTime = 0L;
        private Intent intent = new Intent();
        private int keyAction = 0;

        @Override
        public void onStart() {
            super.onStart();
            intent.setAction(
                    "com.honeywell.bccrfid.BEGIN_INVENTORY");
            moduleInfoReader.sendBroadcast(intent);
        }

        @Override
        public void onModeSwitch(int mode) {
            super.onModeSwitch(mode);
            intent.setAction("com.honeywell.bccrfid.MODE_SWITCH");
            intent.putExtra("mode", mode);
            moduleInfoReader.sendBroadcast(intent);
        }

        @Override
        public void onDone(boolean result) {
            super.onDone(result);
            // Notifying under lock wakes a thread parked in isCommandOk or getTriggerMode before
            // its 500 ms timeout.
            synchronized (lock) {
                commandDone = true;
                commandResult = result;
                lock.notify();
            }
        }

        @Override
        public void onStop() {
            super.onStop();
            intent.setAction(
                    "com.honeywell.bccrfid.STOP_INVENTORY");
            moduleInfoReader.sendBroadcast(intent);
        }

        @Override
        public void onTriggerDown() {
            super.onTriggerDown();
            // keyAction 0 matches KeyEvent.ACTION_DOWN; the down time and event time are both the
            // press instant.
            pressTime = SystemClock.uptimeMillis();
            keyAction = 0;
            // Only forwarded when both checks return true. isScreenLocked returns true when the
            // keyguard is not restricting input.
            if (isScreenOn2() && isScreenLocked()) {
                KeyEvent keyEvent = new KeyEvent(pressTime,
                        pressTime, keyAction,
                        0,
                        0,
                        0,
                        -1, 0, 6);

                Intent intent = new Intent("com.honeywell.intent.action.SCAN_BUTTON", null);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);
                // Only receivers that hold the named permission get this broadcast.
                context.sendBroadcast(intent, "com.honeywell.rfid.SCAN_BUTTON_broadcast_permission");
            }
        }

        @Override
        public void onTriggerUp() {
            super.onTriggerUp();
            pressTime = SystemClock.uptimeMillis();
            // keyAction 1 matches KeyEvent.ACTION_UP; the event is otherwise built the same way as
            // in onTriggerDown.
            keyAction = 1;
            if (isScreenOn2() && isScreenLocked()) {
                KeyEvent keyEvent = new KeyEvent(pressTime,
                        pressTime, keyAction,
                        0,
                        0,
                        0,
                        -1,
                        0, 6);

                Intent intent = new Intent("com.honeywell.intent.action.SCAN_BUTTON", null);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);
                context.sendBroadcast(intent, "com.honeywell.rfid.SCAN_BUTTON_broadcast_permission");
            }

        }
    };

    private boolean isScreenOn2() {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm.isScreenOn();
    }

    private boolean isScreenLocked() {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

        boolean isLocked = keyguardManager.inKeyguardRestrictedInputMode();
        Log2.info("honRfid", "isScreenlocked():" + isLocked);
        // Returns the negation of inKeyguardRestrictedInputMode, so true means no keyguard is
        // active.
        return !isLocked;
    }

    /**
     * Raw list of boxed Byte values. ReaderEventListener appends to its end and readBuffered
     * removes from its front, both under the BleRfidReader.class monitor.
     */
    List receivedBuffer = new ArrayList();
    /**
     * Upper bound in milliseconds on readBuffered's GATT wait loop.
     */
    private int timeoutMs = 5000;
    private int shortTimeoutMs = 3000;

    Context context;
    /**
     * receiverRegistered tracks this receiver's registration with the context, and
     * eventReceiverRegistered tracks gattCallback's place in gattHelper.listeners. connect and
     * disconnect flip them so neither is registered twice.
     */
    boolean receiverRegistered;
    boolean eventReceiverRegistered;
    /**
     * Set false by ReaderEventListener on a "status not right" event.
     */
    boolean statusOk;

    GattHelper.GattCallback gattCallback;

    /**
     * Construct an instance of BleRfidReader
     *
     * @param context current activity or application context
     */
    public BleRfidReader(Context context) {
        //Get a copy of context
        this.context = context.getApplicationContext();
        // All registrations start off; connect() performs them when it learns the link type.
        receiverRegistered = false;
        eventReceiverRegistered = false;
        statusOk = false;

        //Get a handle to system bluetooth adapter
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // On Android 12 and later the adapter is enabled only when BLUETOOTH_CONNECT is granted;
        // on earlier versions it is left as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED){
                bluetoothAdapter.enable();
            }
        }
        //Create a sub object to handle classic bluetooth connection
        classicHelper = new ClassicHelper(bluetoothAdapter);
        //Intent filter for discovered/connection/bonding events of classic bluetooth
        intentFilter = new IntentFilter();
        // Covers classic discovery, bonding, ACL link and adapter changes. onReceive handles the
        // first four specially, and every other action is dispatched with its raw action string as
        // the reason.
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        intentFilter.addAction("android.bluetooth.adapter.action.SCAN_MODE_CHANGED");
        intentFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
        intentFilter.addAction("android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED");

        //Create a sub object to handle bluetooth low energy connection
        gattHelper = new GattHelper(bluetoothAdapter, this.context);
        //Get a handle to the event broadcasting mechanism for the whole application
        moduleInfoReader = LocalBroadcastManager.getInstance(this.context);
        // setEventListener goes through gattHelper, so it has to come after gattHelper is created.
        setEventListener(eventListener);

        // The registry must exist before connect(…, 4) registers gattCallback into it.
        gattHelper.listeners = gattHelper.new ListenerRegistry();
        gattCallback = new ReaderEventListener(this, gattHelper);
    }

    ;

    /**
     * Type 2 delegates to ClassicHelper. Type 4 polls receivedBuffer until size bytes are present,
     * timeoutMs passes or stopReceived is cleared through setParam("command_stop_revd"). It then
     * copies up to size bytes from the front into bytes and removes them. It returns the count
     * copied, 0 when nothing is buffered, and -1 for any other type.
     */
    private int readBuffered(byte[] bytes, int offset, int size) {
        if (connectionType == 2) {
            return classicHelper.read(bytes, offset, size);
        } else if (connectionType == 4) {
            // Armed here, so only a setParam call made during the wait can end it early.
            stopReceived = true;
            long start = System.currentTimeMillis();
            long sleepTime = 5; //milliseconds
            while (System.currentTimeMillis() - start < timeoutMs && stopReceived && receivedBuffer.size() < size) {
                // Polling speeds up from 5 ms to 2 ms past half the request; for size 24 that
                // happens once 13 bytes are buffered, since 13 > 12.
                if (receivedBuffer.size() > (size >> 1)) {
                    sleepTime = 2;
                }
                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException ie) {

                }
            }
            if (receivedBuffer.size() == 0)
                return 0;
            synchronized (BleRfidReader.class) {
                // A size of 0 means take everything buffered, and a short buffer shrinks the
                // request: asking for 24 with 10 present returns 10.
                if (size == 0 || receivedBuffer.size() < size) {
                    size = receivedBuffer.size();
                }
                // Clips to the room left in the array: with length 16, offset 10 and size 10, only
                // 6 bytes are copied.
                if (size + offset > bytes.length) {
                    size = bytes.length - offset;
                }
                // Running total of delivered bytes; reset() sets it back to 0.
                bytesRead += size;
                for (int i = 0; i < size; i++) {
                    try {
                        bytes[offset + i] = (Byte) receivedBuffer.get(i);
                    } catch (Exception ex) {
                        DebugLog.log("ex a78:" + ex.getMessage());
                    }
                }
                // The consumed prefix is removed inside the same monitor as the copy, so no append
                // can land between the copy and the clear.
                receivedBuffer.subList(0, size).clear();
            }
            return size;
        }
        return -1;
    }


    /**
     * Read path for readSerialNumber: it returns 0 unless busy is set, the opposite of
     * readInternal's gate.
     */
    private int readLocked(byte[] bytes, int offset, int size) {
        synchronized (lock) {
            if (!busy) {
                return 0;
            }
        }
        return readBuffered(bytes, offset, size);
    }

    /**
     * Same gate as readLocked: only the busy owner sees the buffered count.
     */
    private int availableCount() {
        synchronized (lock) {
            if (!busy) {
                return 0;
            }
        }
        synchronized (BleRfidReader.class) {
            return receivedBuffer.size();
        }
    }

    /**
     * Writes a framed one-byte command straight to the ScanTiming service/command characteristic,
     * bypassing writeCharacteristic and chunking; returns writeRaw's result.
     */
    public boolean sendByte(byte value) {
        return gattHelper.writeRaw(ScanTiming.frame(ScanTiming.buildCommand(value)), ScanTiming.SERVICE_UUID, ScanTiming.COMMAND_UUID);
    }

    public boolean sendThreeBytes(byte value1, byte value2, byte value3) {
        return gattHelper.writeRaw(ScanTiming.frame(ScanTiming.buildCommand(value1, value2, value3)), ScanTiming.SERVICE_UUID, ScanTiming.COMMAND_UUID);
    }

    /**
     * First enables notification on the ScanTiming notify characteristic, then resolves the
     * caller's UUIDs for type 4. Any empty string fails the call. In the first service whose UUID
     * matches, the write characteristic becomes writeCharacteristic, and the write and read
     * characteristics get notification when they support it. Returns false for type 2 or when no
     * services are known, and true otherwise, including when no service matches.
     */
    public boolean configureUuids(String service, String read, String write) {
        configureServiceUuids(ScanTiming.SERVICE_UUID, ScanTiming.NOTIFY_UUID);
        if (connectionType == 2)
            return false;
        if (connectionType == 4) {
            if ("".equals(service) || "".equals(read) || "".equals(write))
                return false;
            uuidsConfigured = true;
            // Stored in static GattHelper fields, so the values are shared by every instance.
            GattHelper.serviceUuid = UUID.fromString(service);
            if (!"".equals(read))
                GattHelper.readUuid = UUID.fromString(read);
            if (!"".equals(write))
                GattHelper.writeUuid = UUID.fromString(write);
            List<BluetoothGattService> services = gattHelper.getServices();
            if (services == null)
                return false;
            List<BluetoothGattCharacteristic> characteristics;
            for (int i = 0; i < services.size(); i++) {
                // Both sides are UUID.toString text, which is always 36 characters, so endsWith
                // acts as an exact match here.
                if (!services.get(i).getUuid().toString().endsWith(GattHelper.serviceUuid.toString()))
                    continue;
                characteristics = services.get(i).getCharacteristics();
                for (int k = 0; k < characteristics.size(); k++) {
                    String uuid = characteristics.get(k).getUuid().toString().trim();
                    if (GattHelper.writeUuid != null && uuid.endsWith(GattHelper.writeUuid.toString().trim())) {
                        int prop = characteristics.get(k).getProperties();
                        // Notification is only enabled when the characteristic advertises
                        // PROPERTY_NOTIFY.
                        if ((prop & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                            gattHelper.setNotify(characteristics.get(k), true);
                        }
                        writeCharacteristic = characteristics.get(k);
                    }
                    if (GattHelper.readUuid != null && uuid.endsWith(GattHelper.readUuid.toString().trim())) {
                        int prop = characteristics.get(k).getProperties();
                        if ((prop & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                            gattHelper.setNotify(characteristics.get(k), true);
                        }
                    }
                }

                // Returns after the first matching service; later services are not examined.
                return true;
            }
        }
        return true;
    }

    /**
     * Same service matching as configureUuids, but it only enables notification on the read
     * characteristic and leaves writeCharacteristic alone. It returns false for type 2 or when no
     * services are known, and true otherwise.
     */
    public boolean configureServiceUuids(UUID service, UUID read) {
        boolean result = true;

        if (connectionType == 2)
            return false;
        if (connectionType == 4) {
            List<BluetoothGattService> services = gattHelper.getServices();
            if (services == null)
                return false;
            List<BluetoothGattCharacteristic> characteristics;
            for (int i = 0; i < services.size(); i++) {
                if (!services.get(i).getUuid().toString().endsWith(service.toString()))
                    continue;
                characteristics = services.get(i).getCharacteristics();
                for (int k = 0; k < characteristics.size(); k++) {
                    String uuid = characteristics.get(k).getUuid().toString().trim();
                    if (read != null && uuid.endsWith(read.toString().trim())) {
                        int prop = characteristics.get(k).getProperties();
                        if ((prop & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                            gattHelper.setNotify(characteristics.get(k), true);
                        }
                    }
                }

                return true;
            }
        }
        return result;

    }


    /**
     * Wraps an arbitrary payload with buildRawCommand and frame before the write.
     */
    public boolean sendBytes(byte[] messageBuffer) {
        boolean result = gattHelper.writeRaw(ScanTiming.frame(ScanTiming.buildRawCommand(messageBuffer)), ScanTiming.SERVICE_UUID, ScanTiming.COMMAND_UUID);
        return result;
    }

    /**
     * Public read path: it returns 0 while readSerialNumber holds busy, so general readers cannot
     * consume its response.
     */
    protected int readInternal(byte[] bytes, int offset, int size) {
        synchronized (lock) {
            if (busy) {
                return 0;
            }
        }
        return readBuffered(bytes, offset, size);
    }

    /**
     * Works only for type 4. It discovers services with retryCount passed to gattHelper and builds
     * a ServiceInfo per service, listing a CharacteristicInfo for each characteristic with its
     * UUID text and a fixed "Unknown characteristic" description. Returns null for any other type
     * or when no services are found.
     */
    public List findServices(int retryCount) {
        DebugLog.log("Bt4 FindServices");
        List list = null;

        if (connectionType == 2)
            return null;

        if (connectionType != 4)
            return null;

        List<BluetoothGattService> services = gattHelper.discoverServices(retryCount);
        List<BluetoothGattCharacteristic> characteristics;
        if (services == null || services.size() == 0)
            return null;
        list = new ArrayList();

        for (BluetoothGattService service : services
        ) {
            characteristics = service.getCharacteristics();
            String uuid;
            String uuidText;
            String description;
            List subs = new ArrayList();
            GattHelper.ServiceInfo si;
            for (BluetoothGattCharacteristic characteristic : characteristics
            ) {
                uuid = characteristic.getUuid().toString();
                uuidText = uuid;
                description = "Unknown characteristic";
                subs.add(gattHelper.new CharacteristicInfo(uuidText, description));
            }
            uuid = service.getUuid().toString();
            uuidText = uuid;
            si = gattHelper.new ServiceInfo(uuidText, subs);
            list.add(si);
        }
        return list;
    }

    /**
     * Type 2 returns ClassicHelper's result. Type 4 maps writeData success to 0 and failure to -1,
     * writing to the characteristic last chosen by configureUuids. Any other type gives -1.
     */
    protected int writeInternal(byte[] bytes, int offset, int size) {
        if (connectionType == 2) {
            return classicHelper.write(bytes, offset, size);
        }
        if (connectionType == 4) {
            return gattHelper.writeData(writeCharacteristic, bytes, offset, size) ? 0 : -1;
        }
        return -1;
    }

    public int getConnectionState() {
        return connectionState;
    }


    /**
     * Tears down the transport for the current type and drops its receiver registration, so the
     * next connect registers it again. connectionState becomes 0 whatever the result; an unknown
     * type returns -1.
     */
    public int disconnect() {
        DebugLog.log("Comm_disConnect");
        int result = -1;

        if (connectionType == 2) {
            result = classicHelper.disconnect();
            if (receiverRegistered) {
                context.unregisterReceiver(this);
                receiverRegistered = false;
            }
        } else if (connectionType == 4) {
            result = gattHelper.disconnect();
            if (eventReceiverRegistered) {
                gattHelper.listeners.unregister(gattCallback);
                eventReceiverRegistered = false;
            }
        }
        connectionState = 0;
        return result;
    }

    public String getAddress() {
        return address;
    }


    /**
     * Sends buildFlagCommand with argument 1 on the command characteristic.
     */
    public boolean sendSelfTest() {
        return gattHelper.writeRaw(ScanTiming.frame(ScanTiming.buildFlagCommand((byte) 0x01)), ScanTiming.SERVICE_UUID, ScanTiming.COMMAND_UUID);
    }

    /**
     * Reads a device-information characteristic through gattHelper.request. The List of Byte it
     * returns is copied into a Byte[] for logging and text conversion; the other version and id
     * getters follow the same pattern.
     */
    public String getAppVersion() {
        List q = gattHelper.request(ScanTiming.DEVICE_INFO_SERVICE_UUID, ScanTiming.APP_VERSION_UUID);
        Byte[] result = new Byte[q.size()];
        result = (Byte[]) q.toArray(result);
        ScanTiming.logArray(result, "getBLEModuleAppVersion:");
        return ScanTiming.toText(result);
    }

    public String getBleHwVersion() {
        List q = gattHelper.request(ScanTiming.DEVICE_INFO_SERVICE_UUID, ScanTiming.HW_VERSION_UUID);
        Byte[] result = new Byte[q.size()];
        result = (Byte[]) q.toArray(result);
        ScanTiming.logArray(result, "getBLEModuleHwVersion:");
        return ScanTiming.toText(result);
    }

    public String getSwVersion() {
        List q = gattHelper.request(ScanTiming.DEVICE_INFO_SERVICE_UUID, ScanTiming.SW_VERSION_UUID);
        Byte[] result = new Byte[q.size()];
        result = (Byte[]) q.toArray(result);
        ScanTiming.logArray(result, "getBLEModuleSwVersion:");
        return ScanTiming.toText(result);
    }

    public String getModuleInfo() {
        List q = gattHelper.request(ScanTiming.SERVICE_UUID, ScanTiming.MODULE_INFO_UUID);
        Byte[] result = new Byte[q.size()];
        result = (Byte[]) q.toArray(result);
        return ScanTiming.toText(result);
    }

    /**
     * Returns the first response byte as a signed decimal string, for example 0x64 gives "100". An
     * empty response gives "".
     */
    public String getBatteryLevel() {
        List q = gattHelper.request(ScanTiming.BATTERY_SERVICE_UUID, ScanTiming.BATTERY_LEVEL_UUID);
        int sz = q.size();
        Byte[] result = new Byte[sz];
        result = (Byte[]) q.toArray(result);
        ScanTiming.logArray(result, "getBatteryLevel:");
        if (sz > 0)
            return String.valueOf(result[0].byteValue());
        else
            return "";
    }

    public String getModuleId() {
        List q = gattHelper.request(ScanTiming.SERVICE_UUID, ScanTiming.MODULE_ID_UUID);
        Byte[] result = new Byte[q.size()];
        result = (Byte[]) q.toArray(result);
        return ScanTiming.toText(result);
    }

    @Override
    public int getType() {
        return ReaderUtil.getType(this);
    }

    /**
     * Unboxes each Byte of the response into a primitive array of the same length.
     */
    public byte[] getRawData() {
        List q = gattHelper.request(ScanTiming.SERVICE_UUID, ScanTiming.RAW_DATA_UUID);
        byte[] result = new byte[q.size()];
        for (int i = 0; i < q.size(); i++) {
            result[i] = (Byte) q.get(i);
        }
        return result;
    }

    /**
     * Receives the ReaderEvents built by onReceive and ReaderEventListener.
     */
    EventDispatcher dispatcher = new EventDispatcher();

    @Override
    public Object getDispatcher() {
        return dispatcher;
    }


    /**
     * Claims busy under lock and returns null if another call already holds it. It writes the
     * serial-number command, then for up to 500 ms polls availableCount and readLocked to fill a
     * 24-byte buffer. The string is built from all 24 bytes, so any position not filled stays a
     * zero byte.
     */
    public String readSerialNumber() {
        String sn = null;

        synchronized (lock) {
            if (busy)
                return sn;
            else
                busy = true;
        }

        byte[] cmd = ScanTiming.serialNumberCommand();

        try {
            // A nonzero write result returns null; the finally block still releases busy.
            if (write(cmd, 0, cmd.length) != 0)
                return sn;

            long timeEnd = System.currentTimeMillis() + 500;

            int bytesToRead = 24;
            byte[] responseBuffer = new byte[24];

            byte[] buffer = responseBuffer;

            Arrays.fill(buffer, (byte) 0);

            int totalReceived = 0;
            while (System.currentTimeMillis() < timeEnd && totalReceived < bytesToRead) {
                int bytesAvailable = availableCount();
                if (bytesAvailable > 0) {
                    // Asks for everything buffered at offset totalReceived, and readBuffered clips
                    // to the room left: with 20 received and 8 available, only 4 are copied and
                    // the rest stay buffered.
                    int readResult = readLocked(responseBuffer, totalReceived, bytesAvailable);
                    if (readResult > 0) {
                        totalReceived += readResult;
                    }
                } else {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException ie) {
                    }
                }
            }
            sn = new String(responseBuffer);
            return sn;
        } catch (ParamStoreException ex) {
            Log2.info("honRfid", "Exception in getting sn: " + ex.getMessage());
        } finally {
            // Runs on every exit, including the early returns, so busy never stays set.
            synchronized (lock) {
                busy = false;
            }
        }
        return sn;
    }

    /**
     * Clears gattHelper's queue for type 4 and zeroes bytesRead; it always returns 0.
     */
    @Override
    public int reset() {
        if (connectionType == 4)
            gattHelper.resetQueue();
        bytesRead = 0;
        return 0;
    }

    /**
     * Sends the trigger-mode query and waits up to 500 ms on lock, where onDone can wake it. It
     * returns TriggerMode.RFID whatever arrives.
     */
    public TriggerMode getTriggerMode() {
        gattHelper.writeRaw(ScanTiming.frame(ScanTiming.triggerModeQuery()), ScanTiming.SERVICE_UUID, ScanTiming.COMMAND_UUID);
        synchronized (lock) {
            try {
                lock.wait(500);
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }
        }
        return TriggerMode.RFID;
    }

    @Override
    public boolean isEnabled() {
        return ReaderUtil.isReady(this);
    }

    /**
     * Clears commandDone, sends the status query and waits up to 500 ms for onDone. It throws
     * BtFirmwareException when no reply came and otherwise returns the reported result.
     */
    public boolean isCommandOk() throws com.honeywell.rfidservice.BtFirmwareException {
        synchronized (lock) {
            commandDone = false;
        }
        gattHelper.writeRaw(ScanTiming.frame(ScanTiming.commandStatusQuery()), ScanTiming.SERVICE_UUID, ScanTiming.COMMAND_UUID);
        synchronized (lock) {
            try {
                // Checking under lock before waiting skips the wait when the reply arrived between
                // the write and this block.
                if (!commandDone) {
                    lock.wait(500);
                }
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }
        }
        if (!commandDone) {
            throw new com.honeywell.rfidservice.BtFirmwareException();
        }
        return commandResult;
    }

    @Override
    public int getStatus() {
        return 0;
    }


    /**
     * Returns true at once when already in state 2; otherwise it reconnects with the stored
     * address and type.
     */
    @Override
    public boolean open() {
        DebugLog.log("Comm_Open");
        if (getConnectionState() == 2)
            return true;

        return connect(this.address, connectionType) == 0;
    }

    @Override
    public void setBaudRate(int mode) {

    }

    ;

    /**
     * Empties receivedBuffer, sleeps 50 ms and repeats while bytes remain, for at most 500 ms. It
     * holds the class monitor throughout, so ReaderEventListener appends block until it returns.
     */
    @Override
    public void clear() {
        DebugLog.log("Comm_Clear:" + String.valueOf(receivedBuffer.size()));
        synchronized (BleRfidReader.class) {
            long start = System.currentTimeMillis();
            do {
                receivedBuffer.clear();
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ie) {
                }
            } while (receivedBuffer.size() >= 1 && (System.currentTimeMillis() - start) < 500);
        }
    }

    /**
     * Public count, reported as 0 while readSerialNumber holds busy.
     */
    @Override
    public int available() {
        synchronized (lock) {
            if (busy) {
                return 0;
            }
        }
        synchronized (BleRfidReader.class) {
            return receivedBuffer.size();
        }
    }

    @Override
    public void close() {
        DebugLog.log("Comm_Close");
        disconnect();
    }

    @Override
    public boolean isReady() {
        return ReaderUtil.canConnect(this);
    }

    @Override
    public int read(byte[] bytes, int offset, int size) {
        return readInternal(bytes, offset, size);
    }

    @Override
    public void setReadTimeout(int flag) {
    }

    @Override
    public String getPortName() {
        return getAddress();
    }

    /**
     * ACTION_FOUND builds a ScanResult. Other actions set connectionState to 2 on ACL connect, 0
     * on ACL disconnect and 1 on a bond change, then dispatch a ReaderEvent whose reason is
     * stateConnect, stateDisconnect or the raw action string.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, (short) 0);
            new ScanResult(device, rssi);
        } else {
            String reason = action.toString();

            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                connectionState = 2;
                reason = stateConnect;
            }
            if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                connectionState = 0;
                reason = stateDisconnect;
            }
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                connectionState = 1;
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // The bond state is only printed on Android 12 and later when BLUETOOTH_CONNECT is
                // granted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED){
                        int bondState = device.getBondState();
                        System.out.println("bond:" + bondState);
                    }
                }
            }

            Log2.debug("MYINFO", "Bt2:" + reason);

            ReaderEvent event = new ReaderEvent(reason);
            dispatcher.dispatch(event);
        }

    }

    public boolean sendQuery() {
        boolean result = gattHelper.writeRaw(ScanTiming.frame(ScanTiming.queryCommand()), ScanTiming.SERVICE_UUID, ScanTiming.COMMAND_UUID);
        return result;
    }

    /**
     * Sets state 1 before trying. Type 2 registers this receiver and drops gattCallback; type 4
     * does the reverse. The address and type are stored only when the result is 0, so a failed
     * attempt keeps the previous ones. Other types return -1 and leave the state at 1.
     */
    public int connect(String address, int type) {
        this.connectionState = 1;
        boolean changedAddress = false;
        int result = -1;
        if (type == 2) {
            if (!receiverRegistered) {
                context.registerReceiver(this, intentFilter);
                receiverRegistered = true;
            }
            if (eventReceiverRegistered) {
                gattHelper.listeners.unregister(gattCallback);
                eventReceiverRegistered = false;
            }
            result = classicHelper.connect(address);
        } else if (type == 4) {
            if (!eventReceiverRegistered) {
                gattHelper.listeners.register(gattCallback);
                eventReceiverRegistered = true;
            }
            if (receiverRegistered) {
                context.unregisterReceiver(this);
                receiverRegistered = false;
            }
            // Tells GattHelper whether the target differs from the last successful address; for
            // type 4 the address must be non-null.
            changedAddress = !address.equals(this.address);
            result = gattHelper.connect(address, changedAddress);
        }
        if (result == 0) {
            this.address = address;
            this.connectionType = type;
        }
        return result;
    }

    /**
     * Splits the data into full chunks of chunkSize plus a remainder: size 50 with chunkSize 20
     * gives two chunks of 20 and one of 10. After each full chunk it busy-waits up to maxChunkTime
     * ms for sendDone, then sleeps chunkDelay. A failed GATT chunk stops the loop and returns -1.
     * chunkSize must be nonzero; write() only calls this when it is.
     */
    protected int sendChunked(byte[] bytes, int offset, int size, int chunkSize, int maxChunkTime, int chunkDelay) {
        int result = 0;
        int parts = size / chunkSize;
        // Stays -2 when the type is neither 2 nor 4, or when size is 0, since then no chunk is
        // sent and no remainder exists.
        int sent = -2;
        for (int i = 0; i < parts; i++) {
            byte[] chunkToSend = new byte[chunkSize];
            System.arraycopy(bytes, offset + i * chunkSize, chunkToSend, 0, chunkSize);
            if (connectionType == 2)
                sent = classicHelper.write(chunkToSend, 0, chunkSize);
            else if (connectionType == 4) {
                sendDone = false;

                if (gattHelper.writeData(writeCharacteristic, chunkToSend, 0, chunkSize))
                    sent = 0;
                else
                    sent = -1;

            }
            long start = System.currentTimeMillis();
            while (System.currentTimeMillis() - start < maxChunkTime && !sendDone) ;

            if (sent == -1) {
                result = -1;
                break;
            }
            try {
                Thread.sleep(chunkDelay);
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }
        }
        // A type 2 remainder returns ClassicHelper's result directly; a type 4 remainder gives 0
        // or -1; with no remainder the result is the last chunk's status.
        if (result != -1 && (size % chunkSize) != 0) {
            byte[] chunkToSend = new byte[size % chunkSize];
            System.arraycopy(bytes, offset + size - (size % chunkSize), chunkToSend, 0, (size % chunkSize));
            if (connectionType == 2)
                return classicHelper.write(chunkToSend, 0, (size % chunkSize));
            else if (connectionType == 4) {
                Log2.debug("honRfid", "SendData333333");
                if (gattHelper.writeData(writeCharacteristic, chunkToSend, 0, (size % chunkSize)))
                    result = 0;
                else
                    result = -1;
            } else
                result = sent;
        } else if (result != -1) {
            result = sent;
        }
        return result;
    }

    /**
     * Chunking settings from setTimeouts; a chunkSize of 0 makes write() send in one piece.
     */
    int chunkSize = 0;
    int chunkDelay = 0;
    int chunkTimeout = 0;
    long bytesRead = 0L;

    /**
     * Sets the chunk size and per-chunk wait, and always resets chunkDelay to 0.
     */
    public void setTimeouts(int size, int timeout) {
        chunkSize = size;
        chunkTimeout = timeout;
        chunkDelay = 0;
    }

    /**
     * Sends the mode command (0xf0 for RFID, 0xf1 otherwise) only after a command-status reply has
     * set commandDone. The local trigger flag is always updated: 1 for RFID, 0 otherwise.
     */
    public void setTriggerMode(TriggerMode triggerMode) {
        if (commandDone) {
            gattHelper.writeRaw(ScanTiming.frame(ScanTiming.triggerModeCommand((triggerMode == TriggerMode.RFID) ? (byte) 0xf0 : (byte) 0xf1)), ScanTiming.SERVICE_UUID, ScanTiming.COMMAND_UUID);
        }
        gattHelper.setTriggerFlag(triggerMode == TriggerMode.RFID ? 1 : 0);
    }

    public void setEventListener(KeyEventListener listener) {
        gattHelper.setKeyListener(listener);
    }

    /**
     * Uses the same commandDone gate as setTriggerMode, but throws BtFirmwareException instead of
     * skipping the send.
     */
    public void setBeep(boolean onOff) throws com.honeywell.rfidservice.BtFirmwareException {
        if (commandDone)
            gattHelper.writeRaw(ScanTiming.frame(ScanTiming.beepCommand((onOff) ? (byte) 1 : (byte) 0)), ScanTiming.SERVICE_UUID, ScanTiming.COMMAND_UUID);
        else
            throw new com.honeywell.rfidservice.BtFirmwareException();
    }

    /**
     * Sends data unframed to the given service and characteristic.
     */
    public void writeWithUuids(byte[] data, UUID service, UUID uuid) {
        gattHelper.writeRaw(data, service, uuid);
    }

    @Override
    public void setWriteTimeout(int level) {

    }

    /**
     * Picks whole-buffer or chunked sending based on chunkSize.
     */
    @Override
    public int write(byte[] data, int offset, int size) throws ParamStoreException {
        int result;
        if (chunkSize == 0)
            result = writeInternal(data, offset, size);
        else
            result = sendChunked(data, offset, size, chunkSize, chunkTimeout, chunkDelay);
        return result;
    }

    /**
     * Holds every setParam key except "command_stop_revd".
     */
    private Map extras = new HashMap();
    public boolean stopReceived;

    /**
     * "command_stop_revd" clears stopReceived to end a readBuffered wait early and is not stored.
     * Any other key is stored, replacing an earlier value. It always returns true.
     */
    @Override
    public boolean setParam(String param, Object value) {
        if (param.equals("command_stop_revd"))
            stopReceived = false;
        else {
            extras.put(param, value);
        }
        return true;
    }

    /**
     * Returns null for any key never set.
     */
    @Override
    public Object getParam(String param) {
        if (extras.containsKey(param))
            return extras.get(param);
        else
            return null;
    }
}
