package lib.verify;

import java.io.IOException;
import java.io.InputStream;

import app.firmware.FirmwareImage;
import pelbero.firmware.FirmwareReader;
import pelbero.firmware.FirmwareTree;

/** Tells whether a stream holds a whole firmware package with Bluetooth-module firmware. */
public final class FirmwareChecker {
    private FirmwareChecker() {
    }

    public static boolean check(InputStream input) throws IOException {
        FirmwareReader reader = new FirmwareReader(input);
        if (!reader.isValid()) {
            return false;
        }
        boolean[] found = {false};
        FirmwareTree.visitAll(new FirmwareImage(reader.getImage()), section -> {
            switch (section.getType()) {
                case FIRMWARE_IH45_BLE:
                case FIRMWARE_IH45_BLE_3_2:
                case FIRMWARE_SILION_IH25_FOTA:
                    found[0] = true;
                    break;
                default:
                    break;
            }
        });
        return found[0];
    }
}
