package com.honeywell.rfidservice.readers.communicators.defaults.bt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.broadcast.LocalBroadcastManager;
import app.channel.ChannelListener;
import app.listener.CommListener;
import sled.BleSled;

@RunWith(RobolectricTestRunner.class)
public class BleCommunicatorTest {
    private static final String MAC = "00:11:22:33:44:55";

    /** What a communicator tells the reader code on top of it. */
    private static class Events implements CommListener {
        final List<String> log = new ArrayList<>();
        final ByteArrayOutputStream received = new ByteArrayOutputStream();

        public void notifyStart() { log.add("start"); }
        public void notifyStop() { log.add("stop"); }
        public void notifyReady() { log.add("failed"); }
        public void notifyData(byte[] data) { log.add("sent " + data.length); }
        public void notifyStringData(byte[] data, String reason) { log.add(reason); }
        public void onReceived(byte[] data, int length) { received.write(data, 0, length); }
        public boolean handleCommand(byte[] data, int offset, int length) { return false; }
    }

    @Test
    public void connectsTheSledSendsInChunksAndHandsOnWhatItNotifies() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        List<String> macs = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                macs.add(intent.getAction() + " " + intent.getStringExtra("mac"));
            }
        }, new IntentFilter("HON_RFID_DEV_CONNECTED"));

        ChannelListener channel = new CommunicatorFactory.Builder().setContext(context)
                .setType(CommunicatorType.TYPE_BLE).setAddress(MAC).build();
        Events events = new Events();
        channel.addListener(events);
        channel.startReading();

        // The sled's services, with its data service's notify and write characteristics.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        new BleSled(null).services().forEach(shadowOf(gatt)::addDiscoverableService);
        shadowOf(gatt).notifyConnection(MAC);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("HON_RFID_DEV_CONNECTED " + MAC), macs);
        assertEquals("start", events.log.get(0));

        byte[] frame = new byte[45];
        for (int i = 0; i < frame.length; i++) {
            frame[i] = (byte) i;
        }
        channel.writeData(frame);
        assertEquals(List.of("start", "sent 20", "sent 20", "sent 5"), events.log);
        assertArrayEquals("the last chunk is the frame's tail alone", new byte[] {40, 41, 42, 43, 44},
                shadowOf(gatt).getLatestWrittenBytes());

        BluetoothGattCharacteristic notify = gatt.getService(BleSled.DATA_SERVICE_UUID).getCharacteristic(BleSled.DATA_NOTIFY_UUID);
        notify.setValue(new byte[] {(byte) 0xa5, 1, 2});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
        assertArrayEquals(new byte[] {(byte) 0xa5, 1, 2}, events.received.toByteArray());

        shadowOf(gatt).notifyDisconnection(MAC);
        assertEquals("a lost link reconnects on its own", List.of("stop", "start"),
                events.log.subList(events.log.size() - 2, events.log.size()));
    }
}
