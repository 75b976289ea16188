package pelbero.firmware;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import app.firmware.FirmwareType;

/**
 * Parses a firmware package. Its layout, in InputReader's fields:
 * <pre>
 * int     magic "FWPK" (0x4657504B)
 * int     CRC-32 of every byte after this field
 * string  family: E710 or Silion
 * int     count of top sections, then each section:
 *           string type (a FirmwareType name), int start, int size (the section's bytes, by
 *           offset in the file), int count of attributes, then each as string key, string value,
 *           int count of child sections, then each child
 * the sections' bytes
 * </pre>
 */
public class FirmwareReader extends InputReader {
    private static final int MAGIC = 0x4657504B;
    private FirmwareImage image;

    public FirmwareReader(InputStream input) {
        super(input);
    }

    /**
     * True when the package is whole and of a known family and section types. A stream that
     * cannot be read throws.
     */
    public boolean isValid() throws IOException {
        buffer();
        try {
            int magic = readInt();
            int checksum = readInt();
            if (magic != MAGIC || checksum != checksumOfRest()) {
                return false;
            }
            FirmwareImage read = new FirmwareImage();
            read.family = app.firmware.FirmwareImage.Family.valueOf(readString());
            readItems(read.items);
            image = read;
            return true;
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
    }

    /** The package isValid read, or null before it or when it was not valid. */
    public FirmwareImage getImage() {
        return image;
    }

    private void readItems(List<FirmwareItem> items) throws IOException {
        for (int count = readInt(); count > 0; count--) {
            FirmwareItem item = new FirmwareItem();
            item.type = FirmwareType.valueOf(readString());
            item.start = readInt();
            item.size = readInt();
            for (int attributes = readInt(); attributes > 0; attributes--) {
                item.attributes.put(readString(), readString());
            }
            readItems(item.children);
            items.add(item);
        }
    }
}
