package com.honeywell.rfidservice.readers.E710;

import static org.junit.Assert.assertEquals;

import com.honeywell.rfidservice.rfid.TagReadData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import app.channel.Channel;

public class E710CommunicatorTest {
    private static byte[] tagReport(int epc) {
        ReaderProtocol.Frame frame = ReaderProtocol.Frame.create();
        frame.flags = 0x12;
        frame.code = Cmd.MID_READ_EPC_TAG.value();
        frame.payload = new byte[] {0, 2, 0x30, (byte) epc, 0x08, 0, 1, 1, (byte) 0xF0, 0x60};
        return frame.encode();
    }

    @Test
    public void cutsTagReportsOutOfNoiseAndAnyChunking() {
        E710Communicator comm = new E710Communicator(new Channel(null));
        List<String> epcs = new ArrayList<>();
        comm.addResponseListener(tags -> {
            for (TagReadData tag : tags) {
                epcs.add(tag.getEpcHexStr() + " " + tag.getRssi());
            }
        });
        byte[] first = tagReport(1);
        byte[] second = tagReport(2);
        byte[] chunk = {0x00, (byte) 0xA5, (byte) 0x80, 0x7F};
        comm.onReceived(chunk, chunk.length);
        comm.onReceived(first, 5);
        byte[] rest = new byte[first.length - 5 + second.length + 1];
        System.arraycopy(first, 5, rest, 0, first.length - 5);
        System.arraycopy(second, 0, rest, first.length - 5, second.length);
        rest[rest.length - 1] = (byte) 0xA5;
        comm.onReceived(rest, rest.length);
        assertEquals(Arrays.asList("3001 -40", "3002 -40"), epcs);
    }
}
