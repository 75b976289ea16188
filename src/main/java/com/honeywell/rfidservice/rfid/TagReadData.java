/*
 * Holds one tag read, built from any of three reader-side record types and exposed only through
 * getters. Each constructor fills the same fields: EPC, antenna, read count, RSSI, frequency,
 * time, extra data and PC. The rest of the code therefore sees one format whatever reader produced
 * the read.
 */
package com.honeywell.rfidservice.rfid;

import com.honeywell.rfidservice.readers.E710.TagData;
import com.honeywell.rfidservice.utils.ByteUtils;

import java.util.Date;

import pelbero.reader2.TagIdentity;
import pelbero.reader2.TagRecord;

public class TagReadData {

    private int antenna;
    private String epcHexStr;
    private int readCount;
    private int rssi;
    private int frequency;
    private Date time;
    private int protocol;
    private byte[] additionData;
    private byte[] pc;
    /**
     * Only the TagRecord and TagData constructors set this; it stays null for the third source.
     */
    private TagIdentity epcSource;

    TagReadData(TagRecord src) {
        this.additionData = null;
        this.pc = null;
        epcHexStr = src.getEpc().getHex();
        epcSource = src.getEpc();
        antenna = src.getAntenna();
        readCount = src.getReadCount();
        rssi = src.getRssi();
        frequency = src.getFrequency();
        time = src.getTime();
        protocol = src.getProtocol();
        additionData = src.getAdditionData();
        pc = src.getPc();
    }

    TagReadData(com.uhf.api.cls.a.a_2 src) {
        if (src != null) {
            epcHexStr = com.uhf.api.cls.a.l(src.j);
            antenna = src.a;
            readCount = src.l;
            rssi = src.m;
            frequency = src.b;
            time = new Date(src.c);
            additionData = src.e;
            pc = src.h;

            // A positive src.d replaces additionData with a new array holding only its first src.d
            // bytes; otherwise src.e is kept as is. Protocol and epcSource are never set here, and
            // a null src leaves every field at its default.
            if (src.d > 0) {
                byte[] data = new byte[src.d];
                System.arraycopy(additionData, 0, data, 0, src.d);
                additionData = data;
            }
        }
    }

    public TagReadData(TagData tagData) {
        this.additionData = null;
        this.pc = null;
        epcSource = TagIdentity.fromRaw(tagData.epc,false);
        antenna = tagData.antId;
        readCount = tagData.count;
        rssi = (int)tagData.rssi;
        frequency = tagData.frequency;
        time = new Date(tagData.time);
        // Protocol is fixed at 0 for this source.
        protocol = 0;
        additionData = tagData.additionData;
        pc = ByteUtils.short2byte(tagData.pc, true);
        epcHexStr = ByteUtils.bytes2HexStr_v3(tagData.epc);
    }

    public byte[] getAdditionData() {
        return additionData;
    }

    public int getAntenna() {
        return antenna;
    }

    public String getEpcHexStr() {
        return epcHexStr;
    }

    public int getEpcLen(){
        if (pc == null) return 0;

        // The top five bits of the 16-bit PC word hold the EPC length in words. For example, a PC
        // value of 0x3000 gives 12288 >> 11 = 6. The 0xFFFF mask keeps a negative short from
        // sign-extending into the result.
        return (ByteUtils.bytes2Short(pc, true) & 0xFFFF ) >> 11;
    }

    public int getFrequency() {
        return frequency;
    }

    public byte[] getPc() {
        return pc;
    }

    public int getReadCount() {
        return readCount;
    }

    public int getRssi() {
        return rssi;
    }

    public Date getTime() {
        return time;
    }

}
