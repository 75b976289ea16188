package com.honeywell.rfidservice;

import com.honeywell.rfidservice.rfid.Region;

/** A part of the world, with the reader regions whose regulations it holds, in this order. */
public enum RegulatoryRegion {
    AMERICAS(Region.NA, Region.Brazil, Region.Chile, Region.Peru, Region.VenezuelaRB),
    EUROPE(Region.Europe, Region.Russian),
    AFRICA(Region.Algeria, Region.Morocco, Region.SouthAfrica),
    ASIA(Region.China, Region.Bangladesh, Region.BruneiDarussalam, Region.HongKong, Region.India, Region.Indonesia,
            Region.Israel, Region.Korea, Region.Malaysia, Region.Singapore, Region.Taiwan, Region.Thailand,
            Region.Vietnam, Region.Japan),
    OCEANIA(Region.ANZ);

    private final Region[] regions;

    RegulatoryRegion(Region... regions) {
        this.regions = regions;
    }

    public Region[] getRegions() {
        return regions.clone();
    }
}
