package rfid.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.honeywell.rfidservice.TriggerMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.broadcast.LocalBroadcastManager;
import rfid.protocol.ScanTiming;
import sled.BleSled;
import sled.SledGattHost;

@RunWith(RobolectricTestRunner.class)
public class BleRfidReaderTest {
    private static final String MAC = "00:11:22:33:44:55";
    private final Context context = RuntimeEnvironment.getApplication();
    private final SledGattHost host = new SledGattHost();
    private final BleSled sled = new BleSled(host);
    private final List<String> heard = new ArrayList<>();
    private final BleRfidReader reader = new BleRfidReader(context);

    /** Connects the reader to the sled as RfidService does, listening to its local broadcasts. */
    private void connect(String... actions) {
        IntentFilter filter = new IntentFilter();
        Arrays.stream(actions).forEach(filter::addAction);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                BluetoothDevice device = intent.getParcelableExtra("device");
                heard.add(intent.getAction() + " " + (device != null ? device.getAddress() + " " + intent.getIntExtra("rssi", 0)
                        : intent.hasExtra("mode") ? "mode " + intent.getIntExtra("mode", -1) : intent.getStringExtra("mac")));
            }
        }, filter);
        assertEquals(0, reader.connect(MAC, 4));
        host.attach(sled, MAC);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits up to 5 s for the sled's notifications to be heard as broadcasts. */
    private void hear(int count) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; heard.size() < count && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void findServices() {
        assertEquals(4, reader.findServices(200).size());
        assertTrue(reader.configureUuids("e093f3b5-00a3-a9e5-9eca-40016e0edc24",
                "e093f3b5-00a3-a9e5-9eca-40026e0edc24", "e093f3b5-00a3-a9e5-9eca-40036e0edc24"));
    }

    @Test
    public void connectsReadsTheRemoteRssiAndDisconnects() {
        sled.rssi = -58;
        connect("HON_RFID_DEV_CONNECTED", "HON_RFID_DEV_DISCONNECTED", "HON_RFID_READ_REMOTE_RSSI");
        assertEquals(2, reader.getConnectionState());

        assertEquals(0, reader.disconnect());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("HON_RFID_DEV_CONNECTED " + MAC, "HON_RFID_READ_REMOTE_RSSI " + MAC + " -58",
                "HON_RFID_DEV_DISCONNECTED " + MAC), heard);
        assertEquals(0, reader.getConnectionState());
    }

    @Test
    public void writesReachTheSledInChunksAndItsRepliesComeBackThroughRead() throws Exception {
        List<byte[]> frames = new ArrayList<>();
        sled.module = frame -> {
            frames.add(frame);
            return frame;
        };
        connect();
        findServices();
        reader.setTimeouts(20, 100);

        byte[] data = new byte[48];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        assertEquals(0, reader.write(data, 3, 45));
        assertEquals(List.of(20, 20, 5), frames.stream().map(frame -> frame.length).toList());
        byte[] replies = new byte[45];
        assertEquals(45, reader.read(replies, 0, 45));
        assertArrayEquals("the bytes from the offset on", Arrays.copyOfRange(data, 3, 48), replies);
    }

    @Test
    public void answersTheSledsQueriesAndTakesItsCommands() throws Exception {
        sled.hwVersion = "H2";
        sled.swVersion = "E710";
        sled.moduleInfo = "30";
        sled.battery = 85;
        sled.serial = "SN0042";
        connect();
        findServices();

        assertEquals("H2", reader.getBleHwVersion());
        assertEquals("E710", reader.getSwVersion());
        assertEquals("30", reader.getModuleInfo());
        assertEquals("85", reader.getBatteryLevel());
        assertEquals("SN0042" + "\0".repeat(18), reader.readSerialNumber());

        assertTrue(reader.isCommandOk());
        reader.setBeep(true);
        reader.setTriggerMode(TriggerMode.BARCODE);
        assertTrue(reader.sendThreeBytes((byte) 1, (byte) 5, (byte) 9));
        assertArrayEquals(new byte[] {1}, sled.settings.get(ScanTiming.OP_BEEP));
        assertArrayEquals(new byte[] {(byte) 0xf1}, sled.settings.get(ScanTiming.OP_TRIGGER_MODE));
        assertArrayEquals(new byte[] {1, 5, 9}, sled.settings.get(ScanTiming.OP_THREE_BYTES));
    }

    @Test
    public void turnsTheSledsTriggerAndModeSwitchIntoBroadcasts() throws Exception {
        connect("com.honeywell.bccrfid.BEGIN_INVENTORY", "com.honeywell.bccrfid.STOP_INVENTORY",
                "com.honeywell.bccrfid.MODE_SWITCH");
        findServices();
        sled.pressTrigger(true);
        sled.pressTrigger(false);
        sled.switchMode(0);
        hear(3);
        assertEquals(List.of("com.honeywell.bccrfid.BEGIN_INVENTORY null", "com.honeywell.bccrfid.STOP_INVENTORY null",
                "com.honeywell.bccrfid.MODE_SWITCH mode 0"), heard);
    }
}
