/*
 * Holds process-wide device settings in static fields: the connection type and a serial port path
 * built from a port index.
 */
package com.honeywell.rfidservice;

public class DeviceConfig {
    public static int deviceNumber;
    private static DeviceType deviceType;
    private static int portIndex;

    public static void setDeviceType(DeviceType deviceType) {
        DeviceConfig.deviceType = deviceType;
    }

    /**
     * With no type set, both this check and isUsb return false.
     */
    public static boolean isSerial() {
        return deviceType == DeviceType.DEVICE_TYPE_SERIAL;
    }

    public static boolean isUsb() {
        return deviceType == DeviceType.DEVICE_TYPE_USB;
    }

    /**
     * Index 0 gives the bare path; index 2, for example, gives the same path with ":2" appended.
     */
    public static String getPortPath() {
        if (portIndex == 0)
            return "/dev/ttyMSM1";

        return "/dev/ttyMSM1" + ":" + portIndex;
    }
}
