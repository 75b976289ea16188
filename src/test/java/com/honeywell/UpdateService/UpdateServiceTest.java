package com.honeywell.UpdateService;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static pelbero.firmware.FirmwarePackage.section;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.honeywell.rfidservice.DeviceConfig;
import com.honeywell.rfidservice.DeviceType;
import com.honeywell.rfidservice.RfidFirmwareUpdateListener;
import com.honeywell.rfidservice.rfid.RfidReader;
import com.honeywell.rfidservice.rfid.RfidReaderApi;
import com.honeywell.rfidservice.rfid.SilionReader;
import com.uhf.api.cls.a;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import pelbero.firmware.FirmwarePackage;

/**
 * The serial handheld's firmware update on the bound UpdateService. RfidManager can't reach it here:
 * on the handheld RfidService opens its built-in module at the UART device file, which nothing can
 * stand behind under Robolectric, so the test hands the service the module's reader as RfidService
 * would. The other update paths are tested from RfidManager (RfidManagerTest).
 */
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
    private final FirmwareCallback callback = (code, result, message) -> told.add("end " + code + " " + result);

    @After
    public void tearDown() {
        service.destroy();
        DeviceConfig.setDeviceType(null);
    }

    /** The service's reader, with the serial module's reader installed as RfidService installs it. */
    private RfidReader serialModule() throws Exception {
        a module = new a();
        module.g(DeviceConfig.getPortPath(), 1);
        RfidReader reader = new RfidReader();
        Method install = RfidReader.class.getDeclaredMethod("replaceDelegate", RfidReaderApi.class);
        install.setAccessible(true);
        install.invoke(reader, new SilionReader(module, context));
        return reader;
    }

    private void update(byte[] firmware) throws Exception {
        told.clear();
        binder.startUpdateWithReader(context, FirmwarePackage.write(new File(context.getFilesDir(), "package.bin"), firmware),
                serialModule(), null, callback, listener, null);
        for (int i = 0; i < 1000 && told.stream().noneMatch(t -> t.startsWith("end")); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void theSerialModuleTakesItsSectionAndItsErrorIsTold() throws Exception {
        DeviceConfig.setDeviceType(DeviceType.DEVICE_TYPE_SERIAL);
        update(FirmwarePackage.bytes("Silion", section("FIRMWARE_IH45_BLE", "bluetooth"),
                section("FIRMWARE_SILION_SERIAL", "serial image")));
        assertEquals(List.of("50", "finished", "end 0 SUCCESS"), told);
        assertArrayEquals("serial image".getBytes(StandardCharsets.UTF_8), a.firmware);

        update(FirmwarePackage.bytes("Silion", section("FIRMWARE_SILION_SERIAL", "")));
        assertEquals(List.of("50", "UPGRADE_FAILURE: Error of format of update file", "end 1 IO_ERR"), told);
    }
}
