package lib.api;

import common.usb.DeviceException;

/** The sled's firmware is too old for the command asked of it. */
public class FirmwareUpdateException extends DeviceException {
    public FirmwareUpdateException(String message) {
        super(message);
    }
}
