package pelbero.firmware;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static pelbero.firmware.FirmwarePackage.section;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.firmware.FirmwareImage;
import app.firmware.FirmwareSection;
import app.firmware.FirmwareType;
import lib.verify.FirmwareChecker;

@RunWith(RobolectricTestRunner.class)
public class FirmwareExtractorTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private Uri file(byte[] bytes) throws Exception {
        return FirmwarePackage.write(new File(context.getFilesDir(), "package.bin"), bytes);
    }

    private static byte[] e710Package() throws Exception {
        return FirmwarePackage.bytes("E710",
                new FirmwarePackage.Section("FIRMWARE", "", new String[0],
                        section("FIRMWARE_E710_BASEBAND", "baseband", "base-version", "1.2"),
                        section("FIRMWARE_E710_SOFTWARE", "software", "base-version-software", "2.0")),
                section("FIRMWARE_IH45_BLE", "bluetooth"));
    }

    private boolean check(byte[] bytes) throws Exception {
        try (InputStream in = context.getContentResolver().openInputStream(file(bytes))) {
            return FirmwareChecker.check(in);
        }
    }

    @Test
    public void inspectsAPackagesComponentsSectionsAndAttributes() throws Exception {
        Uri uri = file(e710Package());
        FirmwareExtractor extractor = FirmwareExtractor.getInstance(context);
        int handle = extractor.open(uri);
        assertEquals(0, extractor.parseFirmware(handle));
        assertEquals(FirmwareExtractor.ExtractStatus.SUCCESS, extractor.getStatus(handle));
        assertArrayEquals(new FirmwareExtractor.FirmwareComponent[] {FirmwareExtractor.FirmwareComponent.HON_RFID,
                FirmwareExtractor.FirmwareComponent.HON_RFID, FirmwareExtractor.FirmwareComponent.IH45_BLUETOOTH},
                extractor.getComponents(handle));
        FirmwareImage image = extractor.getFirmware(handle);
        extractor.close(handle);
        extractor.release();

        assertEquals(FirmwareImage.Family.E710, image.getFamily());
        FirmwareSection software = FirmwareTree.findNode(image, FirmwareType.FIRMWARE_E710_SOFTWARE);
        byte[] bytes = e710Package();
        assertEquals("software", new String(bytes, software.getStart(), software.getSize(), StandardCharsets.UTF_8));
        assertEquals("2.0", software.getAttributesWithPrefix("base-version-").get("base-version-software"));
        assertEquals("1.2", FirmwareTree.findNode(image, FirmwareType.FIRMWARE_E710_BASEBAND)
                .getAttribute("base-version", null));
        assertNull(FirmwareTree.findNode(image, FirmwareType.FIRMWARE_IH45_USB));
    }

    @Test
    public void aDamagedOrEmptyPackageIsNotAccepted() throws Exception {
        byte[] damaged = e710Package();
        damaged[damaged.length - 1] ^= 1;
        FirmwareExtractor extractor = FirmwareExtractor.getInstance(context);
        int handle = extractor.open(file(damaged));
        assertEquals(-1, extractor.parseFirmware(handle));
        assertEquals(FirmwareExtractor.ExtractStatus.INVALID_FIRMWARE, extractor.getStatus(handle));
        assertNull(extractor.getFirmware(handle));
        extractor.close(handle);

        handle = extractor.open(file(FirmwarePackage.bytes("Silion")));
        assertEquals(0, extractor.parseFirmware(handle));
        assertEquals(FirmwareExtractor.ExtractStatus.EMPTY_FIRMWARE, extractor.getStatus(handle));
        extractor.close(handle);
        extractor.release();
    }

    @Test
    public void versionsCompareByTheirNumbersAndLetters() {
        assertTrue(FirmwareExtractor.compareVersions("1.9", "1.10", false, false) < 0);
        assertTrue(FirmwareExtractor.compareVersions("1.2.0", "1.2", false, false) > 0);
        assertEquals(0, FirmwareExtractor.compareVersions("V1.0A", "v1.0a", false, false));
        assertTrue(FirmwareExtractor.compareVersions("V1.0", "v1.0", false, true) < 0);
        // A missing version sorts first when asked to, whatever the case setting.
        assertEquals(-1, FirmwareExtractor.compareVersions(null, "1.0", true, false));
    }

    @Test
    public void onlyAWholePackageWithBluetoothFirmwarePassesTheBluetoothCheck() throws Exception {
        assertTrue(check(e710Package()));
        assertFalse(check(FirmwarePackage.bytes("Silion", section("FIRMWARE_SILION_SERIAL", "serial"))));
        byte[] damaged = e710Package();
        damaged[20] ^= 1;
        assertFalse(check(damaged));
    }
}
