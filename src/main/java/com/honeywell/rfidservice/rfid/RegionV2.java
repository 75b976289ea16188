package com.honeywell.rfidservice.rfid;

/** A region as a reader module lists it, with the Region it stands for. */
public interface RegionV2 {
    Region toRegion();
}
