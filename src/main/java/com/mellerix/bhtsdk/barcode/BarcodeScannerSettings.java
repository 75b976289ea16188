/*
 * Holds the whole scanner configuration as four groups (scan, notification, decode and data
 * editing) and converts it to and from a flat map whose keys are dotted strings such as
 * "scan.triggerMode". convertFromMap builds a new instance and fills each field from the map. When
 * a key is absent it uses the literal default passed to getOrDefault, and it turns integer ids
 * into enum constants through switch statements. convertToMap writes the same keys back, storing
 * each enum as its getId() value. requireNonNull and checkValidity return the instance so they can
 * be chained before the settings are used, and getMap builds the flat map only when
 * Utils.isSystemApp() reports true. The key strings in the two conversion methods must stay
 * identical, character for character, for a round trip to reproduce the same values.
 */
package com.mellerix.bhtsdk.barcode;

import java.util.Objects;

import java.util.HashMap;
import java.util.Map;

/**
 * Barcode scanner settings.
 *
 * You can manipulate and turn on/off functions of the barcode scanner device according to given parameters.
 */
public class BarcodeScannerSettings {

    /**
     * Scan settings.
     *
     * Setting related to data scanning.
     */
    public ScanSettings scan;

    /**
     * Notification settings.
     *
     * Setting related to notification operations.
     */
    public NotificationSettings notification;

    /**
     * Decode settings.
     *
     * Setting related to data decode.
     */
    public DecodeSettings decode;

    /**
     * Data editing settings.
     *
     * Setting related to data editing.
     */
    public DataEditingSettings editing;

    /**
     * Creates each of the four groups, so none of the public group fields is null after
     * construction. convertFromMap depends on this because it assigns straight into fields of
     * these groups and never creates them itself.
     */
    public BarcodeScannerSettings() {
        scan = new ScanSettings();
        notification = new NotificationSettings();
        decode = new DecodeSettings();
        editing = new DataEditingSettings();
    }

    /**
     * Reads every setting from a map of boxed values and only reads the map, never changing it. A
     * missing key yields the literal default, so an empty map gives a fully default-filled object.
     * A key present with a value of the wrong type, such as a Long where an Integer is cast,
     * throws ClassCastException at that cast. A key present with a null value returns null rather
     * than the default, and a switch on that unboxed null throws NullPointerException.
     */
    static BarcodeScannerSettings convertFromMap(Map<String, Object> map) {
        // Starting from a freshly constructed instance means that a switch id matching no case
        // leaves that field at whatever its group's constructor set, instead of throwing.
        BarcodeScannerSettings settings = new BarcodeScannerSettings();

        // Trigger mode ids 0 to 5 map in order to AUTO_OFF, MOMENTARY, ALTERNATE, CONTINUOUS,
        // TRIGGER_RELEASE and ONE_SHOT. For example, 3 selects CONTINUOUS, and an absent key reads
        // as 0, which gives AUTO_OFF. An id such as 6 or -1 matches no case and leaves the field
        // as constructed.
        switch ((Integer) map.getOrDefault("scan.triggerMode", 0)) {
            case 0:
                settings.scan.triggerMode = ScanSettings.TriggerMode.AUTO_OFF;
                break;
            case 1:
                settings.scan.triggerMode = ScanSettings.TriggerMode.MOMENTARY;
                break;
            case 2:
                settings.scan.triggerMode = ScanSettings.TriggerMode.ALTERNATE;
                break;
            case 3:
                settings.scan.triggerMode = ScanSettings.TriggerMode.CONTINUOUS;
                break;
            case 4:
                settings.scan.triggerMode = ScanSettings.TriggerMode.TRIGGER_RELEASE;
                break;
            case 5:
                settings.scan.triggerMode = ScanSettings.TriggerMode.ONE_SHOT;
                break;
        }

        // Light mode ids: 0 is AUTO, 1 is ALWAYS_ON and 2 is OFF, with 0 used when the key is
        // absent.
        switch ((Integer) map.getOrDefault("scan.lightMode", 0)) {
            case 0:
                settings.scan.lightMode = ScanSettings.LightMode.AUTO;
                break;
            case 1:
                settings.scan.lightMode = ScanSettings.LightMode.ALWAYS_ON;
                break;
            case 2:
                settings.scan.lightMode = ScanSettings.LightMode.OFF;
                break;
        }

        // Marker mode ids: 0 is NORMAL, 1 is AHEAD and 2 is OFF. Note that OFF is id 2 here, not
        // id 0.
        switch ((Integer) map.getOrDefault("scan.markerMode", 0)) {
            case 0:
                settings.scan.markerMode = ScanSettings.MarkerMode.NORMAL;
                break;
            case 1:
                settings.scan.markerMode = ScanSettings.MarkerMode.AHEAD;
                break;
            case 2:
                settings.scan.markerMode = ScanSettings.MarkerMode.OFF;
                break;
        }

        // Side light ids put OFF at 0 and ON at 1, so an absent key turns the side light off.
        switch ((Integer) map.getOrDefault("scan.sideLightMode", 0)) {
            case 0:
                settings.scan.sideLightMode = ScanSettings.SideLightMode.OFF;
                break;
            case 1:
                settings.scan.sideLightMode = ScanSettings.SideLightMode.ON;
                break;
        }

        // Defaults to true. Because of the Boolean cast, a map holding the integer 1 under this
        // key throws ClassCastException instead of being read as true.
        settings.notification.sound.enabled = (Boolean) map.getOrDefault("notification.sound.enabled", true);
        // Sound usage type ids: 0 is RINGTONE, 1 is MEDIA and 2 is ALARM, with RINGTONE chosen
        // when the key is absent.
        switch ((Integer) map.getOrDefault("notification.sound.usageType", 0)) {
            case 0:
                settings.notification.sound.usageType = NotificationSettings.UsageType.RINGTONE;
                break;
            case 1:
                settings.notification.sound.usageType = NotificationSettings.UsageType.MEDIA;
                break;
            case 2:
                settings.notification.sound.usageType = NotificationSettings.UsageType.ALARM;
                break;
        }
        // The path defaults to the empty string and is copied as given. Nothing in this method
        // checks that the file exists or that the string is a path at all.
        settings.notification.sound.goodDecodeFilePath = (String) map.getOrDefault("notification.sound.goodDecodeFilePath", "");
        // Vibration defaults to false while sound and LED default to true, so a map with no
        // notification keys gives sound and LED feedback without vibration.
        settings.notification.vibrate.enabled = (Boolean) map.getOrDefault("notification.vibrate.enabled", false);
        settings.notification.led.enabled = (Boolean) map.getOrDefault("notification.led.enabled", true);

        // Both integers are copied with no range check in this method: an absent interval becomes
        // 10 and an absent decode level becomes 4. A negative value from the map is stored
        // unchanged.
        settings.decode.sameBarcodeIntervalTime = (Integer) map.getOrDefault("decode.sameBarcodeIntervalTime", 10);
        settings.decode.decodeLevel = (Integer) map.getOrDefault("decode.decodeLevel", 4);

        // Invert mode ids: 0 is DISABLED, 1 is AUTO and 2 is INVERSION_ONLY.
        switch ((Integer) map.getOrDefault("decode.invertMode", 0)) {
            case 0:
                settings.decode.invertMode = DecodeSettings.InvertMode.DISABLED;
                break;
            case 1:
                settings.decode.invertMode = DecodeSettings.InvertMode.AUTO;
                break;
            case 2:
                settings.decode.invertMode = DecodeSettings.InvertMode.INVERSION_ONLY;
                break;
        }

        // Point scan uses 0 for DISABLED and 1 for ENABLED. Any other id keeps the constructed
        // value.
        switch ((Integer) map.getOrDefault("decode.pointScanMode", 0)) {
            case 0:
                settings.decode.pointScanMode = DecodeSettings.PointScanMode.DISABLED;
                break;
            case 1:
                settings.decode.pointScanMode = DecodeSettings.PointScanMode.ENABLED;
                break;
        }

        // Reverse mode follows the same two-value table as point scan: 0 is DISABLED and 1 is
        // ENABLED.
        switch ((Integer) map.getOrDefault("decode.reverseMode", 0)) {
            case 0:
                settings.decode.reverseMode = DecodeSettings.ReverseMode.DISABLED;
                break;
            case 1:
                settings.decode.reverseMode = DecodeSettings.ReverseMode.ENABLED;
                break;
        }

        // The keys in this block spell the prefix "ean13upcA" with a lowercase u, while the field
        // is ean13UpcA. Only the key spelling matters for reading, and it must match convertToMap.
        // Defaults: the symbology is on, add-on reading is off, both add-on lengths are allowed,
        // and onlyWithAddOn is off.
        settings.decode.symbologies.ean13UpcA.enabled = (Boolean) map.getOrDefault("decode.symbologies.ean13upcA.enabled", true);
        settings.decode.symbologies.ean13UpcA.addOn.enabled = (Boolean) map.getOrDefault("decode.symbologies.ean13upcA.addOn.enabled", false);
        // The key suffixes use a lowercase d, as in "addOn2digit" and "addOn5digit", unlike the
        // field names addOn2Digit and addOn5Digit.
        settings.decode.symbologies.ean13UpcA.addOn.addOn2Digit = (Boolean) map.getOrDefault("decode.symbologies.ean13upcA.addOn.addOn2digit", true);
        settings.decode.symbologies.ean13UpcA.addOn.addOn5Digit = (Boolean) map.getOrDefault("decode.symbologies.ean13upcA.addOn.addOn5digit", true);
        // The key ends in "onlyWithAddon" with a lowercase o, while the field uses AddOn. A caller
        // that builds the key from the field name would miss it and silently get the default
        // false.
        settings.decode.symbologies.ean13UpcA.addOn.onlyWithAddOn = (Boolean) map.getOrDefault("decode.symbologies.ean13upcA.addOn.onlyWithAddon", false);
        // The first and second characters default to empty strings and are stored exactly as
        // given, with no length check on the string.
        settings.decode.symbologies.ean13UpcA.firstCharacter = (String) map.getOrDefault("decode.symbologies.ean13upcA.firstCharacter", "");
        settings.decode.symbologies.ean13UpcA.secondCharacter = (String) map.getOrDefault("decode.symbologies.ean13upcA.secondCharacter", "");

        // EAN-8 repeats the EAN-13/UPC-A block field for field, with the same defaults and the
        // same key spellings under the "ean8" prefix.
        settings.decode.symbologies.ean8.enabled = (Boolean) map.getOrDefault("decode.symbologies.ean8.enabled", true);
        settings.decode.symbologies.ean8.addOn.enabled = (Boolean) map.getOrDefault("decode.symbologies.ean8.addOn.enabled", false);
        settings.decode.symbologies.ean8.addOn.addOn2Digit = (Boolean) map.getOrDefault("decode.symbologies.ean8.addOn.addOn2digit", true);
        settings.decode.symbologies.ean8.addOn.addOn5Digit = (Boolean) map.getOrDefault("decode.symbologies.ean8.addOn.addOn5digit", true);
        settings.decode.symbologies.ean8.addOn.onlyWithAddOn = (Boolean) map.getOrDefault("decode.symbologies.ean8.addOn.onlyWithAddon", false);
        settings.decode.symbologies.ean8.firstCharacter = (String) map.getOrDefault("decode.symbologies.ean8.firstCharacter", "");
        settings.decode.symbologies.ean8.secondCharacter = (String) map.getOrDefault("decode.symbologies.ean8.secondCharacter", "");

        // UPC-E repeats the same seven fields and defaults again, under the "upcE" prefix.
        settings.decode.symbologies.upcE.enabled = (Boolean) map.getOrDefault("decode.symbologies.upcE.enabled", true);
        settings.decode.symbologies.upcE.addOn.enabled = (Boolean) map.getOrDefault("decode.symbologies.upcE.addOn.enabled", false);
        settings.decode.symbologies.upcE.addOn.addOn2Digit = (Boolean) map.getOrDefault("decode.symbologies.upcE.addOn.addOn2digit", true);
        settings.decode.symbologies.upcE.addOn.addOn5Digit = (Boolean) map.getOrDefault("decode.symbologies.upcE.addOn.addOn5digit", true);
        settings.decode.symbologies.upcE.addOn.onlyWithAddOn = (Boolean) map.getOrDefault("decode.symbologies.upcE.addOn.onlyWithAddon", false);
        settings.decode.symbologies.upcE.firstCharacter = (String) map.getOrDefault("decode.symbologies.upcE.firstCharacter", "");
        settings.decode.symbologies.upcE.secondCharacter = (String) map.getOrDefault("decode.symbologies.upcE.secondCharacter", "");

        // ITF defaults to off, with lengths 4 to 99 and no check-digit verification. Its lengthMin
        // default of 4 matches the value convertToMap writes for a zero multi-line lengthMin of
        // type INTERLEAVED2OF5.
        settings.decode.symbologies.itf.enabled = (Boolean) map.getOrDefault("decode.symbologies.itf.enabled", false);
        // Neither length is checked against the other here. A map with lengthMin 50 and lengthMax
        // 10 is stored as is.
        settings.decode.symbologies.itf.lengthMin = (Integer) map.getOrDefault("decode.symbologies.itf.lengthMin", 4);
        settings.decode.symbologies.itf.lengthMax = (Integer) map.getOrDefault("decode.symbologies.itf.lengthMax", 99);
        settings.decode.symbologies.itf.verifyCheckDigit = (Boolean) map.getOrDefault("decode.symbologies.itf.verifyCheckDigit", false);

        // STF's lengthMin default is 3, the same value convertToMap substitutes for a zero
        // multi-line lengthMin of type STANDARD2OF5.
        settings.decode.symbologies.stf.enabled = (Boolean) map.getOrDefault("decode.symbologies.stf.enabled", false);
        settings.decode.symbologies.stf.lengthMin = (Integer) map.getOrDefault("decode.symbologies.stf.lengthMin", 3);
        settings.decode.symbologies.stf.lengthMax = (Integer) map.getOrDefault("decode.symbologies.stf.lengthMax", 99);
        settings.decode.symbologies.stf.verifyCheckDigit = (Boolean) map.getOrDefault("decode.symbologies.stf.verifyCheckDigit", false);
        // Unlike ITF, STF also carries a start/stop character string, which defaults to empty.
        settings.decode.symbologies.stf.startStopCharacter = (String) map.getOrDefault("decode.symbologies.stf.startStopCharacter", "");

        // Codabar's lengthMin default is 4, like ITF's, and it also has a start/stop character
        // string.
        settings.decode.symbologies.codabar.enabled = (Boolean) map.getOrDefault("decode.symbologies.codabar.enabled", false);
        settings.decode.symbologies.codabar.lengthMin = (Integer) map.getOrDefault("decode.symbologies.codabar.lengthMin", 4);
        settings.decode.symbologies.codabar.lengthMax = (Integer) map.getOrDefault("decode.symbologies.codabar.lengthMax", 99);
        settings.decode.symbologies.codabar.verifyCheckDigit = (Boolean) map.getOrDefault("decode.symbologies.codabar.verifyCheckDigit", false);
        settings.decode.symbologies.codabar.startStopCharacter = (String) map.getOrDefault("decode.symbologies.codabar.startStopCharacter", "");

        // Code 39 defaults to off with lengths 1 to 99 and no check-digit verification, and it has
        // no start/stop character key.
        settings.decode.symbologies.code39.enabled = (Boolean) map.getOrDefault("decode.symbologies.code39.enabled", false);
        settings.decode.symbologies.code39.lengthMin = (Integer) map.getOrDefault("decode.symbologies.code39.lengthMin", 1);
        settings.decode.symbologies.code39.lengthMax = (Integer) map.getOrDefault("decode.symbologies.code39.lengthMax", 99);
        settings.decode.symbologies.code39.verifyCheckDigit = (Boolean) map.getOrDefault("decode.symbologies.code39.verifyCheckDigit", false);

        // Code 93 reads only the enabled flag and the two lengths. No check-digit key is read for
        // it.
        settings.decode.symbologies.code93.enabled = (Boolean) map.getOrDefault("decode.symbologies.code93.enabled", false);
        settings.decode.symbologies.code93.lengthMin = (Integer) map.getOrDefault("decode.symbologies.code93.lengthMin", 1);
        settings.decode.symbologies.code93.lengthMax = (Integer) map.getOrDefault("decode.symbologies.code93.lengthMax", 99);

        // Code 128 reads the same three keys as Code 93, with the same defaults.
        settings.decode.symbologies.code128.enabled = (Boolean) map.getOrDefault("decode.symbologies.code128.enabled", false);
        settings.decode.symbologies.code128.lengthMin = (Integer) map.getOrDefault("decode.symbologies.code128.lengthMin", 1);
        settings.decode.symbologies.code128.lengthMax = (Integer) map.getOrDefault("decode.symbologies.code128.lengthMax", 99);

        // MSI defaults to off with lengths 1 to 99.
        settings.decode.symbologies.msi.enabled = (Boolean) map.getOrDefault("decode.symbologies.msi.enabled", false);
        settings.decode.symbologies.msi.lengthMin = (Integer) map.getOrDefault("decode.symbologies.msi.lengthMin", 1);
        settings.decode.symbologies.msi.lengthMax = (Integer) map.getOrDefault("decode.symbologies.msi.lengthMax", 99);
        // The number of check digits to verify is an integer defaulting to 1 and is copied without
        // a range check, so 0 or 5 is stored unchanged.
        settings.decode.symbologies.msi.numberOfCheckDigitVerification = (Integer) map.getOrDefault("decode.symbologies.msi.numberOfCheckDigitVerification", 1);

        // Plain GS1 DataBar has an enabled flag and a stacked flag, both false by default.
        settings.decode.symbologies.gs1DataBar.enabled = (Boolean) map.getOrDefault("decode.symbologies.gs1DataBar.enabled", false);
        settings.decode.symbologies.gs1DataBar.stacked = (Boolean) map.getOrDefault("decode.symbologies.gs1DataBar.stacked", false);

        // GS1 DataBar Limited carries only an enabled flag.
        settings.decode.symbologies.gs1DataBarLimited.enabled = (Boolean) map.getOrDefault("decode.symbologies.gs1DataBarLimited.enabled", false);

        // GS1 DataBar Expanded combines lengths from 1 to 99 with its own stacked flag, which is
        // independent of the plain DataBar one.
        settings.decode.symbologies.gs1DataBarExpanded.enabled = (Boolean) map.getOrDefault("decode.symbologies.gs1DataBarExpanded.enabled", false);
        settings.decode.symbologies.gs1DataBarExpanded.lengthMin = (Integer) map.getOrDefault("decode.symbologies.gs1DataBarExpanded.lengthMin", 1);
        settings.decode.symbologies.gs1DataBarExpanded.lengthMax = (Integer) map.getOrDefault("decode.symbologies.gs1DataBarExpanded.lengthMax", 99);
        settings.decode.symbologies.gs1DataBarExpanded.stacked = (Boolean) map.getOrDefault("decode.symbologies.gs1DataBarExpanded.stacked", false);

        // GS1 Composite carries only an enabled flag, defaulting to off.
        settings.decode.symbologies.gs1Composite.enabled = (Boolean) map.getOrDefault("decode.symbologies.gs1Composite.enabled", false);

        // QR defaults to enabled. Together with EAN-13/UPC-A, EAN-8, UPC-E and Micro QR, it is one
        // of the only symbologies on when its key is absent; every other symbology's enabled flag
        // defaults to false.
        settings.decode.symbologies.qrCode.enabled = (Boolean) map.getOrDefault("decode.symbologies.qrCode.enabled", true);
        // QR split mode ids: 0 is DISABLED, 1 is EDIT, 2 is BATCH_EDIT and 3 is NON_EDIT. This
        // table differs from the iQR one below, where id 2 means NON_EDIT.
        switch ((Integer) map.getOrDefault("decode.symbologies.qrCode.splitMode", 0)) {
            case 0:
                settings.decode.symbologies.qrCode.splitMode = Symbologies.SplitModeQr.DISABLED;
                break;
            case 1:
                settings.decode.symbologies.qrCode.splitMode = Symbologies.SplitModeQr.EDIT;
                break;
            case 2:
                settings.decode.symbologies.qrCode.splitMode = Symbologies.SplitModeQr.BATCH_EDIT;
                break;
            case 3:
                settings.decode.symbologies.qrCode.splitMode = Symbologies.SplitModeQr.NON_EDIT;
                break;
        }
        // QR Model 1 and Model 2 are both enabled by default, with version ranges 1 to 22 and 1 to
        // 40. The values are copied without checking that the minimum is at most the maximum.
        settings.decode.symbologies.qrCode.model1.enabled = (Boolean) map.getOrDefault("decode.symbologies.qrCode.model1.enabled", true);
        settings.decode.symbologies.qrCode.model1.versionMin = (Integer) map.getOrDefault("decode.symbologies.qrCode.model1.versionMin", 1);
        settings.decode.symbologies.qrCode.model1.versionMax = (Integer) map.getOrDefault("decode.symbologies.qrCode.model1.versionMax", 22);
        settings.decode.symbologies.qrCode.model2.enabled = (Boolean) map.getOrDefault("decode.symbologies.qrCode.model2.enabled", true);
        settings.decode.symbologies.qrCode.model2.versionMin = (Integer) map.getOrDefault("decode.symbologies.qrCode.model2.versionMin", 1);
        settings.decode.symbologies.qrCode.model2.versionMax = (Integer) map.getOrDefault("decode.symbologies.qrCode.model2.versionMax", 40);

        // Micro QR defaults to enabled with versions 1 to 4.
        settings.decode.symbologies.microQr.enabled = (Boolean) map.getOrDefault("decode.symbologies.microQr.enabled", true);
        settings.decode.symbologies.microQr.versionMin = (Integer) map.getOrDefault("decode.symbologies.microQr.versionMin", 1);
        settings.decode.symbologies.microQr.versionMax = (Integer) map.getOrDefault("decode.symbologies.microQr.versionMax", 4);

        // SQRC defaults to off with versions 1 to 40.
        settings.decode.symbologies.sqrc.enabled = (Boolean) map.getOrDefault("decode.symbologies.sqrc.enabled", false);
        settings.decode.symbologies.sqrc.versionMin = (Integer) map.getOrDefault("decode.symbologies.sqrc.versionMin", 1);
        settings.decode.symbologies.sqrc.versionMax = (Integer) map.getOrDefault("decode.symbologies.sqrc.versionMax", 40);

        // The keys use the prefix "iQrCode" with a capital Q, while the field is iqrCode.
        settings.decode.symbologies.iqrCode.enabled = (Boolean) map.getOrDefault("decode.symbologies.iQrCode.enabled", false);
        // iQR split mode accepts only 0 (DISABLED), 1 (EDIT) and 2 (NON_EDIT). Id 3, which QR
        // reads as NON_EDIT, matches no case here and leaves the field as constructed.
        switch ((Integer) map.getOrDefault("decode.symbologies.iQrCode.splitMode", 0)) {
            case 0:
                settings.decode.symbologies.iqrCode.splitMode = Symbologies.SplitModeIqr.DISABLED;
                break;
            case 1:
                settings.decode.symbologies.iqrCode.splitMode = Symbologies.SplitModeIqr.EDIT;
                break;
            case 2:
                settings.decode.symbologies.iqrCode.splitMode = Symbologies.SplitModeIqr.NON_EDIT;
                break;
        }
        // The square and rectangle shape flags default to true even though iQR itself defaults to
        // off. Their version ranges default to 1 to 61 and 1 to 15.
        settings.decode.symbologies.iqrCode.square.enabled = (Boolean) map.getOrDefault("decode.symbologies.iQrCode.square.enabled", true);
        settings.decode.symbologies.iqrCode.square.versionMin = (Integer) map.getOrDefault("decode.symbologies.iQrCode.square.versionMin", 1);
        settings.decode.symbologies.iqrCode.square.versionMax = (Integer) map.getOrDefault("decode.symbologies.iQrCode.square.versionMax", 61);
        settings.decode.symbologies.iqrCode.rectangle.enabled = (Boolean) map.getOrDefault("decode.symbologies.iQrCode.rectangle.enabled", true);
        settings.decode.symbologies.iqrCode.rectangle.versionMin = (Integer) map.getOrDefault("decode.symbologies.iQrCode.rectangle.versionMin", 1);
        settings.decode.symbologies.iqrCode.rectangle.versionMax = (Integer) map.getOrDefault("decode.symbologies.iQrCode.rectangle.versionMax", 15);

        // Data Matrix follows the same pattern as iQR: off as a whole, with both shapes on by
        // default. The code number ranges default to 1 to 24 for square and 1 to 6 for rectangle.
        settings.decode.symbologies.dataMatrix.enabled = (Boolean) map.getOrDefault("decode.symbologies.dataMatrix.enabled", false);
        settings.decode.symbologies.dataMatrix.square.enabled = (Boolean) map.getOrDefault("decode.symbologies.dataMatrix.square.enabled", true);
        settings.decode.symbologies.dataMatrix.square.codeNumberMin = (Integer) map.getOrDefault("decode.symbologies.dataMatrix.square.codeNumberMin", 1);
        settings.decode.symbologies.dataMatrix.square.codeNumberMax = (Integer) map.getOrDefault("decode.symbologies.dataMatrix.square.codeNumberMax", 24);
        settings.decode.symbologies.dataMatrix.rectangle.enabled = (Boolean) map.getOrDefault("decode.symbologies.dataMatrix.rectangle.enabled", true);
        settings.decode.symbologies.dataMatrix.rectangle.codeNumberMin = (Integer) map.getOrDefault("decode.symbologies.dataMatrix.rectangle.codeNumberMin", 1);
        settings.decode.symbologies.dataMatrix.rectangle.codeNumberMax = (Integer) map.getOrDefault("decode.symbologies.dataMatrix.rectangle.codeNumberMax", 6);

        // MicroPDF417, PDF417 and MaxiCode each read only an enabled flag, and all three default
        // to off.
        settings.decode.symbologies.microPdf417.enabled = (Boolean) map.getOrDefault("decode.symbologies.microPdf417.enabled", false);

        settings.decode.symbologies.pdf417.enabled = (Boolean) map.getOrDefault("decode.symbologies.pdf417.enabled", false);

        settings.decode.symbologies.maxiCode.enabled = (Boolean) map.getOrDefault("decode.symbologies.maxiCode.enabled", false);

        // Aztec defaults to off, while its full-range and compact forms default to on, with layer
        // ranges 1 to 32 and 1 to 4.
        settings.decode.symbologies.aztecCode.enabled = (Boolean) map.getOrDefault("decode.symbologies.aztecCode.enabled", false);
        settings.decode.symbologies.aztecCode.fullRange.enabled = (Boolean) map.getOrDefault("decode.symbologies.aztecCode.fullRange.enabled", true);
        settings.decode.symbologies.aztecCode.fullRange.layerMin = (Integer) map.getOrDefault("decode.symbologies.aztecCode.fullRange.layerMin", 1);
        settings.decode.symbologies.aztecCode.fullRange.layerMax = (Integer) map.getOrDefault("decode.symbologies.aztecCode.fullRange.layerMax", 32);
        settings.decode.symbologies.aztecCode.compact.enabled = (Boolean) map.getOrDefault("decode.symbologies.aztecCode.compact.enabled", true);
        settings.decode.symbologies.aztecCode.compact.layerMin = (Integer) map.getOrDefault("decode.symbologies.aztecCode.compact.layerMin", 1);
        settings.decode.symbologies.aztecCode.compact.layerMax = (Integer) map.getOrDefault("decode.symbologies.aztecCode.compact.layerMax", 4);

        // Multi-line mode defaults to off. The three slots are read with identical key patterns
        // that differ only in the "1st", "2nd" and "3rd" segment.
        settings.decode.multiLineMode.enabled = (Boolean) map.getOrDefault("decode.multiLineMode.enabled", false);
        // Slot type ids 0 to 9 map in order to NONE, EAN13UPCA, EAN8, UPCE, INTERLEAVED2OF5,
        // STANDARD2OF5, CODABAR, CODE39, CODE93 and CODE128. For example, 6 selects CODABAR, and
        // an absent key gives NONE.
        switch ((Integer) map.getOrDefault("decode.multiLineMode.1st.symbologyType", 0)) {
            case 0:
                settings.decode.multiLineMode.symbology1st.symbologyType = MultiLineSymbology.MultiLineSymbologyType.NONE;
                break;
            case 1:
                settings.decode.multiLineMode.symbology1st.symbologyType = MultiLineSymbology.MultiLineSymbologyType.EAN13UPCA;
                break;
            case 2:
                settings.decode.multiLineMode.symbology1st.symbologyType = MultiLineSymbology.MultiLineSymbologyType.EAN8;
                break;
            case 3:
                settings.decode.multiLineMode.symbology1st.symbologyType = MultiLineSymbology.MultiLineSymbologyType.UPCE;
                break;
            case 4:
                settings.decode.multiLineMode.symbology1st.symbologyType = MultiLineSymbology.MultiLineSymbologyType.INTERLEAVED2OF5;
                break;
            case 5:
                settings.decode.multiLineMode.symbology1st.symbologyType = MultiLineSymbology.MultiLineSymbologyType.STANDARD2OF5;
                break;
            case 6:
                settings.decode.multiLineMode.symbology1st.symbologyType = MultiLineSymbology.MultiLineSymbologyType.CODABAR;
                break;
            case 7:
                settings.decode.multiLineMode.symbology1st.symbologyType = MultiLineSymbology.MultiLineSymbologyType.CODE39;
                break;
            case 8:
                settings.decode.multiLineMode.symbology1st.symbologyType = MultiLineSymbology.MultiLineSymbologyType.CODE93;
                break;
            case 9:
                settings.decode.multiLineMode.symbology1st.symbologyType = MultiLineSymbology.MultiLineSymbologyType.CODE128;
                break;
        }
        // All three character strings default to empty and are copied as given.
        settings.decode.multiLineMode.symbology1st.firstCharacter = (String) map.getOrDefault("decode.multiLineMode.1st.firstCharacter", "");
        settings.decode.multiLineMode.symbology1st.secondCharacter = (String) map.getOrDefault("decode.multiLineMode.1st.secondCharacter", "");
        settings.decode.multiLineMode.symbology1st.startStopCharacter = (String) map.getOrDefault("decode.multiLineMode.1st.startStopCharacter", "");
        // Unlike the standalone ITF, STF and Codabar settings, a slot's lengthMin defaults to 1
        // whatever the type. A stored 0 is kept as 0 in the field and replaced only when
        // convertToMap writes it out.
        settings.decode.multiLineMode.symbology1st.lengthMin = (Integer) map.getOrDefault("decode.multiLineMode.1st.lengthMin", 1);
        settings.decode.multiLineMode.symbology1st.lengthMax = (Integer) map.getOrDefault("decode.multiLineMode.1st.lengthMax", 99);
        settings.decode.multiLineMode.symbology1st.verifyCheckDigit = (Boolean) map.getOrDefault("decode.multiLineMode.1st.verifyCheckDigit", false);

        // The second slot uses the same id table as the first. Adding or reordering a type means
        // changing all three slot switches and keeping them in step with getId.
        switch ((Integer) map.getOrDefault("decode.multiLineMode.2nd.symbologyType", 0)) {
            case 0:
                settings.decode.multiLineMode.symbology2nd.symbologyType = MultiLineSymbology.MultiLineSymbologyType.NONE;
                break;
            case 1:
                settings.decode.multiLineMode.symbology2nd.symbologyType = MultiLineSymbology.MultiLineSymbologyType.EAN13UPCA;
                break;
            case 2:
                settings.decode.multiLineMode.symbology2nd.symbologyType = MultiLineSymbology.MultiLineSymbologyType.EAN8;
                break;
            case 3:
                settings.decode.multiLineMode.symbology2nd.symbologyType = MultiLineSymbology.MultiLineSymbologyType.UPCE;
                break;
            case 4:
                settings.decode.multiLineMode.symbology2nd.symbologyType = MultiLineSymbology.MultiLineSymbologyType.INTERLEAVED2OF5;
                break;
            case 5:
                settings.decode.multiLineMode.symbology2nd.symbologyType = MultiLineSymbology.MultiLineSymbologyType.STANDARD2OF5;
                break;
            case 6:
                settings.decode.multiLineMode.symbology2nd.symbologyType = MultiLineSymbology.MultiLineSymbologyType.CODABAR;
                break;
            case 7:
                settings.decode.multiLineMode.symbology2nd.symbologyType = MultiLineSymbology.MultiLineSymbologyType.CODE39;
                break;
            case 8:
                settings.decode.multiLineMode.symbology2nd.symbologyType = MultiLineSymbology.MultiLineSymbologyType.CODE93;
                break;
            case 9:
                settings.decode.multiLineMode.symbology2nd.symbologyType = MultiLineSymbology.MultiLineSymbologyType.CODE128;
                break;
        }

        // The second slot's strings, lengths and check-digit flag take the same defaults as the
        // first slot's.
        settings.decode.multiLineMode.symbology2nd.firstCharacter = (String) map.getOrDefault("decode.multiLineMode.2nd.firstCharacter", "");
        settings.decode.multiLineMode.symbology2nd.secondCharacter = (String) map.getOrDefault("decode.multiLineMode.2nd.secondCharacter", "");
        settings.decode.multiLineMode.symbology2nd.startStopCharacter = (String) map.getOrDefault("decode.multiLineMode.2nd.startStopCharacter", "");
        settings.decode.multiLineMode.symbology2nd.lengthMin = (Integer) map.getOrDefault("decode.multiLineMode.2nd.lengthMin", 1);
        settings.decode.multiLineMode.symbology2nd.lengthMax = (Integer) map.getOrDefault("decode.multiLineMode.2nd.lengthMax", 99);
        settings.decode.multiLineMode.symbology2nd.verifyCheckDigit = (Boolean) map.getOrDefault("decode.multiLineMode.2nd.verifyCheckDigit", false);

        // The third slot repeats the same id table again, with NONE for an absent key.
        switch ((Integer) map.getOrDefault("decode.multiLineMode.3rd.symbologyType", 0)) {
            case 0:
                settings.decode.multiLineMode.symbology3rd.symbologyType = MultiLineSymbology.MultiLineSymbologyType.NONE;
                break;
            case 1:
                settings.decode.multiLineMode.symbology3rd.symbologyType = MultiLineSymbology.MultiLineSymbologyType.EAN13UPCA;
                break;
            case 2:
                settings.decode.multiLineMode.symbology3rd.symbologyType = MultiLineSymbology.MultiLineSymbologyType.EAN8;
                break;
            case 3:
                settings.decode.multiLineMode.symbology3rd.symbologyType = MultiLineSymbology.MultiLineSymbologyType.UPCE;
                break;
            case 4:
                settings.decode.multiLineMode.symbology3rd.symbologyType = MultiLineSymbology.MultiLineSymbologyType.INTERLEAVED2OF5;
                break;
            case 5:
                settings.decode.multiLineMode.symbology3rd.symbologyType = MultiLineSymbology.MultiLineSymbologyType.STANDARD2OF5;
                break;
            case 6:
                settings.decode.multiLineMode.symbology3rd.symbologyType = MultiLineSymbology.MultiLineSymbologyType.CODABAR;
                break;
            case 7:
                settings.decode.multiLineMode.symbology3rd.symbologyType = MultiLineSymbology.MultiLineSymbologyType.CODE39;
                break;
            case 8:
                settings.decode.multiLineMode.symbology3rd.symbologyType = MultiLineSymbology.MultiLineSymbologyType.CODE93;
                break;
            case 9:
                settings.decode.multiLineMode.symbology3rd.symbologyType = MultiLineSymbology.MultiLineSymbologyType.CODE128;
                break;
        }

        // The third slot's remaining fields use the same defaults as slots one and two.
        settings.decode.multiLineMode.symbology3rd.firstCharacter = (String) map.getOrDefault("decode.multiLineMode.3rd.firstCharacter", "");
        settings.decode.multiLineMode.symbology3rd.secondCharacter = (String) map.getOrDefault("decode.multiLineMode.3rd.secondCharacter", "");
        settings.decode.multiLineMode.symbology3rd.startStopCharacter = (String) map.getOrDefault("decode.multiLineMode.3rd.startStopCharacter", "");
        settings.decode.multiLineMode.symbology3rd.lengthMin = (Integer) map.getOrDefault("decode.multiLineMode.3rd.lengthMin", 1);
        settings.decode.multiLineMode.symbology3rd.lengthMax = (Integer) map.getOrDefault("decode.multiLineMode.3rd.lengthMax", 99);
        settings.decode.multiLineMode.symbology3rd.verifyCheckDigit = (Boolean) map.getOrDefault("decode.multiLineMode.3rd.verifyCheckDigit", false);

        // Every editing value is a Boolean. reportCheckDigit defaults to true for each symbology
        // that has it, so check digits are reported unless the map says otherwise.
        settings.editing.ean13.reportCheckDigit = (Boolean) map.getOrDefault("editing.ean13.reportCheckDigit", true);
        settings.editing.upcA.reportCheckDigit = (Boolean) map.getOrDefault("editing.upcA.reportCheckDigit", true);
        // UPC-A defaults to adding a leading zero, while UPC-E's addLeadingZero below defaults to
        // false.
        settings.editing.upcA.addLeadingZero = (Boolean) map.getOrDefault("editing.upcA.addLeadingZero", true);
        settings.editing.ean8.reportCheckDigit = (Boolean) map.getOrDefault("editing.ean8.reportCheckDigit", true);
        // Converting EAN-8 to EAN-13 is off when the key is absent.
        settings.editing.ean8.convertToEan13 = (Boolean) map.getOrDefault("editing.ean8.convertToEan13", false);
        settings.editing.upcE.reportCheckDigit = (Boolean) map.getOrDefault("editing.upcE.reportCheckDigit", true);
        settings.editing.upcE.addLeadingZero = (Boolean) map.getOrDefault("editing.upcE.addLeadingZero", false);
        // UPC-E to UPC-A conversion defaults to off, while reporting the number system character
        // of a converted UPC-A defaults to on.
        settings.editing.upcE.convertToUpcA = (Boolean) map.getOrDefault("editing.upcE.convertToUpcA", false);
        settings.editing.upcE.reportNumberSystemCharacterOfConvertedUpcA = (Boolean) map.getOrDefault("editing.upcE.reportNumberSystemCharacterOfConvertedUpcA", true);
        // Code 39 does not report start/stop characters by default, whereas Codabar does.
        settings.editing.code39.reportCheckDigit = (Boolean) map.getOrDefault("editing.code39.reportCheckDigit", true);
        settings.editing.code39.reportStartStopCharacter = (Boolean) map.getOrDefault("editing.code39.reportStartStopCharacter", false);
        settings.editing.codabar.reportCheckDigit = (Boolean) map.getOrDefault("editing.codabar.reportCheckDigit", true);
        settings.editing.codabar.reportStartStopCharacter = (Boolean) map.getOrDefault("editing.codabar.reportStartStopCharacter", true);
        // The key is spelled "convertToUppercase" with a lowercase c, while the field is
        // convertToUpperCase.
        settings.editing.codabar.convertToUpperCase = (Boolean) map.getOrDefault("editing.codabar.convertToUppercase", false);
        settings.editing.itf.reportCheckDigit = (Boolean) map.getOrDefault("editing.itf.reportCheckDigit", true);
        settings.editing.stf.reportCheckDigit = (Boolean) map.getOrDefault("editing.stf.reportCheckDigit", true);
        // SQRC decoding with an incorrect key uses 0 for NONE and 1 for ONLY_PUBLIC_DATA.
        switch ((Integer) map.getOrDefault("editing.sqrc.incorrectKeyDecode", 0)) {
            case 0:
                settings.editing.sqrc.incorrectKeyDecode = DataEditingSettings.IncorrectKeyDecode.NONE;
                break;
            case 1:
                settings.editing.sqrc.incorrectKeyDecode = DataEditingSettings.IncorrectKeyDecode.ONLY_PUBLIC_DATA;
                break;
        }

        // SQRC decoding with the correct key uses 0 for PUBLIC_AND_PRIVATE_DATA and 1 for
        // ONLY_PRIVATE_DATA. Both SQRC choices fall back to 0 when their key is absent.
        switch ((Integer) map.getOrDefault("editing.sqrc.correctKeyDecode", 0)) {
            case 0:
                settings.editing.sqrc.correctKeyDecode = DataEditingSettings.CorrectKeyDecode.PUBLIC_AND_PRIVATE_DATA;
                break;
            case 1:
                settings.editing.sqrc.correctKeyDecode = DataEditingSettings.CorrectKeyDecode.ONLY_PRIVATE_DATA;
                break;
        }

        // The returned instance is newly built, and nothing in it refers back to the map.
        return settings;
    }

    /**
     * Throws NullPointerException with the given message when settings itself is null. Otherwise
     * it passes the four groups to their own requireNonNull checks in the order scan,
     * notification, decode, editing, and the first check that throws stops the rest. It returns
     * the same reference so the call can wrap an argument inline.
     */
    static BarcodeScannerSettings requireNonNull(BarcodeScannerSettings settings) {
        Objects.requireNonNull(settings, "settings must not be null.");
        ScanSettings.requireNonNull(settings.scan);
        NotificationSettings.requireNonNull(settings.notification);
        DecodeSettings.requireNonNull(settings.decode);
        DataEditingSettings.requireNonNull(settings.editing);
        return settings;
    }

    /**
     * Only the decode group is checked against the scanner type; the scan, notification and
     * editing groups are not consulted. Any failure comes from DecodeSettings.checkValidity, and
     * on success the same instance is returned for chaining.
     */
    BarcodeScannerSettings checkValidity(BarcodeScannerInfo.BarcodeScannerType scannerType) {
        this.decode.checkValidity(scannerType);
        return this;
    }

    /**
     * Writes every setting into the caller's map under the keys convertFromMap reads. put replaces
     * any existing value for a key and leaves unrelated keys untouched. Enums are stored as their
     * getId() Integer, and other values as boxed Booleans, Integers or Strings. Fields are read
     * directly, so a null group or a null enum field throws NullPointerException partway through,
     * after earlier keys have already been written.
     */
    void convertToMap(Map<String, Object> map) {
        // Each enum goes out as its getId() value. convertFromMap accepts only the ids listed in
        // its switches, for example 0 to 5 for trigger mode, so getId has to yield those same
        // numbers for a value to survive a round trip.
        map.put("scan.triggerMode", scan.triggerMode.getId());
        map.put("scan.lightMode", scan.lightMode.getId());
        map.put("scan.markerMode", scan.markerMode.getId());
        map.put("scan.sideLightMode", scan.sideLightMode.getId());

        // Booleans are autoboxed. The file path string is stored exactly as held, including the
        // empty string.
        map.put("notification.sound.enabled", notification.sound.enabled);
        map.put("notification.sound.usageType", notification.sound.usageType.getId());
        map.put("notification.sound.goodDecodeFilePath", notification.sound.goodDecodeFilePath);
        map.put("notification.vibrate.enabled", notification.vibrate.enabled);
        map.put("notification.led.enabled", notification.led.enabled);

        // The two decode integers are written unchanged, with no clamping, so any value set on the
        // fields reaches the map.
        map.put("decode.sameBarcodeIntervalTime", decode.sameBarcodeIntervalTime);
        map.put("decode.decodeLevel", decode.decodeLevel);
        map.put("decode.invertMode", decode.invertMode.getId());
        map.put("decode.pointScanMode", decode.pointScanMode.getId());
        map.put("decode.reverseMode", decode.reverseMode.getId());

        // The key spellings here are copied exactly from convertFromMap, including "ean13upcA",
        // "addOn2digit" and "onlyWithAddon". A spelling change on one side only would make that
        // setting fall back to its default on the next read.
        map.put("decode.symbologies.ean13upcA.enabled", decode.symbologies.ean13UpcA.enabled);
        map.put("decode.symbologies.ean13upcA.addOn.enabled", decode.symbologies.ean13UpcA.addOn.enabled);
        map.put("decode.symbologies.ean13upcA.addOn.addOn2digit", decode.symbologies.ean13UpcA.addOn.addOn2Digit);
        map.put("decode.symbologies.ean13upcA.addOn.addOn5digit", decode.symbologies.ean13UpcA.addOn.addOn5Digit);
        map.put("decode.symbologies.ean13upcA.addOn.onlyWithAddon", decode.symbologies.ean13UpcA.addOn.onlyWithAddOn);
        map.put("decode.symbologies.ean13upcA.firstCharacter", decode.symbologies.ean13UpcA.firstCharacter);
        map.put("decode.symbologies.ean13upcA.secondCharacter", decode.symbologies.ean13UpcA.secondCharacter);

        map.put("decode.symbologies.ean8.enabled", decode.symbologies.ean8.enabled);
        map.put("decode.symbologies.ean8.addOn.enabled", decode.symbologies.ean8.addOn.enabled);
        map.put("decode.symbologies.ean8.addOn.addOn2digit", decode.symbologies.ean8.addOn.addOn2Digit);
        map.put("decode.symbologies.ean8.addOn.addOn5digit", decode.symbologies.ean8.addOn.addOn5Digit);
        map.put("decode.symbologies.ean8.addOn.onlyWithAddon", decode.symbologies.ean8.addOn.onlyWithAddOn);
        map.put("decode.symbologies.ean8.firstCharacter", decode.symbologies.ean8.firstCharacter);
        map.put("decode.symbologies.ean8.secondCharacter", decode.symbologies.ean8.secondCharacter);

        map.put("decode.symbologies.upcE.enabled", decode.symbologies.upcE.enabled);
        map.put("decode.symbologies.upcE.addOn.enabled", decode.symbologies.upcE.addOn.enabled);
        map.put("decode.symbologies.upcE.addOn.addOn2digit", decode.symbologies.upcE.addOn.addOn2Digit);
        map.put("decode.symbologies.upcE.addOn.addOn5digit", decode.symbologies.upcE.addOn.addOn5Digit);
        map.put("decode.symbologies.upcE.addOn.onlyWithAddon", decode.symbologies.upcE.addOn.onlyWithAddOn);
        map.put("decode.symbologies.upcE.firstCharacter", decode.symbologies.upcE.firstCharacter);
        map.put("decode.symbologies.upcE.secondCharacter", decode.symbologies.upcE.secondCharacter);

        map.put("decode.symbologies.itf.enabled", decode.symbologies.itf.enabled);
        map.put("decode.symbologies.itf.lengthMin", decode.symbologies.itf.lengthMin);
        map.put("decode.symbologies.itf.lengthMax", decode.symbologies.itf.lengthMax);
        map.put("decode.symbologies.itf.verifyCheckDigit", decode.symbologies.itf.verifyCheckDigit);

        map.put("decode.symbologies.stf.enabled", decode.symbologies.stf.enabled);
        map.put("decode.symbologies.stf.lengthMin", decode.symbologies.stf.lengthMin);
        map.put("decode.symbologies.stf.lengthMax", decode.symbologies.stf.lengthMax);
        map.put("decode.symbologies.stf.verifyCheckDigit", decode.symbologies.stf.verifyCheckDigit);
        map.put("decode.symbologies.stf.startStopCharacter", decode.symbologies.stf.startStopCharacter);

        map.put("decode.symbologies.codabar.enabled", decode.symbologies.codabar.enabled);
        map.put("decode.symbologies.codabar.lengthMin", decode.symbologies.codabar.lengthMin);
        map.put("decode.symbologies.codabar.lengthMax", decode.symbologies.codabar.lengthMax);
        map.put("decode.symbologies.codabar.verifyCheckDigit", decode.symbologies.codabar.verifyCheckDigit);
        map.put("decode.symbologies.codabar.startStopCharacter", decode.symbologies.codabar.startStopCharacter);

        map.put("decode.symbologies.code39.enabled", decode.symbologies.code39.enabled);
        map.put("decode.symbologies.code39.lengthMin", decode.symbologies.code39.lengthMin);
        map.put("decode.symbologies.code39.lengthMax", decode.symbologies.code39.lengthMax);
        map.put("decode.symbologies.code39.verifyCheckDigit", decode.symbologies.code39.verifyCheckDigit);

        map.put("decode.symbologies.code93.enabled", decode.symbologies.code93.enabled);
        map.put("decode.symbologies.code93.lengthMin", decode.symbologies.code93.lengthMin);
        map.put("decode.symbologies.code93.lengthMax", decode.symbologies.code93.lengthMax);

        map.put("decode.symbologies.code128.enabled", decode.symbologies.code128.enabled);
        map.put("decode.symbologies.code128.lengthMin", decode.symbologies.code128.lengthMin);
        map.put("decode.symbologies.code128.lengthMax", decode.symbologies.code128.lengthMax);

        map.put("decode.symbologies.msi.enabled", decode.symbologies.msi.enabled);
        map.put("decode.symbologies.msi.lengthMin", decode.symbologies.msi.lengthMin);
        map.put("decode.symbologies.msi.lengthMax", decode.symbologies.msi.lengthMax);
        map.put("decode.symbologies.msi.numberOfCheckDigitVerification", decode.symbologies.msi.numberOfCheckDigitVerification);

        map.put("decode.symbologies.gs1DataBar.enabled", decode.symbologies.gs1DataBar.enabled);
        map.put("decode.symbologies.gs1DataBar.stacked", decode.symbologies.gs1DataBar.stacked);

        map.put("decode.symbologies.gs1DataBarLimited.enabled", decode.symbologies.gs1DataBarLimited.enabled);

        map.put("decode.symbologies.gs1DataBarExpanded.enabled", decode.symbologies.gs1DataBarExpanded.enabled);
        map.put("decode.symbologies.gs1DataBarExpanded.lengthMin", decode.symbologies.gs1DataBarExpanded.lengthMin);
        map.put("decode.symbologies.gs1DataBarExpanded.lengthMax", decode.symbologies.gs1DataBarExpanded.lengthMax);
        map.put("decode.symbologies.gs1DataBarExpanded.stacked", decode.symbologies.gs1DataBarExpanded.stacked);

        map.put("decode.symbologies.gs1Composite.enabled", decode.symbologies.gs1Composite.enabled);

        // The QR split mode is written through getId(). convertFromMap reads ids 0 to 3 for QR but
        // only 0 to 2 for iQR.
        map.put("decode.symbologies.qrCode.enabled", decode.symbologies.qrCode.enabled);
        map.put("decode.symbologies.qrCode.splitMode", decode.symbologies.qrCode.splitMode.getId());
        map.put("decode.symbologies.qrCode.model1.enabled", decode.symbologies.qrCode.model1.enabled);
        map.put("decode.symbologies.qrCode.model1.versionMin", decode.symbologies.qrCode.model1.versionMin);
        map.put("decode.symbologies.qrCode.model1.versionMax", decode.symbologies.qrCode.model1.versionMax);
        map.put("decode.symbologies.qrCode.model2.enabled", decode.symbologies.qrCode.model2.enabled);
        map.put("decode.symbologies.qrCode.model2.versionMin", decode.symbologies.qrCode.model2.versionMin);
        map.put("decode.symbologies.qrCode.model2.versionMax", decode.symbologies.qrCode.model2.versionMax);

        map.put("decode.symbologies.microQr.enabled", decode.symbologies.microQr.enabled);
        map.put("decode.symbologies.microQr.versionMin", decode.symbologies.microQr.versionMin);
        map.put("decode.symbologies.microQr.versionMax", decode.symbologies.microQr.versionMax);

        map.put("decode.symbologies.sqrc.enabled", decode.symbologies.sqrc.enabled);
        map.put("decode.symbologies.sqrc.versionMin", decode.symbologies.sqrc.versionMin);
        map.put("decode.symbologies.sqrc.versionMax", decode.symbologies.sqrc.versionMax);

        // The iQR keys keep the "iQrCode" prefix used by convertFromMap, not the field name
        // iqrCode.
        map.put("decode.symbologies.iQrCode.enabled", decode.symbologies.iqrCode.enabled);
        map.put("decode.symbologies.iQrCode.splitMode", decode.symbologies.iqrCode.splitMode.getId());
        map.put("decode.symbologies.iQrCode.square.enabled", decode.symbologies.iqrCode.square.enabled);
        map.put("decode.symbologies.iQrCode.square.versionMin", decode.symbologies.iqrCode.square.versionMin);
        map.put("decode.symbologies.iQrCode.square.versionMax", decode.symbologies.iqrCode.square.versionMax);
        map.put("decode.symbologies.iQrCode.rectangle.enabled", decode.symbologies.iqrCode.rectangle.enabled);
        map.put("decode.symbologies.iQrCode.rectangle.versionMin", decode.symbologies.iqrCode.rectangle.versionMin);
        map.put("decode.symbologies.iQrCode.rectangle.versionMax", decode.symbologies.iqrCode.rectangle.versionMax);

        map.put("decode.symbologies.dataMatrix.enabled", decode.symbologies.dataMatrix.enabled);
        map.put("decode.symbologies.dataMatrix.square.enabled", decode.symbologies.dataMatrix.square.enabled);
        map.put("decode.symbologies.dataMatrix.square.codeNumberMin", decode.symbologies.dataMatrix.square.codeNumberMin);
        map.put("decode.symbologies.dataMatrix.square.codeNumberMax", decode.symbologies.dataMatrix.square.codeNumberMax);
        map.put("decode.symbologies.dataMatrix.rectangle.enabled", decode.symbologies.dataMatrix.rectangle.enabled);
        map.put("decode.symbologies.dataMatrix.rectangle.codeNumberMin", decode.symbologies.dataMatrix.rectangle.codeNumberMin);
        map.put("decode.symbologies.dataMatrix.rectangle.codeNumberMax", decode.symbologies.dataMatrix.rectangle.codeNumberMax);

        map.put("decode.symbologies.microPdf417.enabled", decode.symbologies.microPdf417.enabled);

        map.put("decode.symbologies.pdf417.enabled", decode.symbologies.pdf417.enabled);

        map.put("decode.symbologies.maxiCode.enabled", decode.symbologies.maxiCode.enabled);

        map.put("decode.symbologies.aztecCode.enabled", decode.symbologies.aztecCode.enabled);
        map.put("decode.symbologies.aztecCode.fullRange.enabled", decode.symbologies.aztecCode.fullRange.enabled);
        map.put("decode.symbologies.aztecCode.fullRange.layerMin", decode.symbologies.aztecCode.fullRange.layerMin);
        map.put("decode.symbologies.aztecCode.fullRange.layerMax", decode.symbologies.aztecCode.fullRange.layerMax);
        map.put("decode.symbologies.aztecCode.compact.enabled", decode.symbologies.aztecCode.compact.enabled);
        map.put("decode.symbologies.aztecCode.compact.layerMin", decode.symbologies.aztecCode.compact.layerMin);
        map.put("decode.symbologies.aztecCode.compact.layerMax", decode.symbologies.aztecCode.compact.layerMax);

        // Multi-line mode writes one enabled flag, then six keys per slot, for the slots in order
        // "1st", "2nd" and "3rd".
        map.put("decode.multiLineMode.enabled", decode.multiLineMode.enabled);
        // The slot type is written as its getId() value, which convertFromMap maps back through
        // its 0 to 9 table.
        map.put("decode.multiLineMode.1st.symbologyType", decode.multiLineMode.symbology1st.symbologyType.getId());
        map.put("decode.multiLineMode.1st.firstCharacter", decode.multiLineMode.symbology1st.firstCharacter);
        map.put("decode.multiLineMode.1st.secondCharacter", decode.multiLineMode.symbology1st.secondCharacter);
        map.put("decode.multiLineMode.1st.startStopCharacter", decode.multiLineMode.symbology1st.startStopCharacter);
        // A lengthMin of 0 is replaced by a per-type minimum: 4 for ITF and Codabar, 3 for STF and
        // 1 for any other type. A nonzero value passes through. For example, CODABAR with 0 writes
        // 4, CODE39 with 0 writes 1, and ITF with 8 writes 8. The field itself keeps its 0.
        map.put("decode.multiLineMode.1st.lengthMin", (decode.multiLineMode.symbology1st.lengthMin == 0) ?
                (decode.multiLineMode.symbology1st.symbologyType == MultiLineSymbology.MultiLineSymbologyType.INTERLEAVED2OF5 ||
                        decode.multiLineMode.symbology1st.symbologyType == MultiLineSymbology.MultiLineSymbologyType.CODABAR) ? 4 :
                        (decode.multiLineMode.symbology1st.symbologyType == MultiLineSymbology.MultiLineSymbologyType.STANDARD2OF5) ? 3 : 1 :
                decode.multiLineMode.symbology1st.lengthMin);
        // lengthMax has no such substitution, so a 0 here is written as 0.
        map.put("decode.multiLineMode.1st.lengthMax", decode.multiLineMode.symbology1st.lengthMax);
        map.put("decode.multiLineMode.1st.verifyCheckDigit", decode.multiLineMode.symbology1st.verifyCheckDigit);

        map.put("decode.multiLineMode.2nd.symbologyType", decode.multiLineMode.symbology2nd.symbologyType.getId());
        map.put("decode.multiLineMode.2nd.firstCharacter", decode.multiLineMode.symbology2nd.firstCharacter);
        map.put("decode.multiLineMode.2nd.secondCharacter", decode.multiLineMode.symbology2nd.secondCharacter);
        map.put("decode.multiLineMode.2nd.startStopCharacter", decode.multiLineMode.symbology2nd.startStopCharacter);
        // The second slot applies the same zero substitution. For example, STANDARD2OF5 with
        // lengthMin 0 writes 3, and EAN8 with lengthMin 0 writes 1.
        map.put("decode.multiLineMode.2nd.lengthMin", (decode.multiLineMode.symbology2nd.lengthMin == 0) ?
                (decode.multiLineMode.symbology2nd.symbologyType == MultiLineSymbology.MultiLineSymbologyType.INTERLEAVED2OF5 ||
                        decode.multiLineMode.symbology2nd.symbologyType == MultiLineSymbology.MultiLineSymbologyType.CODABAR) ? 4 :
                        (decode.multiLineMode.symbology2nd.symbologyType == MultiLineSymbology.MultiLineSymbologyType.STANDARD2OF5) ? 3 : 1 :
                decode.multiLineMode.symbology2nd.lengthMin);
        map.put("decode.multiLineMode.2nd.lengthMax", decode.multiLineMode.symbology2nd.lengthMax);
        map.put("decode.multiLineMode.2nd.verifyCheckDigit", decode.multiLineMode.symbology2nd.verifyCheckDigit);

        map.put("decode.multiLineMode.3rd.symbologyType", decode.multiLineMode.symbology3rd.symbologyType.getId());
        map.put("decode.multiLineMode.3rd.firstCharacter", decode.multiLineMode.symbology3rd.firstCharacter);
        map.put("decode.multiLineMode.3rd.secondCharacter", decode.multiLineMode.symbology3rd.secondCharacter);
        map.put("decode.multiLineMode.3rd.startStopCharacter", decode.multiLineMode.symbology3rd.startStopCharacter);
        // The third slot applies it too. A NONE slot with lengthMin 0 writes 1, because NONE falls
        // to the final branch.
        map.put("decode.multiLineMode.3rd.lengthMin", (decode.multiLineMode.symbology3rd.lengthMin == 0) ?
                (decode.multiLineMode.symbology3rd.symbologyType == MultiLineSymbology.MultiLineSymbologyType.INTERLEAVED2OF5 ||
                        decode.multiLineMode.symbology3rd.symbologyType == MultiLineSymbology.MultiLineSymbologyType.CODABAR) ? 4 :
                        (decode.multiLineMode.symbology3rd.symbologyType == MultiLineSymbology.MultiLineSymbologyType.STANDARD2OF5) ? 3 : 1 :
                decode.multiLineMode.symbology3rd.lengthMin);
        map.put("decode.multiLineMode.3rd.lengthMax", decode.multiLineMode.symbology3rd.lengthMax);
        map.put("decode.multiLineMode.3rd.verifyCheckDigit", decode.multiLineMode.symbology3rd.verifyCheckDigit);

        // The editing flags are written as boxed Booleans under the same keys convertFromMap
        // reads.
        map.put("editing.ean13.reportCheckDigit", editing.ean13.reportCheckDigit);
        map.put("editing.upcA.reportCheckDigit", editing.upcA.reportCheckDigit);
        map.put("editing.upcA.addLeadingZero", editing.upcA.addLeadingZero);
        map.put("editing.ean8.reportCheckDigit", editing.ean8.reportCheckDigit);
        map.put("editing.ean8.convertToEan13", editing.ean8.convertToEan13);
        map.put("editing.upcE.reportCheckDigit", editing.upcE.reportCheckDigit);
        map.put("editing.upcE.addLeadingZero", editing.upcE.addLeadingZero);
        map.put("editing.upcE.convertToUpcA", editing.upcE.convertToUpcA);
        map.put("editing.upcE.reportNumberSystemCharacterOfConvertedUpcA", editing.upcE.reportNumberSystemCharacterOfConvertedUpcA);
        map.put("editing.code39.reportCheckDigit", editing.code39.reportCheckDigit);
        map.put("editing.code39.reportStartStopCharacter", editing.code39.reportStartStopCharacter);
        map.put("editing.codabar.reportCheckDigit", editing.codabar.reportCheckDigit);
        map.put("editing.codabar.reportStartStopCharacter", editing.codabar.reportStartStopCharacter);
        // The key keeps the lowercase spelling "convertToUppercase" that convertFromMap expects.
        map.put("editing.codabar.convertToUppercase", editing.codabar.convertToUpperCase);
        map.put("editing.itf.reportCheckDigit", editing.itf.reportCheckDigit);
        map.put("editing.stf.reportCheckDigit", editing.stf.reportCheckDigit);
        // The two SQRC choices are written through getId(). convertFromMap reads ids 0 and 1 for
        // each.
        map.put("editing.sqrc.incorrectKeyDecode", editing.sqrc.incorrectKeyDecode.getId());
        map.put("editing.sqrc.correctKeyDecode", editing.sqrc.correctKeyDecode.getId());
    }

    /**
     * Returns a new HashMap on every call, so changing it never affects this object. The map is
     * empty unless Utils.isSystemApp() returns true, and the caller gets no other signal that the
     * settings were left out.
     */
    public Map<String, Object> getMap() {
        Map<String, Object> map = new HashMap<>();
        // Only a true result fills the map. Otherwise convertToMap is skipped entirely and no
        // exception is thrown.
        if (Utils.isSystemApp()) {
            convertToMap(map);
        }
        // The map is returned either filled with every key or empty, never partly filled, unless
        // convertToMap throws partway through.
        return map;
    }
}
