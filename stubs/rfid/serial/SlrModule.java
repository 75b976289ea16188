package rfid.serial;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in: the serial SLR UHF module (a device) behind the serial link, answering the frames
 * pelbero.reader.RfidReader2 sends (FF, length, opcode, data, CRC) with FF, length, opcode, a
 * two-byte status, data, CRC. Its OEM frames (opcode AA) carry the module's ten-byte header, a
 * command code, arguments, an additive checksum and BB; an answer echoes the header and the code
 * and adds its data. It keeps its region, antenna powers, frequencies, Gen2 and reader settings
 * and OEM registers, streams a frame for each tag in its field while a quick read runs, and takes a
 * firmware image block by block through its bootloader. Its error statuses are its own: 0101 an
 * unknown command, 0102 a firmware block or check that does not fit.
 */
public class SlrModule extends SerialModule {
    public final ByteArrayOutputStream firmware = new ByteArrayOutputStream();
    private int flashBase;
    private int region = 0x5A;
    private byte[] frequencies = {0x5A};
    private final Map<Integer, byte[]> antennaPowers = new TreeMap<>();
    private final Map<Integer, byte[]> settings = new HashMap<>();
    private final Map<Integer, byte[]> registers = new HashMap<>();
    private boolean quickRead;

    @Override
    protected void answer(byte[] frame) {
        int opcode = frame[2] & 0xff;
        byte[] d = Arrays.copyOfRange(frame, 3, frame.length - 2);
        switch (opcode) {
            case 0xAA:
                oem(Arrays.copyOf(d, 12), Arrays.copyOfRange(d, 12, d.length - 2));
                break;
            case 0x09: // into the bootloader
                firmware.reset();
                reply(opcode);
                break;
            case 0x01: // a block: last-block flag, address (4), word count, data
                if (firmware.size() == 0) {
                    flashBase = number(d, 1, 4);
                }
                if (number(d, 1, 4) != flashBase + firmware.size()) {
                    fail(opcode, 0x0102);
                    break;
                }
                firmware.write(d, 6, d.length - 6);
                reply(opcode);
                break;
            case 0x08: // check: address (4), word count (4), the sum of each of the four byte lanes
                byte[] image = firmware.toByteArray();
                byte[] sums = new byte[4];
                for (int i = 0; i < image.length; i++) {
                    sums[i % 4] += image[i];
                }
                boolean whole = number(d, 0, 4) == flashBase && number(d, 4, 4) * 4 == image.length;
                if (whole && Arrays.equals(sums, Arrays.copyOfRange(d, 8, 12))) {
                    reply(opcode);
                } else {
                    fail(opcode, 0x0102);
                }
                break;
            case 0x04: // back to the application
            case 0x0C:
                reply(opcode);
                break;
            default:
                fail(opcode, 0x0101);
        }
    }

    /** An OEM frame: head is the header and the command code, args what follows them. */
    private void oem(byte[] head, byte[] args) {
        int code = number(head, 10, 2);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(head, 0, head.length);
        if (code == 0xAA40) { // reader command, get (0) or set (1), arguments
            int command = args[0] & 0xff;
            boolean set = args[1] == 1;
            byte[] rest = Arrays.copyOfRange(args, 2, args.length);
            data.write(command);
            data.write(args[1]);
            byte[] answer = set ? take(command, rest) : report(command, rest);
            if (answer == null) {
                fail(0xAA, 0x0101);
                return;
            }
            data.write(answer, 0, answer.length);
        } else if (code == 0xAA02) { // registers: address (2), value (4), ...
            for (int i = 0; i + 6 <= args.length; i += 6) {
                registers.put(number(args, i, 2), Arrays.copyOfRange(args, i + 2, i + 6));
            }
        } else if (code == 0xAA03) { // the registers asked for, each with its address
            for (int i = 0; i + 2 <= args.length; i += 2) {
                data.write(args, i, 2);
                byte[] value = registers.getOrDefault(number(args, i, 2), new byte[4]);
                data.write(value, 0, 4);
            }
        } else if (code == 0xAA48) {
            quickRead = true;
        } else if (code == 0xAA49 && quickRead) {
            quickRead = false;
        } else if (code != 0xAA49) {
            fail(0xAA, 0x0101);
            return;
        } else {
            return; // a stop with no quick read running goes unanswered
        }
        reply(0xAA, data.toByteArray());
    }

    /** Takes a setting; 5A asks for the module's default. Returns null for an unknown command. */
    private byte[] take(int command, byte[] rest) {
        boolean byDefault = rest[0] == 0x5A;
        switch (command) {
            case 0x97:
                region = rest[0];
                break;
            case 0x95: // count, 95, then the frequencies (or 01 and one)
                frequencies = byDefault ? rest : Arrays.copyOfRange(rest, 2, rest.length);
                break;
            case 0x91: // count, 91, 04, then per antenna its number, read, write and maximum power (2 each)
                antennaPowers.clear();
                for (int i = 3; !byDefault && i + 7 <= rest.length; i += 7) {
                    antennaPowers.put((int) rest[i], Arrays.copyOfRange(rest, i, i + 7));
                }
                break;
            case 0x9A: // Gen2 (9B) and reader (9A) settings: kind, key, value
            case 0x9B:
                settings.keySet().removeIf(key -> key >> 8 == command && byDefault);
                if (!byDefault) {
                    settings.put(command << 8 | rest[1], rest);
                }
                break;
            case 0xAA: // reset
                break;
            default:
                return null;
        }
        return new byte[0];
    }

    /** Reports a setting, by the same layout it was given in; a lone antenna's power follows count, 91, 04. */
    private byte[] report(int command, byte[] rest) {
        switch (command) {
            case 0x97:
                return new byte[] {(byte) region};
            case 0x95:
                return frequencies;
            case 0x91:
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(antennaPowers.isEmpty() ? 0x5A : 7 * antennaPowers.size());
                if (antennaPowers.size() == 1) {
                    out.write(0x91);
                    out.write(0x04);
                }
                for (byte[] power : antennaPowers.values()) {
                    out.write(power, 0, power.length);
                }
                return out.toByteArray();
            case 0x9A:
            case 0x9B:
                return settings.getOrDefault(command << 8 | rest[1], new byte[] {rest[0], rest[1], 0, 0});
            default:
                return null;
        }
    }

    /** During a quick read: a frame per tag, flags 0001 (antenna), the antenna, then PC, EPC and CRC. */
    @Override
    protected void idle() {
        for (Tag tag : tags) {
            if (!quickRead) {
                return;
            }
            byte[] id = tag.idBytes();
            byte[] data = new byte[4 + id.length];
            data[1] = 1;
            data[2] = (byte) tag.antenna;
            data[3] = (byte) id.length;
            System.arraycopy(id, 0, data, 4, id.length);
            send(frame(0xFF, 0xAA, new byte[2], data));
        }
    }

    private void reply(int opcode, byte... data) {
        send(frame(0xFF, opcode, new byte[2], data));
    }

    private void fail(int opcode, int status) {
        send(frame(0xFF, opcode, new byte[] {(byte) (status >> 8), (byte) status}, new byte[0]));
    }
}
