package scan.rfid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.honeywell.aidc.AidcManager;
import com.honeywell.aidc.UsbSled;
import com.honeywell.rfidservice.TriggerMode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.broadcast.LocalBroadcastManager;
import scan.device.ScanCallback;

@RunWith(RobolectricTestRunner.class)
public class ScanReaderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final UsbSled sled = new UsbSled();
    private final ScanReader reader = new ScanReader(context);
    private final List<String> heard = new ArrayList<>();

    /** Plugs a USB device with these ids into the handheld. */
    private void plug(int vendorId, int productId) {
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/" + productId, vendorId, productId, 0, 0, 0, "Maker",
                "Sled", "1.0", new UsbConfiguration[0], null, false, false, false, false, false).build(new IUsbSerialReader.Default());
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
    }

    /** Opens the reader as RfidService does, with the sled on the scanner service and its broadcasts heard. */
    private void connect(String... actions) throws Exception {
        plug(3118, 4330);
        AidcManager.attach("dcs.scanner.rfid", sled);
        IntentFilter filter = new IntentFilter();
        Arrays.stream(actions).forEach(filter::addAction);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                heard.add(intent.getAction() + " " + intent.getStringExtra("device") + " " + intent.getIntExtra("mode", -1));
            }
        }, filter);
        assertTrue(reader.open());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void unplug() {
        AidcManager.attach("dcs.scanner.rfid", null);
    }

    @Test
    public void connectsAndDisconnectsTheSledWithItsBroadcasts() throws Exception {
        plug(3118, 1);
        assertFalse("the sled's vendor alone is another device", reader.isDevicePresent());
        connect("HON_RFID_DEV_CONNECTED", "HON_RFID_DEV_DISCONNECTED");
        assertTrue(reader.isDevicePresent());
        assertTrue(reader.isReady());

        reader.closeReader();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("HON_RFID_DEV_CONNECTED Maker-Sled /dev/ttyACM0:115200 -1",
                "HON_RFID_DEV_DISCONNECTED Maker-Sled /dev/ttyACM0:115200 -1"), heard);
        assertFalse(reader.isReady());
    }

    @Test
    public void writesReachTheSledAndItsRepliesComeBackThroughRead() throws Exception {
        sled.module = frame -> frame;
        connect();
        byte[] data = {9, 8, 7, 6, 5, 4, 3};
        assertEquals(0, reader.write(data, 2, 5));
        byte[] reply = new byte[5];
        assertEquals(5, reader.read(reply, 0, 5));
        assertArrayEquals(new byte[] {7, 6, 5, 4, 3}, reply);
    }

    @Test
    public void answersTheSledsQueriesFromWhatItWasGiven() throws Exception {
        sled.power = 30;
        sled.battery = 200;
        sled.moduleId = "2.5";
        sled.firmwareVersion = "1.2.3";
        sled.serial = "SN0042";
        sled.triggerMode = 0;
        connect();
        assertEquals(30, reader.queryChecksum());
        assertEquals("200", reader.queryStatusText());
        assertEquals("2.5", reader.readTagId());
        assertEquals("1.2.3", reader.readBarcode());
        assertEquals("SN0042", reader.readSerial());
        assertEquals(TriggerMode.BARCODE, reader.readTriggerMode());
        assertTrue(reader.probeRfid());
    }

    @Test
    public void takesTheSledsCommandsOnceItAnsweredTheProbe() throws Exception {
        List<byte[]> frames = new ArrayList<>();
        sled.module = frame -> {
            frames.add(frame);
            return null;
        };
        connect();
        assertThrows(ReaderException.class, () -> reader.setBuzzer(true));

        reader.probeRfid();
        assertTrue(reader.sendInit());
        reader.setTriggerMode(TriggerMode.BARCODE);
        reader.setBuzzer(true);
        reader.setScanParams(true, 300, 20);
        reader.sendCommand(new byte[] {(byte) 0xff, 0x0f, 0x10});
        assertTrue(sled.initialized);
        assertEquals(0, sled.triggerMode);
        assertTrue(sled.buzzer);
        assertArrayEquals(new byte[] {1, 44, 20}, sled.scanParams);
        assertArrayEquals(new byte[] {(byte) 0xff, 0x0f, 0x10}, frames.get(0));
    }

    @Test
    public void takesOnlyAnswersOfStatusZeroAndGivesUpAfterThreeTries() throws Exception {
        connect();
        assertEquals("status 1: no serial was given", "", reader.readSerial());

        sled.silent = true;
        long start = System.currentTimeMillis();
        assertThrows(ReaderException.class, reader::probeRfid);
        assertTrue("three tries of a second each", System.currentTimeMillis() - start >= 3000);
    }

    @Test
    public void turnsTheSledsTriggerAndModeSwitchIntoBroadcasts() throws Exception {
        connect("com.honeywell.bccrfid.BEGIN_INVENTORY", "com.honeywell.bccrfid.STOP_INVENTORY",
                "com.honeywell.bccrfid.MODE_SWITCH");
        sled.pressTrigger(true);
        sled.pressTrigger(false);
        sled.switchMode(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("com.honeywell.bccrfid.BEGIN_INVENTORY null -1", "com.honeywell.bccrfid.STOP_INVENTORY null -1",
                "com.honeywell.bccrfid.MODE_SWITCH null 0"), heard);
    }

    @Test
    public void updatesTheSledsFirmwareThroughTheRelay() throws Exception {
        connect();
        File file = File.createTempFile("sled", ".bin");
        byte[] image = new byte[3000];
        image[2999] = 7;
        Files.write(file.toPath(), image);
        List<String> progress = new CopyOnWriteArrayList<>();
        CountDownLatch finished = new CountDownLatch(1);
        reader.registerListener(file.getPath(), new ScanCallback() {
            @Override
            public void onProgressChanged(int percent) {
                progress.add(String.valueOf(percent));
            }

            @Override
            public void onUpdateFailed(ErrorCode errorCode) {
                progress.add(errorCode.name());
                finished.countDown();
            }

            @Override
            public void onUpdateSucceed() {
                progress.add("succeeded");
                finished.countDown();
            }
        });
        assertTrue(finished.await(5, TimeUnit.SECONDS));
        assertEquals(List.of("0", "34", "68", "succeeded"), progress);
        assertArrayEquals(image, sled.image);
    }
}
