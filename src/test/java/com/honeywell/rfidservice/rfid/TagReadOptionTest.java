package com.honeywell.rfidservice.rfid;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TagReadOptionTest {
    @Test
    public void packsTheChosenFieldsAndStopPercentEachTime() {
        TagReadOption option = new TagReadOption();
        option.setReadCount(true);
        option.setRssi(true);
        option.setData(true);
        option.setStopPercent(50);
        assertEquals(0x01 | 0x02 | 0x80 | 50 << 8, option.getFlags());

        option.setRssi(false);
        option.setTimestamp(true);
        assertEquals(0x01 | 0x10 | 0x80 | 50 << 8, option.getFlags());
    }
}
