package com.honeywell.rfidservice;

/** The sled's beep volume, from silent to loudest. */
public enum ReaderVolume {
    MUTE,
    LOW,
    MEDIUM,
    HIGH
}
