package com.honeywell.rfidservice.rfid;

/** Installs a created reader into the RfidReader the service hands out; null releases the one it holds. */
public class RawReaderSetter {
    private final RfidReader reader;

    public RawReaderSetter(RfidReader reader) {
        this.reader = reader;
    }

    public void apply(Object raw) {
        reader.replaceDelegate((RfidReaderApi) raw);
    }
}
