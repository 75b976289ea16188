/*
 * Stand-in for the handheld barcode SDK's notification settings (sound, vibration and LED), a vendor library that no registry serves. The
 * settings hold Java's defaults; each enum's id is its position.
 */
package com.mellerix.bhtsdk.barcode;

import java.util.Objects;

public class NotificationSettings {
    public enum UsageType { RINGTONE, MEDIA, ALARM;
        public int getId() { return ordinal(); } }

    public static class Sound {
        public boolean enabled;
        public UsageType usageType = UsageType.RINGTONE;
        public String goodDecodeFilePath;
    }

    public static class Switch {
        public boolean enabled;
    }

    public Sound sound = new Sound();
    public Switch vibrate = new Switch();
    public Switch led = new Switch();

    static NotificationSettings requireNonNull(NotificationSettings settings) {
        Objects.requireNonNull(settings, "notification settings must not be null.");
        Objects.requireNonNull(settings.sound, "sound must not be null.");
        Objects.requireNonNull(settings.sound.usageType, "usageType must not be null.");
        Objects.requireNonNull(settings.vibrate, "vibrate must not be null.");
        Objects.requireNonNull(settings.led, "led must not be null.");
        return settings;
    }
}
