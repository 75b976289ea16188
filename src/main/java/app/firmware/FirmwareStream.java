package app.firmware;

import android.content.Context;
import android.net.Uri;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/** The bytes of one section of a package file; the file is opened at the first read. */
public class FirmwareStream extends InputStream {
    private final Context context;
    private final Uri uri;
    private final int start;
    private int remaining;
    private InputStream input;

    public FirmwareStream(Context context, Uri uri, int start, int size) {
        this.context = context;
        this.uri = uri;
        this.start = start;
        this.remaining = size;
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        return read(one, 0, 1) < 0 ? -1 : one[0] & 255;
    }

    @Override
    public int read(byte[] bytes, int offset, int length) throws IOException {
        if (input == null) {
            input = context.getContentResolver().openInputStream(uri);
            for (long skipped = 0; skipped < start; ) {
                long count = input.skip(start - skipped);
                if (count <= 0) {
                    throw new EOFException("Section starts past the end of the file");
                }
                skipped += count;
            }
        }
        if (remaining <= 0) {
            return -1;
        }
        int count = input.read(bytes, offset, Math.min(length, remaining));
        if (count > 0) {
            remaining -= count;
        }
        return count;
    }

    @Override
    public void close() throws IOException {
        if (input != null) {
            input.close();
        }
    }
}
