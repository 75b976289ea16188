package common.usb;

/** The RFID device could not do what was asked. */
public class DeviceException extends Exception {
    public DeviceException(String message) {
        super(message);
    }
}
