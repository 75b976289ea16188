package rfid.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.broadcast.LocalBroadcastManager;
import rfid.protocol.KeyEventListener;
import rfid.protocol.ScanTiming;

/**
 * The GATT client of the Bluetooth sled. The bytes notified on the read characteristic, and a text
 * for each change of the link (ending in connectedSuffix, disconnectedSuffix, doneSuffix once a
 * write is confirmed, or "status not right" when one failed) go to the registered callbacks. The
 * trigger, mode and command-done events of ScanTiming's notify characteristic go to the key
 * listener. The connected and disconnected states, and the remote RSSI read at each connect, go out
 * as local broadcasts.
 */
public class GattHelper {
    static String connectedSuffix = " connected";
    static String disconnectedSuffix = " disconnected";
    static String doneSuffix = " done";
    static UUID serviceUuid;
    static UUID readUuid;
    static UUID writeUuid;
    private static final UUID CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    ListenerRegistry listeners;
    private final BluetoothAdapter adapter;
    private final Context context;
    private final Object writeLock = new Object();
    private BluetoothGatt gatt;
    private KeyEventListener keyListener;
    private int triggerFlag = 1;
    private boolean writing;
    private volatile CountDownLatch reply = new CountDownLatch(0);
    private volatile byte[] readValue;

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String mac = gatt.getDevice().getAddress();
            if (BluetoothProfile.STATE_CONNECTED == newState) {
                send(new Intent("HON_RFID_DEV_CONNECTED").putExtra("mac", mac));
                dispatch(mac + connectedSuffix);
                gatt.readRemoteRssi();
            } else if (BluetoothProfile.STATE_DISCONNECTED == newState) {
                resetQueue();
                send(new Intent("HON_RFID_DEV_DISCONNECTED").putExtra("mac", mac));
                dispatch(mac + disconnectedSuffix);
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            send(new Intent("HON_RFID_READ_REMOTE_RSSI").putExtra("device", gatt.getDevice()).putExtra("rssi", rssi));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            reply.countDown();
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            readValue = characteristic.getValue();
            reply.countDown();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            resetQueue();
            dispatch(gatt.getDevice().getAddress() + (BluetoothGatt.GATT_SUCCESS == status ? doneSuffix : " status not right"));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            resetQueue();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (ScanTiming.NOTIFY_UUID.equals(characteristic.getUuid())) {
                onSledEvent(ScanTiming.payload(characteristic.getValue()));
            } else if (characteristic.getUuid().equals(readUuid)) {
                dispatch(characteristic.getValue());
            }
        }
    };

    public GattHelper(BluetoothAdapter adapter, Context context) {
        this.adapter = adapter;
        this.context = context;
    }

    /** 0 once the link is asked for; the connected broadcast follows when it is up. */
    int connect(String address, boolean addressChanged) {
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return -1;
        }
        if (gatt != null && !addressChanged) {
            return gatt.connect() ? 0 : -1;
        }
        if (gatt != null) {
            gatt.close();
        }
        gatt = adapter.getRemoteDevice(address).connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE);
        return gatt == null ? -1 : 0;
    }

    int disconnect() {
        if (gatt == null) {
            return -1;
        }
        gatt.disconnect();
        return 0;
    }

    /** Discovers the sled's services, waiting up to waitMs for them; null when none came. */
    List<BluetoothGattService> discoverServices(int waitMs) {
        if (gatt == null || !await(waitMs, () -> gatt.discoverServices())) {
            return null;
        }
        return gatt.getServices();
    }

    List<BluetoothGattService> getServices() {
        return gatt == null ? null : gatt.getServices();
    }

    /** Turns the characteristic's notifications on or off, here and at the sled. */
    void setNotify(BluetoothGattCharacteristic characteristic, boolean enable) {
        gatt.setCharacteristicNotification(characteristic, enable);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CONFIG_DESCRIPTOR_UUID);
        if (descriptor != null && claimWrite()) {
            descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            if (!gatt.writeDescriptor(descriptor)) {
                resetQueue();
            }
        }
    }

    /** Reads the characteristic of the sled's service; empty when it has none or no value came. */
    List request(UUID service, UUID characteristic) {
        List<Byte> result = new ArrayList<>();
        BluetoothGattCharacteristic target = find(service, characteristic);
        readValue = null;
        if (target != null && await(1000, () -> gatt.readCharacteristic(target)) && readValue != null) {
            for (byte b : readValue) {
                result.add(b);
            }
        }
        return result;
    }

    boolean writeRaw(byte[] data, UUID service, UUID characteristic) {
        return write(find(service, characteristic), data);
    }

    boolean writeData(BluetoothGattCharacteristic characteristic, byte[] data, int offset, int size) {
        return write(characteristic, Arrays.copyOfRange(data, offset, offset + size));
    }

    /** Frees the link for the next write, even when the last one was never confirmed. */
    void resetQueue() {
        synchronized (writeLock) {
            writing = false;
            writeLock.notifyAll();
        }
    }

    void setTriggerFlag(int flag) {
        triggerFlag = flag;
    }

    void setKeyListener(KeyEventListener listener) {
        keyListener = listener;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void dispatch(Object source) {
        if (listeners != null) {
            for (GattCallback listener : listeners.callbacks) {
                listener.onEvent(new GattEvent(source));
            }
        }
    }

    /** Trigger flag 1 is RFID mode. */
    private void onSledEvent(byte[] event) {
        KeyEventListener listener = keyListener;
        if (listener == null || event == null || event.length != 2) {
            return;
        }
        boolean on = event[1] != 0;
        if (ScanTiming.EVENT_TRIGGER == event[0]) {
            listener.onTrigger(on, triggerFlag == 1);
        } else if (ScanTiming.EVENT_MODE_SWITCH == event[0]) {
            listener.onModeSwitch(event[1]);
        } else if (ScanTiming.EVENT_DONE == event[0]) {
            listener.onDone(on);
        }
    }

    private BluetoothGattCharacteristic find(UUID service, UUID characteristic) {
        BluetoothGattService found = gatt == null ? null : gatt.getService(service);
        return found == null ? null : found.getCharacteristic(characteristic);
    }

    /** A link takes one write at a time: the next one waits up to 100 ms for the last to be confirmed. */
    private boolean claimWrite() {
        long end = System.currentTimeMillis() + 100;
        synchronized (writeLock) {
            try {
                while (writing && System.currentTimeMillis() < end) {
                    writeLock.wait(10);
                }
            } catch (InterruptedException e) {
                return false;
            }
            if (writing) {
                return false;
            }
            writing = true;
            return true;
        }
    }

    private boolean write(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (gatt == null || characteristic == null || !claimWrite()) {
            return false;
        }
        characteristic.setValue(value);
        if (gatt.writeCharacteristic(characteristic)) {
            return true;
        }
        resetQueue();
        return false;
    }

    /** Starts a request whose answer comes to the callback, and waits up to waitMs for it. */
    private boolean await(int waitMs, java.util.function.BooleanSupplier request) {
        CountDownLatch latch = new CountDownLatch(1);
        reply = latch;
        try {
            return request.getAsBoolean() && latch.await(waitMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return false;
        }
    }

    class ListenerRegistry {
        private final List<GattCallback> callbacks = new CopyOnWriteArrayList<>();

        void register(GattCallback callback) {
            callbacks.add(callback);
        }

        void unregister(GattCallback callback) {
            callbacks.remove(callback);
        }
    }

    abstract class GattCallback {
        public abstract void onEvent(GattEvent event);
    }

    class GattEvent {
        private final Object source;

        GattEvent(Object source) {
            this.source = source;
        }

        Object getSource() {
            return source;
        }
    }

    class ServiceInfo {
        final String uuid;
        final List characteristics;

        ServiceInfo(String uuid, List characteristics) {
            this.uuid = uuid;
            this.characteristics = characteristics;
        }
    }

    class CharacteristicInfo {
        final String uuid;
        final String description;

        CharacteristicInfo(String uuid, String description) {
            this.uuid = uuid;
            this.description = description;
        }
    }
}
