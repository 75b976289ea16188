package rfid.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import app.channel.Channel;
import app.comm.Communicator;
import app.rfid.ReaderModel;

public class DefaultReaderTest {
    /** The serial module's answer to the probe: FF, length 2, command 3, status 0, data AB CD, CRC. */
    private static final byte[] REPLY = {-1, 2, 3, 0, 0, (byte) 0xab, (byte) 0xcd, 0x11, (byte) 0xe5};

    private final DefaultReader reader = new DefaultReader(new Channel(null));

    @Test
    public void probesTheSerialModuleAndKnowsItsReply() {
        byte[] probe = reader.readRawResponse(0);
        assertEquals(32, probe.length);
        assertArrayEquals(new byte[] {-1, 0, 3, 29, 12}, Arrays.copyOfRange(probe, 27, 32));
        assertNull(reader.readRawResponse(1));
        assertEquals(ReaderModel.SILION, reader.getDeviceInfo());

        Communicator.ReaderSettings settings = reader.parseSettings(REPLY);
        assertTrue(settings.enabled);
        assertEquals(0, settings.retries);
        assertEquals(9, settings.timeout);
    }

    @Test
    public void findsTheReplyBehindOtherBytesAndWaitsForAWholeOne() {
        byte[] late = new byte[REPLY.length + 3];
        late[0] = 0x10;
        late[1] = 0x20;
        late[2] = 0x30;
        System.arraycopy(REPLY, 0, late, 3, REPLY.length);
        Communicator.ReaderSettings settings = reader.parseSettings(late);
        assertTrue(settings.enabled);
        assertEquals(3, settings.retries);

        Communicator.ReaderSettings partial = reader.parseSettings(Arrays.copyOf(REPLY, REPLY.length - 1));
        assertFalse("a reply missing its last CRC byte is not complete yet", partial.enabled);
        assertEquals(0, partial.retries);
        assertEquals(REPLY.length - 1, partial.timeout);

        byte[] damaged = REPLY.clone();
        damaged[5] ^= 1;
        assertFalse("a damaged reply fails its CRC", reader.parseSettings(damaged).enabled);
    }
}
