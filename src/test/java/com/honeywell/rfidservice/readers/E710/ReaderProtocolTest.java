package com.honeywell.rfidservice.readers.E710;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.honeywell.rfidservice.rfid.Gen2;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import app.comm.BaseCommunication.ParseResult;
import app.rfid.ReaderException;

public class ReaderProtocolTest {
    @Test
    public void framesCarryTheirChecksumAndAreFoundByIt() {
        byte[] frame = ReaderProtocol.buildSetRfFrequency(FrequencyBand.Europe).encode();
        assertArrayEquals(new byte[] {(byte) 0xA5, 0, 3, 2, Cmd.MID_CFG_READER_RF_FREQ.value(), 2}, Arrays.copyOf(frame, 6));

        byte[] stream = new byte[frame.length + 2];
        stream[0] = 0x11;
        System.arraycopy(frame, 0, stream, 1, frame.length);
        ParseResult found = ReaderProtocol.findFrame(stream, 0, stream.length);
        assertTrue(found.complete);
        assertEquals(1, found.offset);
        assertEquals(frame.length, found.length);

        ParseResult partial = ReaderProtocol.findFrame(stream, 0, frame.length - 1);
        assertFalse(partial.complete);
        assertEquals("a partial frame is kept from its head", 1, partial.offset);

        stream[6] ^= 1;
        assertFalse("a damaged frame fails its checksum", ReaderProtocol.findFrame(stream, 0, stream.length).complete);
        assertNull("a cut reply", ReaderProtocol.parseResponse(new byte[] {(byte) 0xA5, 0, 6, 0x10, 0, 0, 3}));
    }

    @Test
    public void aFilterIsSentAlikeEachTime() throws ReaderException {
        ReaderProtocol.Filters filters = new ReaderProtocol.Filters();
        ReaderProtocol.Filters.Filter filter = new ReaderProtocol.Filters.Filter();
        filter.data = "ABC";
        filters.addFilter(filter);
        byte[] first = ReaderProtocol.buildSetFilter(filters).encode();
        assertArrayEquals("a retry sends the same 12 bits", first, ReaderProtocol.buildSetFilter(filters).encode());
    }

    private static boolean hasParam(byte[] frame, int id, byte... value) {
        for (int at = 5; at + value.length < frame.length - 2; at++) {
            if (frame[at] == id && Arrays.equals(value, Arrays.copyOfRange(frame, at + 1, at + 1 + value.length))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void antennasOneToEightAreABitmaskAndNineToTwentyFourAParameter() throws ReaderException {
        ReaderProtocol.ReadParams read = new ReaderProtocol.ReadParams();
        read.antennaIds.addAll(List.of(1, 3, 10));
        byte[] readFrame = ReaderProtocol.buildReadTag(read).encode();
        assertEquals(0x05, readFrame[5]);
        assertTrue(hasParam(readFrame, 10, (byte) 0, (byte) 2));

        ReaderProtocol.WriteParams write = new ReaderProtocol.WriteParams();
        write.antennaIds.add(24);
        write.data = new byte[2];
        assertTrue(hasParam(ReaderProtocol.buildWriteTag(write).encode(), 4, (byte) 0x80, (byte) 0));

        ReaderProtocol.LockParams lock = new ReaderProtocol.LockParams();
        lock.antennaIds.add(9);
        assertTrue(hasParam(ReaderProtocol.buildLockTag(lock).encode(), 3, (byte) 0, (byte) 1));

        ReaderProtocol.KillParams kill = new ReaderProtocol.KillParams();
        kill.antennaIds.add(16);
        kill.password = new byte[4];
        assertTrue(hasParam(ReaderProtocol.buildKillTag(kill).encode(), 3, (byte) 0, (byte) 0x80));
        kill.password = new byte[3];
        assertNull("a kill password is 4 bytes", ReaderProtocol.buildKillTag(kill));
    }

    @Test
    public void errorRepliesAndOtherCodesAreRefused() throws ReaderException {
        byte[] request = ReaderProtocol.buildLockTag(new ReaderProtocol.LockParams()).encode();
        byte[] error = {(byte) 0xA5, 0, 6, 0x10, 0, 0, 3, 2, Cmd.MID_LOCK_EPC_TAG.value(), 0, 0};
        assertTrue(ReaderProtocol.isResponseMatch(request, error));
        error[3] = 0x32;
        assertFalse("a plain reply is no error", ReaderProtocol.isResponseMatch(request, error));

        ReaderProtocol.Frame reply = ReaderProtocol.Frame.create();
        reply.code = Cmd.MID_QUERY_READER_RF_FREQ.value();
        reply.payload = new byte[] {99};
        try {
            ReaderProtocol.parseFrequencyBand(reply);
            fail("no band 99");
        } catch (ReaderException expected) {
        }
        reply.code = Cmd.MID_QUERY_READER_POWER.value();
        assertNull("an odd power list", ReaderProtocol.parseReaderPower(reply));
        reply.payload = new byte[] {0, 30};
        assertNull("no antenna 0", ReaderProtocol.parseReaderPower(reply));
        assertEquals(3, ReaderProtocol.LockParams.lockTypeIndex(Gen2.LockType.PERMANENT_LOCK));
    }
}
