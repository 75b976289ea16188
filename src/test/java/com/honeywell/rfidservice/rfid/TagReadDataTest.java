package com.honeywell.rfidservice.rfid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.honeywell.rfidservice.readers.E710.TagData;
import com.uhf.api.cls.a;

import java.util.Date;

import org.junit.Test;

import pelbero.reader2.TagRecord;

public class TagReadDataTest {
    private static final byte[] EPC = {(byte) 0xe2, 0x00, 0x34, 0x12};

    @Test
    public void eachReaderReportReadsAsTheSameTag() {
        TagData e710 = new TagData();
        e710.epc = EPC;
        e710.pc = 0x3000;
        e710.antId = 1;
        e710.count = 3;
        e710.rssi = -61.5f;
        e710.frequency = 915250;
        e710.time = 1000;
        TagReadData fromE710 = new TagReadData(e710);
        assertEquals("E2003412", fromE710.getEpcHexStr());
        assertEquals("PC 0x3000 means 6 words of EPC", 6, fromE710.getEpcLen());
        assertEquals(-61, fromE710.getRssi());
        assertEquals(new Date(1000), fromE710.getTime());

        TagReadData fromRecord = new TagReadData(new TagRecord(EPC, null, new byte[] {0x30, 0}, 1, 3, -61, 915250, new Date(1000), 0));
        assertEquals("E2003412", fromRecord.getEpcHexStr());
        assertEquals(6, fromRecord.getEpcLen());
        assertEquals(915250, fromRecord.getFrequency());

        a.a_2 serial = new a().new a_2();
        serial.j = EPC;
        serial.h = new byte[] {(byte) 0x80, 0};
        serial.e = new byte[] {1, 2, 3, 4};
        serial.d = 2;
        serial.l = 3;
        TagReadData fromSerial = new TagReadData(serial);
        assertEquals("E2003412", fromSerial.getEpcHexStr());
        assertEquals("the PC's top bit is no sign", 16, fromSerial.getEpcLen());
        assertArrayEquals("embedded data cut to its length", new byte[] {1, 2}, fromSerial.getAdditionData());
        assertEquals(3, fromSerial.getReadCount());
    }
}
