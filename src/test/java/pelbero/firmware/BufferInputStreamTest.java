package pelbero.firmware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;

public class BufferInputStreamTest {
    @Test
    public void readsSignedFieldsInEitherByteOrderAndReturnsToMarks() throws IOException {
        byte[] data = {1, 2, 3, 4, (byte) 0x80, 0, 0, 0, 0, 0, 0, (byte) 0xff};
        BufferInputStream in = new BufferInputStream(new ByteArrayInputStream(data));
        in.mark(0);
        assertEquals(0x01020304, in.readInt(true, null));
        assertEquals(0xff00000000000080L, in.readLong(false, (buf, off, len) -> buf[off] == (byte) 0x80 && len == 8));
        assertEquals(0, in.available());
        in.reset();
        assertEquals(0x04030201, in.readInt(false, null));

        try {
            in.readInt(true, (buf, off, len) -> false);
            fail();
        } catch (IOException e) {
            assertEquals("Sign failure", e.getMessage());
        }
        assertEquals("a refused field stays unread", 4, in.getPosition());
        in.setPosition(8);
        try {
            in.readLong(true, null);
            fail();
        } catch (IOException e) {
            assertEquals("Data not enough", e.getMessage());
        }
    }
}
