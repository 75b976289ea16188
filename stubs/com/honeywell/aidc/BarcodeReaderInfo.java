package com.honeywell.aidc;

/** Stand-in (see AidcManager): a device connected to the scanner service, known by its name. */
public class BarcodeReaderInfo {
    private final String name;

    BarcodeReaderInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
