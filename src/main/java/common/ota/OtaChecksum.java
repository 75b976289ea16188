package common.ota;

import java.io.IOException;
import java.io.InputStream;

import pelbero.firmware.FirmwareReader;

/** Checks that an OTA file is a whole firmware package: its checksum matches its content. */
public final class OtaChecksum {
    private OtaChecksum() {
    }

    /** False too when the stream cannot be read. */
    public static boolean verify(InputStream input) {
        try {
            return new FirmwareReader(input).isValid();
        } catch (IOException e) {
            return false;
        }
    }
}
