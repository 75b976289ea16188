package sled;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.Arrays;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Plays the E710 module as a Bluetooth LE sled under Robolectric's Bluetooth shadows: each GATT
 * connection to its address is answered at once with the sled's data service; what the host
 * writes reaches the module, and the module's frames come back as notifications of 20 bytes at
 * most, once the host has turned notifications on.
 */
public final class BleSled {
    private static final UUID SERVICE = UUID.fromString("e093f3b5-00a3-a9e5-9eca-40016e0edc24");
    private static final UUID NOTIFY = UUID.fromString("e093f3b5-00a3-a9e5-9eca-40026e0edc24");
    private static final UUID WRITE = UUID.fromString("e093f3b5-00a3-a9e5-9eca-40036e0edc24");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final E710Module module = new E710Module(this::notifyHost);
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCallback host;
    private volatile BluetoothGattCharacteristic notify;
    private volatile boolean notifying;

    public BleSled(String mac) {
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac))
                .setGattConnectionInterceptor(gatt -> link(gatt, mac));
    }

    private void link(BluetoothGatt link, String mac) {
        ShadowBluetoothGatt shadow = shadowOf(link);
        BluetoothGattCallback client = shadow.getGattCallback();
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notifying = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notifying.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notifying);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadow.addDiscoverableService(service);
        shadow.setGattCallback(new BluetoothGattCallback() {
            private boolean discovered;

            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                client.onConnectionStateChange(g, status, state);
            }

            // Handed on at the host's next write: while connectGatt runs the host holds no gatt yet.
            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                discovered = true;
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                BleSled.this.notifying = Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, descriptor.getValue());
                client.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic written, int status) {
                if (discovered) {
                    discovered = false;
                    client.onServicesDiscovered(g, status);
                }
                byte[] data = written.getValue();
                client.onCharacteristicWrite(g, written, status);
                gatt = g;
                host = client;
                notify = notifying;
                module.receive(data);
            }
        });
        shadow.notifyConnection(mac);
    }

    private void notifyHost(byte[] frame) {
        for (int sent = 0; notifying && sent < frame.length; sent += 20) {
            notify.setValue(Arrays.copyOfRange(frame, sent, Math.min(frame.length, sent + 20)));
            host.onCharacteristicChanged(gatt, notify);
        }
    }
}
