package com.mellerix.bhtsdk.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BarcodeScannerSettingsTest {
    @Test
    public void theFlatMapCarriesEverySettingBothWays() {
        BarcodeScannerSettings defaults = BarcodeScannerSettings.convertFromMap(new HashMap<>());
        assertTrue("a missing key takes its default", defaults.notification.sound.enabled);
        assertEquals(4, defaults.decode.decodeLevel);
        Map<String, Object> written = new HashMap<>();
        defaults.convertToMap(written);
        assertEquals(150, written.size());

        Map<String, Object> changed = new HashMap<>(written);
        changed.put("scan.triggerMode", 3);
        changed.put("decode.symbologies.qrCode.splitMode", 2);
        changed.put("decode.symbologies.ean13upcA.addOn.addOn5digit", false);
        changed.put("editing.sqrc.correctKeyDecode", 1);
        changed.put("decode.multiLineMode.2nd.symbologyType", 6);
        changed.put("decode.multiLineMode.2nd.lengthMin", 0);
        BarcodeScannerSettings settings = BarcodeScannerSettings.convertFromMap(changed);
        assertEquals(ScanSettings.TriggerMode.CONTINUOUS, settings.scan.triggerMode);
        assertEquals(Symbologies.SplitModeQr.BATCH_EDIT, settings.decode.symbologies.qrCode.splitMode);
        assertFalse(settings.decode.symbologies.ean13UpcA.addOn.addOn5Digit);
        assertEquals(DataEditingSettings.CorrectKeyDecode.ONLY_PRIVATE_DATA, settings.editing.sqrc.correctKeyDecode);

        Map<String, Object> back = new HashMap<>();
        settings.convertToMap(back);
        assertEquals("a zero minimum is written as the codabar bound", 4, back.get("decode.multiLineMode.2nd.lengthMin"));
        back.put("decode.multiLineMode.2nd.lengthMin", 0);
        assertEquals(changed, back);
    }

    @Test
    public void anUnknownCodeKeepsTheFieldAndOnlyASystemAppExportsTheMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("scan.lightMode", 7);
        assertEquals(ScanSettings.LightMode.AUTO, BarcodeScannerSettings.convertFromMap(map).scan.lightMode);

        BarcodeScannerSettings settings = new BarcodeScannerSettings();
        assertTrue(settings.getMap().isEmpty());

        settings.decode = null;
        try {
            BarcodeScannerSettings.requireNonNull(settings);
            fail();
        } catch (NullPointerException expected) {
        }
    }
}
