package pelbero.firmware;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

/**
 * Reads the fields of a firmware package: big-endian ints, and UTF-8 strings after their length
 * as an int. The whole stream is read into memory at the first field.
 */
public class InputReader {
    private final InputStream input;
    private BufferInputStream buffer;

    public InputReader(InputStream input) {
        this.input = input;
    }

    BufferInputStream buffer() throws IOException {
        if (buffer == null) {
            buffer = new BufferInputStream(input);
        }
        return buffer;
    }

    public int readInt() throws IOException {
        return buffer().readInt(true, null);
    }

    public String readString() throws IOException {
        int length = readInt();
        if (length < 0 || length > buffer().available()) {
            throw new IOException("Data not enough");
        }
        byte[] text = new byte[length];
        buffer().read(text, 0, length);
        return new String(text, StandardCharsets.UTF_8);
    }

    /** CRC-32 of the bytes from here to the end; the position stays. */
    public int checksumOfRest() throws IOException {
        byte[] rest = new byte[buffer().available()];
        buffer().mark(rest.length);
        buffer().read(rest, 0, rest.length);
        buffer().reset();
        CRC32 crc = new CRC32();
        crc.update(rest);
        return (int) crc.getValue();
    }
}
