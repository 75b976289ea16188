/*
 * Stand-in for the handheld barcode SDK's scan settings (trigger, light, marker and side-light modes), a vendor library that no registry serves. The
 * settings hold Java's defaults; each enum's id is its position.
 */
package com.mellerix.bhtsdk.barcode;

import java.util.Objects;

public class ScanSettings {
    public enum TriggerMode { AUTO_OFF, MOMENTARY, ALTERNATE, CONTINUOUS, TRIGGER_RELEASE, ONE_SHOT;
        public int getId() { return ordinal(); } }

    public enum LightMode { AUTO, ALWAYS_ON, OFF;
        public int getId() { return ordinal(); } }

    public enum MarkerMode { NORMAL, AHEAD, OFF;
        public int getId() { return ordinal(); } }

    public enum SideLightMode { OFF, ON;
        public int getId() { return ordinal(); } }

    public TriggerMode triggerMode = TriggerMode.AUTO_OFF;
    public LightMode lightMode = LightMode.AUTO;
    public MarkerMode markerMode = MarkerMode.NORMAL;
    public SideLightMode sideLightMode = SideLightMode.OFF;

    static ScanSettings requireNonNull(ScanSettings settings) {
        Objects.requireNonNull(settings, "scan settings must not be null.");
        Objects.requireNonNull(settings.triggerMode, "triggerMode must not be null.");
        Objects.requireNonNull(settings.lightMode, "lightMode must not be null.");
        Objects.requireNonNull(settings.markerMode, "markerMode must not be null.");
        Objects.requireNonNull(settings.sideLightMode, "sideLightMode must not be null.");
        return settings;
    }
}
