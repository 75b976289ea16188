package rfid.serial;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in: the R902 UHF module (a device) behind the serial link, answering the frames
 * pelbero.reader2.Reader sends (AA, length, command, data, CRC) with AA, length, command, a status
 * byte, data, CRC. It keeps the power, region or frequency list, and session it is given, reports
 * its version, inventories the tags in its field and hands them out by fetches, and reads, writes,
 * locks and kills tag memory. A tag operation addresses the first tag that its filter (bank, bit
 * pointer, bit count, mask) selects. Status codes are the driver's: 01 no tag, 02 bad command,
 * 21 outside memory, 22 tag locked, 50 wrong password.
 */
public class R902Module extends SerialModule {
    public byte[] version = {2, 1, 5};
    private int power = 20;
    private int region = 1;
    private int[] frequencies;
    private int session;
    private final List<Tag> found = new ArrayList<>();

    @Override
    protected void answer(byte[] frame) {
        int command = frame[2] & 0xff;
        byte[] d = Arrays.copyOfRange(frame, 3, frame.length - 2);
        switch (command) {
            case 0x0F: // power, in dBm
                power = d[0];
                reply(command);
                break;
            case 0x41:
                reply(command, (byte) power);
                break;
            case 0x10: // region
                region = d[0];
                frequencies = null;
                reply(command);
                break;
            case 0x11: // a frequency list, kHz
                region = 0;
                frequencies = new int[d[0]];
                for (int i = 0; i < frequencies.length; i++) {
                    frequencies[i] = number(d, 1 + 4 * i, 4);
                }
                reply(command);
                break;
            case 0x42: // the region, or region 0, the channel count and each channel in 50 kHz
                if (frequencies == null) {
                    reply(command, (byte) region);
                } else {
                    byte[] data = new byte[2 + 2 * frequencies.length];
                    data[1] = (byte) frequencies.length;
                    for (int i = 0; i < frequencies.length; i++) {
                        data[2 + 2 * i] = (byte) (frequencies[i] / 50 >> 8);
                        data[3 + 2 * i] = (byte) (frequencies[i] / 50);
                    }
                    reply(command, data);
                }
                break;
            case 0x13:
                session = d[0];
                reply(command);
                break;
            case 0x43:
                reply(command, (byte) session);
                break;
            case 0x44:
                reply(command, version);
                break;
            case 0x06: // power enlarger off, on
            case 0x07:
            case 0x45: // into program mode
                reply(command);
                break;
            case 0x17: // network settings: kept, not answered
                break;
            case 0x22: // inventory: the tags the filter selects wait to be fetched
                found.clear();
                for (Tag tag : tags) {
                    if (selects(tag, d[2], d, 5)) {
                        found.add(tag);
                    }
                }
                if (found.isEmpty()) {
                    fail(command, 0x01);
                } else {
                    reply(command, (byte) 0, (byte) 0, (byte) 0, (byte) found.size());
                }
                break;
            case 0x29:
                fetch(command, number(d, 0, 2));
                break;
            case 0x28:
                tagOperation(command, d, d[2], 15);
                break;
            case 0x24:
                tagOperation(command, d, d[2], 15 + 2 * d[5]);
                break;
            case 0x25:
                tagOperation(command, d, d[2], 13);
                break;
            case 0x26:
                tagOperation(command, d, d[2], 10);
                break;
            default:
                fail(command, 0x02);
        }
    }

    /** Hands out as many waiting tags as fit a frame, each with the metadata the flags ask for. */
    private void fetch(int command, int flags) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(flags >> 8);
        out.write(flags);
        out.write(0);
        out.write(0);
        int count = 0;
        while (!found.isEmpty()) {
            Tag tag = found.get(0);
            ByteArrayOutputStream record = new ByteArrayOutputStream();
            if ((flags & 0x01) != 0) {
                record.write(0);
                record.write(1);
            }
            if ((flags & 0x02) != 0) {
                record.write(tag.rssi);
            }
            if ((flags & 0x04) != 0) {
                record.write(tag.antenna);
            }
            if ((flags & 0x08) != 0) { // the channel, least significant byte first
                int channel = frequencies == null ? 0 : frequencies[0];
                for (int i = 0; i < 4; i++) {
                    record.write(channel >> 8 * i);
                }
            }
            byte[] id = tag.idBytes();
            record.write(id.length >> 8);
            record.write(id.length);
            record.write(id, 0, id.length);
            if (out.size() + record.size() > 255) {
                break;
            }
            out.write(record.toByteArray(), 0, record.size());
            found.remove(0);
            count++;
        }
        byte[] data = out.toByteArray();
        data[2] = (byte) (found.isEmpty() ? 0 : 1);
        data[3] = (byte) count;
        reply(command, data);
    }

    /**
     * Read (28), write (24), lock (25) or kill (26) on the first tag the filter at filterAt
     * selects. Each frame starts with the time allowed (2), the filter bank (with the write mode in
     * bit 7) and two zero bytes.
     */
    private void tagOperation(int command, byte[] d, int filterBank, int filterAt) {
        Tag tag = null;
        for (Tag candidate : tags) {
            if (selects(candidate, filterBank & 0x7f, d, filterAt)) {
                tag = candidate;
                break;
            }
        }
        if (tag == null) {
            fail(command, 0x01);
            return;
        }
        if (command == 0x28) { // bank, word address (4), word count, password (4)
            byte[] memory = tag.banks[d[5]];
            int from = 2 * number(d, 6, 4);
            int to = from + 2 * d[10];
            if (to > memory.length) {
                fail(command, 0x21);
                return;
            }
            byte[] data = new byte[5 + to - from];
            System.arraycopy(tag.banks[1], 2, data, 3, 2);
            System.arraycopy(memory, from, data, 5, to - from);
            reply(command, data);
        } else if (command == 0x24) { // word count, words, bank, word address (4), password (4)
            int words = d[5];
            int bank = d[6 + 2 * words];
            int address = number(d, 7 + 2 * words, 4);
            int password = number(d, 11 + 2 * words, 4);
            int lockBit = bank == 0 ? (address < 2 ? 9 : 7) : 7 - 2 * bank;
            boolean secured = tag.password(1) != 0 && password == tag.password(1);
            if ((tag.lock >> lockBit & 1) != 0 && !secured) {
                fail(command, 0x22);
            } else if (2 * (address + words) > tag.banks[bank].length) {
                fail(command, 0x21);
            } else {
                System.arraycopy(d, 6, tag.banks[bank], 2 * address, 2 * words);
                reply(command);
            }
        } else if (command == 0x25) { // access password (4), mask (2), action (2)
            int password = number(d, 5, 4);
            if (tag.password(1) != 0 && password != tag.password(1)) {
                fail(command, 0x50);
                return;
            }
            int mask = number(d, 9, 2);
            tag.lock = tag.lock & ~mask | number(d, 11, 2) & mask;
            reply(command);
        } else { // kill password (4)
            if (tag.password(0) == 0 || number(d, 5, 4) != tag.password(0)) {
                fail(command, 0x50);
                return;
            }
            tags.remove(tag);
            reply(command);
        }
    }

    /**
     * Whether the tag's bank holds the filter's bits: bit pointer (4), bit count, mask. Banks are
     * coded 2 TID, 3 USER, 4 EPC; 0 is no filter.
     */
    private static boolean selects(Tag tag, int filterBank, byte[] d, int at) {
        if (filterBank == 0) {
            return true;
        }
        byte[] memory = tag.banks[filterBank == 4 ? 1 : filterBank];
        int pointer = number(d, at, 4);
        for (int i = 0; i < (d[at + 4] & 0xff); i++) {
            int bit = pointer + i;
            if (bit / 8 >= memory.length
                    || (memory[bit / 8] >> 7 - bit % 8 & 1) != (d[at + 5 + i / 8] >> 7 - i % 8 & 1)) {
                return false;
            }
        }
        return true;
    }

    private void reply(int command, byte... data) {
        send(frame(0xAA, command, new byte[] {0}, data));
    }

    private void fail(int command, int status) {
        send(frame(0xAA, command, new byte[] {(byte) status}, new byte[0]));
    }
}
