package com.honeywell.rfidservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pelbero.firmware.FirmwarePackage.section;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Looper;

import com.honeywell.UpdateService.UpdateService;
import com.honeywell.aidc.AidcManager;
import com.honeywell.aidc.UsbSled;
import com.honeywell.rfidservice.rfid.AbstractRfidReader2;
import com.honeywell.rfidservice.rfid.Region;
import com.honeywell.rfidservice.rfid.RfidReader;
import com.honeywell.rfidservice.rfid.TagReadData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import app.broadcast.LocalBroadcastManager;
import app.rfid.ReaderModel;
import common.usb.DeviceException;
import pelbero.firmware.FirmwarePackage;
import rfid.protocol.ScanTiming;
import rfid.serial.SerialModule;
import rfid.serial.SlrModule;
import scan.device.DeviceInfo;
import scan.device.ScanCallback;
import sled.BleSled;
import sled.E710Module;
import sled.SledGattHost;

/** The RFID SDK as an app calls it: RfidManager bound to RfidService, over the Bluetooth LE sled stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RfidManagerTest {
    private static final String MAC = "00:11:22:33:44:77";
    private static final String EPC = "E2000017221101441890ABCD";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final SledGattHost host = new SledGattHost();
    private final List<String> beeps = new CopyOnWriteArrayList<>();
    /** The sled, noting each beeper command it takes. */
    private final BleSled sled = new BleSled(host) {
        @Override
        public void write(UUID characteristic, byte[] value) {
            super.write(characteristic, value);
            byte[] command = ScanTiming.payload(value);
            if (command != null && command.length == 4 && command[0] == ScanTiming.OP_THREE_BYTES) {
                beeps.add(Arrays.toString(Arrays.copyOfRange(command, 1, 4)));
            }
        }
    };
    private final E710Module module = new E710Module(sled::fromModule);
    private final List<String> events = new CopyOnWriteArrayList<>();
    private RfidReader created;
    private RfidManager manager;

    private final EventListener listener = new EventListener() {
        @Override
        public void onDeviceConnected(String device) {
            events.add("connected " + device);
        }

        @Override
        public void onDeviceDisconnected(String device) {
            events.add("disconnected " + device);
        }

        @Override
        public void onUsbDeviceAttached(DeviceInfo device) {
            events.add("attached " + device.describe());
        }

        @Override
        public void onUsbDeviceDetached(DeviceInfo device) {
            events.add("detached " + device);
        }

        @Override
        public void onReaderCreated(boolean success, RfidReader reader) {
            events.add("created " + success);
            created = reader;
        }

        @Override
        public void onRfidTriggered(boolean trigger) {
            events.add("trigger " + trigger);
        }

        @Override
        public void onTriggerModeSwitched(TriggerMode mode) {
            events.add("mode " + mode);
        }

        @Override
        public void onReceivedFindingTag(int rssi) {
            events.add("finding " + rssi);
        }

        @Override
        public void onReadRemoteRssi(BluetoothDevice device, int rssi) {
            events.add("rssi " + device.getAddress() + " " + rssi);
        }
    };

    /** What a firmware update's listener is told, in order. */
    private final List<String> told = new CopyOnWriteArrayList<>();
    private final RfidFirmwareUpdateListener updateListener = new RfidFirmwareUpdateListener() {
        @Override
        public void onProgressChanged(int progress) {
            told.add("" + progress);
        }

        @Override
        public void onUpdateFinished() {
            told.add("finished");
        }

        @Override
        public void onUpdateFailed(String message, Errors error) {
            told.add(error + ": " + message);
        }
    };

    /** What a USB sled's update tells. */
    private final ScanCallback usbListener = new ScanCallback() {
        @Override
        public void onProgressChanged(int progress) {
            told.add("" + progress);
        }

        @Override
        public void onUpdateFailed(ErrorCode errorCode) {
            told.add(errorCode.name());
        }

        @Override
        public void onUpdateSucceed() {
            told.add("succeeded");
        }
    };

    /** The OS's side of binding: the service, created, answers the manager's bindService. */
    @Before
    public void startService() {
        // A new process: the services of earlier tests are off the in-process bus.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "instance", null);
        RfidService service = Robolectric.buildService(RfidService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, RfidService.class),
                new ComponentName(app, RfidService.class), service.onBind(null));
        ReflectionHelpers.setStaticField(RfidManager.class, "instance", null);
        sled.module = module;
        module.tags.add(new E710Module.Tag(EPC, "E28011052000", "00112233", "0000ABCD", "12345678", -4550));
    }

    private void bind() {
        RfidManager.create(app, m -> manager = m);
        idle();
        manager.addEventListener(listener);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
        }
    }

    private void connect() throws InterruptedException {
        bind();
        assertTrue(manager.connect(MAC));
        host.attach(sled, MAC);
        await(() -> events.contains("connected " + MAC));
    }

    private void createReader() throws InterruptedException {
        connect();
        manager.createReader();
        await(() -> events.contains("created true"));
    }

    /** The trigger switch's state; false too while the sled does not answer (DeviceException). */
    private boolean triggerSwitchAnswers() {
        try {
            return manager.getTriggerSwitchStatus();
        } catch (DeviceException e) {
            return false;
        }
    }

    /** Waits for the sled to take this beeper command: on or off, count, duration. */
    private void awaitBeep(int... command) throws InterruptedException {
        await(() -> beeps.contains(Arrays.toString(command)));
    }

    @After
    public void unplugUsbSled() {
        AidcManager.attach("dcs.scanner.rfid", null);
        DeviceConfig.setDeviceType(null);
    }

    @Test
    public void getInstanceAndCreateBindTheService() {
        RfidManager first = RfidManager.getInstance(app);
        assertFalse("the binder arrives later", first.isReady());
        assertEquals("01.01.03.02.08", first.getSDKVersionName());
        idle();
        assertTrue(first.isReady());
        assertSame(first, RfidManager.getInstance(app));

        RfidManager[] made = new RfidManager[1];
        RfidManager.create(app, m -> made[0] = m);
        idle();
        assertTrue(made[0].isReady());
        assertSame(made[0], RfidManager.getInstance(app));
    }

    @Test
    public void connectsDisconnectsAndReconnectsByItself() throws Exception {
        sled.rssi = -58;
        createReader();
        assertTrue(manager.isConnected());
        assertEquals(ConnectionState.STATE_CONNECTED, manager.getConnectionState());

        manager.setAutoReconnect(true);
        host.answer(sled, MAC);
        events.clear();
        List<BluetoothGatt> links = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)).getBluetoothGatts();
        shadowOf(links.get(links.size() - 1)).notifyDisconnection(MAC);
        await(() -> events.contains("disconnected " + MAC));
        assertFalse(manager.isConnected());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        await(() -> events.contains("created true"));
        assertEquals(List.of("disconnected " + MAC, "connected " + MAC, "rssi " + MAC + " -58", "created true"), events);

        assertTrue(manager.disconnect());
        idle();
        assertFalse(manager.isConnected());
        assertFalse(manager.readerAvailable());
    }

    @Test
    public void createsAndReleasesTheReaderAndCountsItsUsers() throws Exception {
        createReader();
        assertSame(manager.getReader(), created);
        assertTrue(manager.readerAvailable());
        assertTrue(manager.increaseReaderRef());
        assertTrue(manager.increaseReaderRef());
        assertTrue(manager.decreaseReaderRef());
        assertTrue("the last user's decrease asks whether the sled is connected and ready", manager.decreaseReaderRef());
        assertTrue(manager.readerAvailable());

        manager.releaseReader();
        assertFalse(manager.readerAvailable());
    }

    @Test
    public void passesTheSledsEventsToTheListener() throws Exception {
        bind();
        UsbDevice usb = usbSled();
        UsbManager usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        shadowOf(usbManager).addOrUpdateUsbDevice(usb, true);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, usb));
        idle();
        assertTrue("the USB sled takes over", manager.isUsbDevice());
        shadowOf(usbManager).removeUsbDevice(usb);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, usb));
        idle();
        assertFalse(manager.isUsbDevice());

        sled.rssi = -61;
        connect();
        await(() -> events.contains("rssi " + MAC + " -61"));
        sled.pressTrigger(true);
        sled.pressTrigger(false);
        sled.switchMode(0);
        await(() -> events.contains("mode BARCODE"));
        assertEquals(List.of("attached Maker-Sled /dev/ttyACM0:115200", "detached null", "disconnected null", "connected " + MAC,
                "rssi " + MAC + " -61", "trigger true", "trigger false", "mode BARCODE"), events);
    }

    @Test
    public void readsTheSledsAndTheModulesInformation() throws Exception {
        sled.serial = "SN0042";
        sled.hwVersion = "H2";
        sled.appVersion = "A3";
        sled.swVersion = "S4";
        sled.battery = 85;
        sled.moduleInfo = "312";
        sled.moduleId = "36.5";
        createReader();
        assertEquals("SN0042", manager.getSN().trim());
        assertEquals("H2", manager.getBluetoothModuleHwVersion());
        assertEquals("A3", manager.getBluetoothModuleAppVersion());
        assertEquals("S4", manager.getBluetoothModuleSwVersion());
        assertEquals("85", manager.getBatteryLevel());
        assertEquals(312, manager.getBatteryChargeCycle());
        assertEquals(36.5f, manager.getBatteryTemperature(), 0);
        assertEquals(created.getSoftwareVersion(), manager.getRFIDModuleSWVersion());
        assertEquals(created.getSoftwareVersion(), manager.getRFIDAppVersion());
        assertEquals(created.getHardwareVersion(), manager.getRFIDModuleHWVersion());
        assertFalse(manager.isUsbDevice() || manager.isSerialDevice() || manager.isConnectedByUsb() || manager.isConnectedBySerial());
        assertNull(manager.getAttachedUsbDevice());
    }

    @Test
    public void controlsTheSledsVolumeBeeperTriggerAndLed() throws Exception {
        connect();
        await(this::triggerSwitchAnswers);
        manager.setTriggerSwitchStatus(true);
        manager.setTriggerMode(TriggerMode.BARCODE);
        assertTrue(manager.setLEDBlink(true));
        manager.setReaderVolume(ReaderVolume.MEDIUM);
        assertEquals(ReaderVolume.MEDIUM, manager.getReaderVolume());
        awaitBeep(1, 3, 3);
        awaitBeep(0, 1, 1);
        assertArrayEquals(new byte[] {1}, sled.settings.get(ScanTiming.OP_BEEP));
        assertArrayEquals(new byte[] {(byte) 0xf1}, sled.settings.get(ScanTiming.OP_TRIGGER_MODE));
        assertArrayEquals(new byte[] {1}, sled.settings.get(ScanTiming.OP_BYTE));
    }

    @Test
    public void beepsForTagsAndLocatesATag() throws Exception {
        createReader();
        assertTrue(created.read());
        awaitBeep(1, 7, 7);
        assertTrue(created.stopRead());

        manager.setLocateTagEPC(EPC);
        assertEquals(EPC, manager.getLocateEPC());
        assertTrue(created.read());
        await(() -> events.contains("finding -45"));
        awaitBeep(1, 5, 5);
        assertTrue(created.stopRead());
    }

    @Test
    public void givesTheRegulationsOfARegionWithAndWithoutAReader() throws Exception {
        connect();
        Regulatory[] brazil = manager.getRegulatoryArrayForRegion(Region.Brazil);
        assertEquals(2, brazil.length);
        assertEquals(902000, brazil[0].getMinFrequency());
        assertEquals(928000, brazil[1].getMaxFrequency());
        assertFalse(brazil[0].supportFrequencyList());
        assertEquals(6, manager.getRegulatoryArrayForRegion(RegulatoryRegion.AMERICAS).length);
        assertNull("no reader yet", manager.getRegulatoryArrayForRegionWithReader(Region.Europe));

        manager.createReader();
        await(() -> events.contains("created true"));
        Regulatory europe = manager.getRegulatoryForRegion(Region.Europe, 0);
        assertEquals(List.of(865750, 866250, 866750, 867250), europe.getFrequencyList());
        assertEquals("33(Include 33)", europe.getMaxPower().toString());
        assertEquals(europe.getFrequencyList(), manager.getRegulatoryArrayForRegionWithReader(Region.Europe)[0].getFrequencyList());
        assertEquals(1, manager.getRegulatoryForRegionV2(RegulatoryRegion.EUROPE, 1).length);
        assertEquals(866000, manager.getRegulatoryForRegion(RegulatoryRegion.EUROPE, 1).getMinFrequency());
        assertNull(manager.getRegulatoryForRegionV2(Region.Europe, 1));
    }

    @Test
    public void restoresTheSledsRegionAndFrequenciesWhenTheReaderAppears() throws Exception {
        int[] table = AbstractRfidReader2.getModelFreqTable(ReaderModel.E710);
        byte[] reply = new byte[34];
        reply[0] = 0x55;
        reply[1] = (byte) 0xaa;
        reply[2] = (byte) Region.Europe.ordinal();
        for (int freq : new int[] {866250, 867250}) {
            int index = Arrays.binarySearch(table, freq);
            reply[3 + index / 8] |= (byte) (1 << (index % 8));
        }
        sled.rawData = reply;
        createReader();
        assertEquals(Region.Europe, created.getRegion());
        assertArrayEquals(new int[] {866250, 867250}, created.getFreqHopTable());
    }

    @Test
    public void aRegionTheSledDoesNotKnowIsNotKept() throws Exception {
        byte[] reply = new byte[34];
        reply[0] = 0x55;
        reply[1] = (byte) 0xaa;
        reply[2] = (byte) Region.values().length;
        sled.rawData = reply;
        createReader();
        assertEquals(-1, DeviceConfig.deviceNumber);
        assertNotNull("the reader's own region is used", created.getFreqHopTable());
    }

    @Test
    public void checksAnOtaFile() throws Exception {
        bind();
        File ota = folder.newFile("ota.bin");
        byte[] image = FirmwarePackage.bytes("E710", FirmwarePackage.section("FIRMWARE_E710_SOFTWARE", "image"));
        assertTrue(manager.otaFileChecksum(app, FirmwarePackage.write(ota, image)));
        assertTrue(manager.otaFileChecksum(ota.getPath()));
        image[image.length - 1]++;
        Files.write(ota.toPath(), image);
        assertFalse(manager.otaFileChecksum(ota.getPath()));
        assertFalse(manager.otaFileChecksum(new File(folder.getRoot(), "none.bin").getPath()));
    }

    /**
     * Puts a serial SLR module in the sled: the frames the sled hands on are put together and
     * written to it, and what it sends is notified, read every 20 ms as from a serial port.
     */
    private void serialModuleInTheSled(SlrModule slr) {
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        sled.module = chunk -> {
            synchronized (written) {
                written.write(chunk, 0, chunk.length);
                byte[] bytes = written.toByteArray();
                int start = 0;
                while (start < bytes.length && bytes[start] != (byte) 0xff) {
                    start++;
                }
                while (bytes.length - start > 1 && bytes.length - start >= (bytes[start + 1] & 0xff) + 5) {
                    int size = (bytes[start + 1] & 0xff) + 5;
                    slr.write(bytes, start, size);
                    start += size;
                }
                written.reset();
                written.write(bytes, start, bytes.length - start);
            }
            return null;
        };
        Thread port = new Thread(() -> {
            byte[] buffer = new byte[256];
            while (true) {
                int count = slr.read(buffer, 0, buffer.length);
                if (count > 0) {
                    sled.fromModule(Arrays.copyOf(buffer, count));
                }
                try {
                    Thread.sleep(20); // SystemClock.sleep does not really wait under Robolectric
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        port.setDaemon(true);
        port.start();
    }

    @Test
    public void createsTheReaderOfASledsSerialModule() throws Exception {
        SlrModule slr = new SlrModule();
        slr.tags.add(new SerialModule.Tag(EPC));
        serialModuleInTheSled(slr);
        createReader();
        created.setRegion(Region.Korea);
        assertEquals(Region.Korea, created.getRegion());
        assertEquals(EPC, created.syncRead(300)[0].getEpcHexStr());
    }

    @Test
    public void aReaderThatCannotBeCreatedIsReportedOnce() throws Exception {
        sled.module = null;
        connect();
        manager.createReader();
        await(() -> events.contains("created false"));
        Thread.sleep(200);
        idle();
        assertEquals(List.of("created false"), events.stream().filter(e -> e.startsWith("created")).toList());
        assertFalse(manager.readerAvailable());
        assertEquals(0f, manager.getRFIDModuleTemperature(), 0);
    }

    @Test
    public void aHandheldWithTheBuiltInModuleTakesTheSerialPath() throws Exception {
        ShadowBuild.setDevice("EDA51K-1R");
        startService();
        bind();
        assertTrue(manager.isSerialDevice());
        assertTrue(manager.connect(null));
        assertTrue(manager.isConnectedBySerial());
        manager.createReader();
        await(() -> events.contains("created false"));
        idle();
        assertEquals("nothing answers at the module's port here", List.of("created false"), events);
    }

    /** The OS's side of binding UpdateService, which RfidService binds for each update. */
    private void startUpdateService() {
        UpdateService update = Robolectric.buildService(UpdateService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, UpdateService.class),
                new ComponentName(app, UpdateService.class), update.onBind(null));
    }

    private Uri packageFile(byte[] firmware) throws Exception {
        return FirmwarePackage.write(new File(folder.getRoot(), "firmware.bin"), firmware);
    }

    /** Runs an update: it ends when RfidService unbinds UpdateService. */
    private void update(BooleanSupplier start) throws Exception {
        told.clear();
        int ended = shadowOf(app).getUnboundServiceConnections().size();
        assertTrue(start.getAsBoolean());
        await(() -> shadowOf(app).getUnboundServiceConnections().size() > ended);
        idle();
    }

    private void update(byte[] firmware) throws Exception {
        String path = packageFile(firmware).getPath();
        update(() -> manager.firmwareUpdate(path, updateListener));
    }

    private static byte[] e710Package(String basebandBase) throws Exception {
        return FirmwarePackage.bytes("E710", new FirmwarePackage.Section("FIRMWARE", "", new String[0],
                section("FIRMWARE_E710_BASEBAND", "baseband image", "base-version", basebandBase),
                section("FIRMWARE_E710_SOFTWARE_3_2", "software image", "base-version-software", "V1.2")));
    }

    @Test
    public void updatesTheE710ModulesBasebandAndSoftware() throws Exception {
        startUpdateService();
        createReader();
        update(e710Package("V5.0"));
        assertEquals(List.of("50", "100", "finished"), told);
        assertEquals("baseband image", module.images[1].toString());
        assertEquals("software image", module.images[0].toString());
    }

    @Test
    public void anUpdateNeedsAWholePackageWithTheModulesFirmwareForItsVersion() throws Exception {
        startUpdateService();
        createReader();
        byte[] damaged = e710Package("V5.0");
        damaged[damaged.length - 1] ^= 1;
        update(damaged);
        assertEquals(List.of("INVALID_FIRMWARE_FILE: Invalid Firmware"), told);
        update(FirmwarePackage.bytes("E710", section("FIRMWARE_IH45_BLE", "bluetooth")));
        assertEquals(List.of("NOT_RFID_FIRMWARE: NOT RFID Firmware"), told);
        update(e710Package("V6.0"));
        assertEquals(List.of("VERSION_NOT_SATISFIED: Expected current baseband version is V6.0 or later"), told);
        assertEquals(0, module.images[1].size());
    }

    @Test
    public void updatesTheSledsSerialModuleThroughItsHandleAndNotWithE710Firmware() throws Exception {
        SlrModule slr = new SlrModule();
        serialModuleInTheSled(slr);
        startUpdateService();
        createReader();
        String image = "0123456789abcdef";
        update(FirmwarePackage.bytes("Silion", section("FIRMWARE_SILION_IH25_FOTA", image)));
        assertEquals(List.of("100", "finished"), told);
        assertEquals(image, slr.firmware.toString());
        update(e710Package("V5.0"));
        assertEquals(List.of("FIRMWARE_READER_NOT_MATCH: Firmware not matches the reader"), told);
    }

    @Test
    public void checksAndExtractsTheBluetoothModulesFirmware() throws Exception {
        bind();
        Uri both = packageFile(FirmwarePackage.bytes("E710", section("FIRMWARE_IH45_BLE", "older"),
                section("FIRMWARE_IH45_BLE_3_2", "bluetooth 3.2")));
        assertEquals(BTFirmwareErrorCode.VALID_FILE, manager.checkUpdateBTFirmware(both));
        told.clear();
        assertEquals(BTFirmwareErrorCode.VALID_FILE, manager.extractBTFirmware(app, both, told::add));

        Uri rfidOnly = packageFile(FirmwarePackage.bytes("Silion", section("FIRMWARE_SILION_SERIAL", "serial")));
        assertEquals(BTFirmwareErrorCode.INVALID_FILE, manager.checkUpdateBTFirmware(rfidOnly));
        assertEquals(BTFirmwareErrorCode.INVALID_FILE, manager.extractBTFirmware(app, rfidOnly, told::add));
        assertEquals("only a section found is told", 1, told.size());
        assertEquals("bluetooth 3.2", new String(Files.readAllBytes(new File(told.get(0)).toPath())));
    }

    private UsbDevice usbSled() {
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 3118, 4330, 0, 0, 0, "Maker", "Sled", "1.0",
                new UsbConfiguration[0], null, false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    /** Plugs the USB sled in: the scanner service has it, and the OS tells of it. */
    private UsbSled plugUsbSled() {
        UsbSled usb = new UsbSled();
        AidcManager.attach("dcs.scanner.rfid", usb);
        UsbDevice device = usbSled();
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        idle();
        return usb;
    }

    @Test
    public void updatesTheUsbSledsFirmware() throws Exception {
        bind();
        startUpdateService();
        UsbSled usb = plugUsbSled();
        byte[] image = new byte[3000];
        image[2999] = 7;
        Uri uri = packageFile(FirmwarePackage.bytes("E710", new FirmwarePackage.Section("FIRMWARE_IH45_USB",
                new String(image, StandardCharsets.ISO_8859_1), new String[0])));
        update(() -> manager.firmwareUpdateForUsb(uri, usbListener));
        assertEquals(List.of("0", "34", "68", "succeeded", "succeeded"), told);
        assertArrayEquals(image, usb.image);
        String sled = "Maker-Sled /dev/ttyACM0:115200";
        assertEquals("opened and closed again", List.of("attached " + sled, "connected " + sled, "disconnected " + sled), events);
    }

    @Test
    public void onTheUsbSledAnUpdateNeedsItsComponentAndNoneSkipped() throws Exception {
        bind();
        startUpdateService();
        SlrModule slr = new SlrModule();
        // The sled hands the module each frame, after the wake-up bytes that some come with, and gives back its answer.
        plugUsbSled().module = bytes -> {
            int at = 0;
            while (at + 1 < bytes.length && (bytes[at] != (byte) 0xff || at + (bytes[at + 1] & 0xff) + 5 != bytes.length)) {
                at++;
            }
            slr.write(bytes, at, bytes.length - at);
            byte[] answer = new byte[1024];
            return Arrays.copyOf(answer, slr.read(answer, 0, answer.length));
        };
        byte[] serialModules = FirmwarePackage.bytes("Silion", section("FIRMWARE_SILION_IH25_FOTA", "image"));
        Uri uri = packageFile(serialModules);
        update(() -> manager.firmwareUpdateForUsb(uri, usbListener));
        assertEquals(List.of("INVALID_FILE"), told);

        assertTrue(manager.connect(null));
        await(() -> manager.isConnected());
        manager.createReader();
        await(() -> events.contains("created true"));
        update(serialModules);
        assertEquals("the service skips the serial module's component on the USB sled",
                List.of("UPGRADE_FAILURE: Upgrade failure"), told);
        assertEquals(0, slr.firmware.size());
    }

    @Test
    public void callsBeforeTheServiceIsBoundGiveDefaults() {
        RfidManager unbound = RfidManager.getInstance(app);
        assertFalse(unbound.connect(MAC));
        assertFalse(unbound.disconnect());
        assertEquals(ConnectionState.STATE_DISCONNECTED, unbound.getConnectionState());
        assertNull(unbound.getReader());
        assertEquals(ReaderVolume.MUTE, unbound.getReaderVolume());
    }
}
