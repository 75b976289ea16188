package sled;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Plays a BleSled on the GATT link that the app opened to it under Robolectric's Bluetooth shadows:
 * the sled's services are offered, each write reaches it, and what it sends arrives as a
 * notification on another thread 20 ms later, as over the air.
 */
public final class SledGattHost implements BleSled.Radio {
    private final ScheduledExecutorService air = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        return thread;
    });
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCallback app;

    /** Brings up the app's last link to the address, with the sled at its far end. */
    public void attach(BleSled sled, String mac) {
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)).getBluetoothGatts();
        link(sled, gatts.get(gatts.size() - 1), mac, false);
    }

    /**
     * Brings up each link the app opens to the address from now on, at once: while the app's
     * connectGatt runs, so the end of service discovery reaches the app at its first write.
     */
    public void answer(BleSled sled, String mac) {
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac))
                .setGattConnectionInterceptor(opened -> link(sled, opened, mac, true));
    }

    private void link(BleSled sled, BluetoothGatt opened, String mac, boolean opening) {
        gatt = opened;
        ShadowBluetoothGatt link = shadowOf(gatt);
        sled.services().forEach(link::addDiscoverableService);
        link.setRssi(sled.rssi);
        BluetoothGattCallback app = link.getGattCallback();
        this.app = app;
        link.setGattCallback(new BluetoothGattCallback() {
            private boolean discovered;

            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                app.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                app.onReadRemoteRssi(gatt, rssi, status);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                discovered = opening;
                if (!opening) {
                    app.onServicesDiscovered(gatt, status);
                }
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                app.onCharacteristicRead(gatt, characteristic, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(gatt, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                if (discovered) {
                    discovered = false;
                    app.onServicesDiscovered(gatt, status);
                }
                SledGattHost.this.gatt = gatt;
                SledGattHost.this.app = app;
                sled.write(characteristic.getUuid(), characteristic.getValue());
                app.onCharacteristicWrite(gatt, characteristic, status);
            }
        });
        link.notifyConnection(mac);
    }

    @Override
    public void send(UUID characteristic, byte[] value) {
        air.schedule(() -> {
            for (BluetoothGattService service : gatt.getServices()) {
                BluetoothGattCharacteristic target = service.getCharacteristic(characteristic);
                if (target != null) {
                    target.setValue(value);
                    app.onCharacteristicChanged(gatt, target);
                }
            }
        }, 20, TimeUnit.MILLISECONDS);
    }
}
