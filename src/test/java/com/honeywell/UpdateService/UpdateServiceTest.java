package com.honeywell.UpdateService;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pelbero.firmware.FirmwarePackage.section;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Looper;

import com.honeywell.aidc.AidcManager;
import com.honeywell.aidc.UsbSled;
import com.honeywell.rfidservice.BTFirmwareErrorCode;
import com.honeywell.rfidservice.DeviceConfig;
import com.honeywell.rfidservice.DeviceType;
import com.honeywell.rfidservice.RfidFirmwareUpdateListener;
import com.honeywell.rfidservice.rfid.AbstractRfidReader2;
import com.honeywell.rfidservice.rfid.BleRfidReader;
import com.honeywell.rfidservice.rfid.RfidReader;
import com.honeywell.rfidservice.rfid.RfidReaderApi;
import com.honeywell.rfidservice.rfid.SilionReader;
import com.uhf.api.cls.a;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import app.rfid.ReaderModel;
import pelbero.firmware.FirmwarePackage;
import pelbero.reader2.AntennaSlot;
import pelbero.reader2.ParamKey;
import pelbero.reader2.ReaderConfig;
import pelbero.reader2.RfidReader2;
import rfid.comm.InitMode;
import rfid.comm.ParamStoreException;
import rfid.serial.SlrModule;
import scan.device.ScanCallback;
import scan.rfid.ScanReader;
import sled.BleSled;
import sled.E710Module;
import sled.SledGattHost;

/** Firmware updates as RfidService starts them on the bound UpdateService, over the devices' stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ServiceController<UpdateService> service = Robolectric.buildService(UpdateService.class).create();
    private final UpdateService.UpdateBinder binder = (UpdateService.UpdateBinder) service.get().onBind(new Intent());
    /** What the update listener and the end callback are told, in order. */
    private final List<String> told = new CopyOnWriteArrayList<>();
    private final RfidFirmwareUpdateListener listener = new RfidFirmwareUpdateListener() {
        public void onProgressChanged(int progress) {
            told.add("" + progress);
        }

        public void onUpdateFinished() {
            told.add("finished");
        }

        public void onUpdateFailed(String message, Errors error) {
            told.add(error + ": " + message);
        }
    };
    private final SledGattHost host = new SledGattHost();
    private final BleSled sled = new BleSled(host);
    private final E710Module module = new E710Module(sled::fromModule);
    private final FirmwareCallback callback = (code, result, message) -> told.add("end " + code + " " + result);

    @After
    public void tearDown() {
        service.destroy();
        DeviceConfig.setDeviceType(null);
        AidcManager.attach("dcs.scanner.rfid", null);
    }

    private Uri file(byte[] bytes) throws Exception {
        return FirmwarePackage.write(new File(context.getFilesDir(), "package.bin"), bytes);
    }

    /** The service's reader, with the module's reader installed as RfidService installs it. */
    private static RfidReader readerOf(RfidReaderApi module) throws Exception {
        RfidReader reader = new RfidReader();
        Method install = RfidReader.class.getDeclaredMethod("replaceDelegate", RfidReaderApi.class);
        install.setAccessible(true);
        install.invoke(reader, module);
        return reader;
    }

    private RfidReader serialModule() throws Exception {
        a module = new a();
        module.g(DeviceConfig.getPortPath(), 1);
        return readerOf(new SilionReader(module, context));
    }

    /** The E710 reader on the sled's Bluetooth link, the link in update mode as RfidService leaves it. */
    private RfidReader e710() throws Exception {
        sled.module = module;
        rfid.ble.BleRfidReader link = new rfid.ble.BleRfidReader(context);
        link.connect("00:11:22:33:44:66", 4);
        host.attach(sled, "00:11:22:33:44:66");
        shadowOf(Looper.getMainLooper()).idle();
        link.findServices(200);
        link.configureUuids("e093f3b5-00a3-a9e5-9eca-40016e0edc24", "e093f3b5-00a3-a9e5-9eca-40026e0edc24",
                "e093f3b5-00a3-a9e5-9eca-40036e0edc24");
        link.setParam(ParamKey.COMMUNICATION_MODE, InitMode.Init.getValue());
        link.setTimeouts(20, 100);
        AbstractRfidReader2 e710 = new BleRfidReader.ReaderBuilder().setContext(context).setReader(link).build();
        // RfidService installs the reader once it has found its model and opened it.
        assertEquals(ReaderModel.E710, e710.getDeviceInfo());
        assertTrue(e710.isConnected());
        RfidReader reader = readerOf(e710);
        link.setParam(ParamKey.COMMUNICATION_MODE, InitMode.Update.getValue());
        return reader;
    }

    private static byte[] e710Package(String basebandBase) throws Exception {
        return FirmwarePackage.bytes("E710", new FirmwarePackage.Section("FIRMWARE", "", new String[0],
                section("FIRMWARE_E710_BASEBAND", "baseband image", "base-version", basebandBase),
                section("FIRMWARE_E710_SOFTWARE_3_2", "software image", "base-version-software", "V1.2")));
    }

    private void awaitEnd() throws InterruptedException {
        for (int i = 0; i < 1000 && told.stream().noneMatch(t -> t.startsWith("end")); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void update(byte[] firmware, RfidReader reader, Object extraReader, FirmwareActionController controller)
            throws Exception {
        binder.startUpdateWithReader(context, file(firmware), reader, extraReader, callback, listener, controller);
        awaitEnd();
    }

    private byte[] flashed() throws Exception {
        return Files.readAllBytes(new File(context.getExternalFilesDir(""), "temp_ota.bin").toPath());
    }

    @Test
    public void theE710TakesItsBasebandAndSoftwarePartsAndTooOldAModuleNone() throws Exception {
        RfidReader reader = e710();
        update(e710Package("V6.0"), reader, null, null);
        assertEquals(List.of("VERSION_NOT_SATISFIED: Expected current baseband version is V6.0 or later", "end 1 IO_ERR"),
                told);
        assertEquals(0, module.images[1].size());

        told.clear();
        update(e710Package("V5.0"), reader, null, null);
        assertEquals(List.of("50", "100", "finished", "end 0 SUCCESS"), told);
        assertArrayEquals("baseband image".getBytes(StandardCharsets.UTF_8), module.images[1].toByteArray());
        assertArrayEquals("software image".getBytes(StandardCharsets.UTF_8), module.images[0].toByteArray());
        reader.release();
    }

    @Test
    public void theSerialModuleTakesItsSectionAndItsErrorIsTold() throws Exception {
        DeviceConfig.setDeviceType(DeviceType.DEVICE_TYPE_SERIAL);
        update(FirmwarePackage.bytes("Silion", section("FIRMWARE_IH45_BLE", "bluetooth"),
                section("FIRMWARE_SILION_SERIAL", "serial image")), serialModule(), null, null);
        assertEquals(List.of("50", "finished", "end 0 SUCCESS"), told);
        assertArrayEquals("serial image".getBytes(StandardCharsets.UTF_8), a.firmware);

        told.clear();
        update(FirmwarePackage.bytes("Silion", section("FIRMWARE_SILION_SERIAL", "")), serialModule(), null, null);
        assertEquals(List.of("50", "UPGRADE_FAILURE: Error of format of update file", "end 0 SUCCESS"), told);
    }

    @Test
    public void aSerialModuleOnTheSledTakesItsSectionThroughItsHandle() throws Exception {
        SlrModule slr = new SlrModule();
        slr.setParam(ParamKey.COMMUNICATION_MODE, 2);
        slr.setParam(ParamKey.COMMUNICATION_MODULE, ReaderConfig.ModuleModel.MODOULE_SLR5300);
        RfidReader2 handle = RfidReader2.open(AntennaSlot.of(1), slr);
        String image = "0123456789abcdef";
        update(FirmwarePackage.bytes("Silion", section("FIRMWARE_SILION_IH25_FOTA", image)), serialModule(), handle, null);
        assertEquals(List.of("100", "finished", "end 0 SUCCESS"), told);
        assertArrayEquals(image.getBytes(StandardCharsets.UTF_8), slr.firmware.toByteArray());
    }

    @Test
    public void theUsbSledTakesItsSectionWithProgress() throws Exception {
        DeviceConfig.setDeviceType(DeviceType.DEVICE_TYPE_USB);
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 3118, 4330, 0, 0, 0, "Maker", "Sled", "1.0",
                new UsbConfiguration[0], null, false, false, false, false, false).build(new IUsbSerialReader.Default());
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        UsbSled sled = new UsbSled();
        AidcManager.attach("dcs.scanner.rfid", sled);
        byte[] image = new byte[3000];
        image[2999] = 7;
        binder.startUpdate(file(FirmwarePackage.bytes("E710", new FirmwarePackage.Section("FIRMWARE_IH45_USB",
                new String(image, StandardCharsets.ISO_8859_1), new String[0]))), usbSled(new ScanReader(context)), callback);
        awaitEnd();
        assertEquals(List.of("0", "34", "68", "succeeded", "end 0 SUCCESS"), told);
        assertArrayEquals(image, sled.image);
    }

    /** The sled's side of its update, as RfidService plays it through UpdateOperations. */
    private FirmwareOperation usbSled(ScanReader sled) {
        return new FirmwareOperation() {
            public boolean open() {
                try {
                    return sled.open();
                } catch (ParamStoreException e) {
                    return false;
                }
            }

            public boolean close() {
                sled.close();
                return true;
            }

            public boolean isOpen() {
                return false;
            }

            public FirmwareCallback.UpdateResult prepare() {
                return sled.sendInit() ? FirmwareCallback.UpdateResult.SUCCESS : FirmwareCallback.UpdateResult.IO_ERR;
            }

            public FirmwareCallback.UpdateResult process(Uri uri) {
                CountDownLatch done = new CountDownLatch(1);
                sled.registerListener(uri.getPath(), new ScanCallback() {
                    public void onProgressChanged(int progress) {
                        told.add("" + progress);
                    }

                    public void onUpdateFailed(ErrorCode errorCode) {
                        told.add(errorCode.name());
                        done.countDown();
                    }

                    public void onUpdateSucceed() {
                        told.add("succeeded");
                        done.countDown();
                    }
                });
                try {
                    done.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    return FirmwareCallback.UpdateResult.IO_ERR;
                }
                return told.contains("succeeded") ? FirmwareCallback.UpdateResult.SUCCESS
                        : FirmwareCallback.UpdateResult.IO_ERR;
            }

            public FirmwareCallback.UpdateResult windUp() {
                return FirmwareCallback.UpdateResult.SUCCESS;
            }
        };
    }

    @Test
    public void theBluetoothSectionIsExtractedToAFile() throws Exception {
        String path = new File(context.getExternalFilesDir(""), "temp_ota.bin").getPath();
        Uri both = file(FirmwarePackage.bytes("E710", section("FIRMWARE_IH45_BLE", "older"),
                section("FIRMWARE_IH45_BLE_3_2", "bluetooth 3.2")));
        assertEquals(BTFirmwareErrorCode.VALID_FILE, UpdateService.validateFirmware(context, both, path));
        assertArrayEquals("bluetooth 3.2".getBytes(StandardCharsets.UTF_8), flashed());

        Uri rfidOnly = file(FirmwarePackage.bytes("Silion", section("FIRMWARE_SILION_SERIAL", "serial")));
        assertEquals(BTFirmwareErrorCode.INVALID_FILE, UpdateService.validateFirmware(context, rfidOnly, path));
    }

    @Test
    public void anUpdateNeedsAWholePackageWithItsComponentAndNoneSkipped() throws Exception {
        DeviceConfig.setDeviceType(DeviceType.DEVICE_TYPE_SERIAL);
        byte[] damaged = FirmwarePackage.bytes("Silion", section("FIRMWARE_SILION_SERIAL", "serial"));
        damaged[damaged.length - 1] ^= 1;
        update(damaged, serialModule(), null, null);
        assertEquals(List.of("INVALID_FIRMWARE_FILE: Invalid Firmware", "end 1 INVALID_FILE"), told);

        told.clear();
        update(FirmwarePackage.bytes("Silion", section("FIRMWARE_IH45_BLE", "bluetooth")), serialModule(), null, null);
        assertEquals(List.of("NOT_RFID_FIRMWARE: NOT RFID Firmware", "end 1 INVALID_FILE"), told);

        told.clear();
        update(FirmwarePackage.bytes("Silion", section("FIRMWARE_SILION_SERIAL", "serial")), serialModule(), null,
                component -> FirmwareActionController.ActionResult.ACTION_SKIP);
        assertEquals(List.of("UPGRADE_FAILURE: Upgrade failure", "end 1 IO_ERR"), told);

        told.clear();
        update(e710Package("V5.0"), serialModule(), null, null);
        // The failure is told on the main thread, the end on the service's own.
        assertEquals(Set.of("FIRMWARE_READER_NOT_MATCH: Firmware not matches the reader", "end 1 IO_ERR"), Set.copyOf(told));

        told.clear();
        DeviceConfig.setDeviceType(DeviceType.DEVICE_TYPE_USB);
        binder.startUpdate(file(FirmwarePackage.bytes("Silion", section("FIRMWARE_SILION_SERIAL", "serial"))),
                usbSled(new ScanReader(context)), callback);
        assertEquals(List.of("end 1 INVALID_FILE"), told);
    }
}
