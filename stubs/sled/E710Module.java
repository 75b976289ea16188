package sled;

import com.honeywell.rfidservice.readers.E710.Cmd;
import com.honeywell.rfidservice.readers.E710.FrequencyBand;
import com.honeywell.rfidservice.utils.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;
import java.util.zip.CRC32;

import app.util.Checksum;

/**
 * Stand-in for a device: the E710 RFID module in the RFID sled, set as the sled's module. It takes
 * the bytes the host writes, in any chunks, and answers each frame from the tags put in its field
 * and the settings it was given or set, sending on its own thread. Frames are 0xA5, a 2-byte length, flags, code, body, 2-byte checksum. A
 * reply has the command's flags with 0x20 and its code; an error reply has flags 0x10, code 0 and
 * the body [error(2), command flags, command code]; a tag report has flags 0x12 and the read code.
 * A counted read is answered after its one round, any other read at once, with rounds every 50 ms
 * until a stop.
 */
public class E710Module implements UnaryOperator<byte[]> {
    public static final int NO_TAG = 1;
    public static final int WRONG_PASSWORD = 2;
    public static final int LOCKED = 3;
    public static final int OVERRUN = 4;
    public static final int BAD_COMMAND = 5;

    /** A tag: its memory banks, its lock states (kill and access password, EPC, TID, user) and RSSI. */
    public static class Tag {
        final byte[][] banks = new byte[4][];
        public final int[] locks = new int[5];
        public boolean killed;
        /** Hundredths of a dBm. */
        public int rssi;

        public Tag(String epc, String tid, String user, String killPassword, String accessPassword, int rssi) {
            byte[] id = ByteUtils.hexStr2Bytes(epc);
            banks[0] = ByteUtils.hexStr2Bytes(killPassword + accessPassword);
            banks[1] = new byte[4 + id.length];
            System.arraycopy(ByteUtils.short2byte((short) (id.length / 2 << 11), true), 0, banks[1], 2, 2);
            System.arraycopy(id, 0, banks[1], 4, id.length);
            banks[2] = ByteUtils.hexStr2Bytes(tid);
            banks[3] = ByteUtils.hexStr2Bytes(user);
            this.rssi = rssi;
        }

        public String bank(int bank) {
            return ByteUtils.bytes2HexStr_v3(banks[bank]);
        }

        byte[] epc() {
            return Arrays.copyOfRange(banks[1], 4, banks[1].length);
        }

        byte[] password(int offset) {
            return Arrays.copyOfRange(banks[0], offset, offset + 4);
        }
    }

    /** An operation's failure, answered with an error reply or in a tag report. */
    private static class Failure extends Exception {
        final int error;

        Failure(int error) {
            this.error = error;
        }
    }

    public final List<Tag> tags = new ArrayList<>();
    public byte[] softwareVersion = {1, 2, 3, 4};
    public byte[] basebandVersion = {0, 5, 1, 0};
    public int temperature = 35;
    /** Antenna to power, in whole units of the frames. */
    public final Map<Integer, Integer> powers = new TreeMap<>(Map.of(1, 30));
    public int band = FrequencyBand.China.ordinal();
    public long supportedBands = 0x7;
    public int hopMode;
    public int[] channels = {120, 121, 122};
    /** Speed, target, session, inventory flag, then Q and its two bounds. */
    public final byte[] inventoryParams = {0, 0, 0, 0, 4, 0, 15};
    public final ByteArrayOutputStream[] images = {new ByteArrayOutputStream(), new ByteArrayOutputStream()};
    public int reboots;

    private final Consumer<byte[]> output;
    private final ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "E710Module");
        t.setDaemon(true);
        return t;
    });
    private final ByteArrayOutputStream input = new ByteArrayOutputStream();
    private final List<byte[]> filters = new ArrayList<>();
    private ScheduledFuture<?> inventory;

    /** The module sends its frames to output. */
    public E710Module(Consumer<byte[]> output) {
        this.output = output;
    }

    /** Bytes from the host; what the module sends goes to its output. */
    @Override
    public synchronized byte[] apply(byte[] data) {
        input.write(data, 0, data.length);
        byte[] buf = input.toByteArray();
        int at = 0;
        while (at < buf.length) {
            if (buf[at] != (byte) 0xA5) {
                at++;
                continue;
            }
            if (buf.length - at < 3 || buf.length - at < ByteUtils.bytes2Short(buf, at + 1, true) + 5) {
                break;
            }
            int length = ByteUtils.bytes2Short(buf, at + 1, true);
            if (Checksum.compute(Arrays.copyOfRange(buf, at + 1, at + 3 + length)) == ByteUtils.bytes2Short(buf, at + 3 + length, true)) {
                handle(buf[at + 3], buf[at + 4], Arrays.copyOfRange(buf, at + 5, at + 3 + length));
                at += length + 5;
            } else {
                at++;
            }
        }
        input.reset();
        input.write(buf, at, buf.length - at);
        return null;
    }

    private void send(int flags, byte code, byte[] body) {
        byte[] frame = new byte[body.length + 7];
        frame[0] = (byte) 0xA5;
        System.arraycopy(ByteUtils.short2byte((short) (body.length + 2), true), 0, frame, 1, 2);
        frame[3] = (byte) flags;
        frame[4] = code;
        System.arraycopy(body, 0, frame, 5, body.length);
        int crc = Checksum.compute(Arrays.copyOfRange(frame, 1, frame.length - 2));
        System.arraycopy(ByteUtils.short2byte((short) crc, true), 0, frame, frame.length - 2, 2);
        thread.execute(() -> output.accept(frame));
    }

    /** The parameters after the body's first bytes; a size of -1 means a 2-byte length first. */
    private static Map<Integer, byte[]> params(byte[] body, int from, Map<Integer, Integer> sizes) throws Failure {
        Map<Integer, byte[]> params = new HashMap<>();
        while (from < body.length) {
            int id = body[from++];
            Integer size = sizes.get(id);
            if (size == null) {
                throw new Failure(BAD_COMMAND);
            }
            if (size < 0) {
                size = ByteUtils.bytes2Short(body, from, true) & 0xFFFF;
                from += 2;
            }
            params.put(id, Arrays.copyOfRange(body, from, from + size));
            from += size;
        }
        return params;
    }

    private void handle(byte flags, byte code, byte[] body) {
        try {
            byte[] reply = answer(flags, code, body);
            send(flags | 0x20, code, reply);
        } catch (Failure | RuntimeException e) {
            int error = e instanceof Failure ? ((Failure) e).error : BAD_COMMAND;
            byte[] status = ByteUtils.short2byte((short) error, true);
            send(0x10, (byte) 0, new byte[] {status[0], status[1], flags, code});
        }
    }

    private static boolean is(byte flags, byte code, int cmdFlags, Cmd cmd) {
        return flags == cmdFlags && code == cmd.value();
    }

    private byte[] answer(byte flags, byte code, byte[] body) throws Failure {
        if (is(flags, code, 1, Cmd.MID_QUERY_READER_INFO)) {
            return softwareVersion;
        } else if (is(flags, code, 1, Cmd.MID_QUERY_BASEBAND_VER)) {
            return basebandVersion;
        } else if (is(flags, code, 1, Cmd.MID_REBOOT_READER)) {
            stopInventory();
            reboots++;
        } else if (is(flags, code, 2, Cmd.MID_QUERY_READER_POWER)) {
            ByteArrayOutputStream pairs = new ByteArrayOutputStream();
            powers.forEach((antenna, power) -> pairs.write(new byte[] {antenna.byteValue(), power.byteValue()}, 0, 2));
            return pairs.toByteArray();
        } else if (is(flags, code, 2, Cmd.MID_CFG_READER_POWER)) {
            Map<Integer, Integer> sizes = new HashMap<>();
            for (int antenna = 1; antenna <= 64; antenna++) {
                sizes.put(antenna, 1);
            }
            params(body, 0, sizes).forEach((antenna, power) -> powers.put(antenna, (int) power[0]));
        } else if (is(flags, code, 2, Cmd.MID_QUERY_READER_RF_FREQ)) {
            return new byte[] {(byte) band};
        } else if (is(flags, code, 2, Cmd.MID_CFG_READER_RF_FREQ)) {
            if ((supportedBands >> body[0] & 1) == 0) {
                throw new Failure(BAD_COMMAND);
            }
            band = body[0];
        } else if (is(flags, code, 5, Cmd.MID_GET_SUPPORT_FREQUENCY_BAND)) {
            byte[] bitmap = new byte[8];
            for (int i = 0; i < 8; i++) {
                bitmap[i] = (byte) (supportedBands >> (56 - 8 * i));
            }
            return bitmap;
        } else if (is(flags, code, 2, Cmd.MID_QUERY_RFID_TEMP)) {
            return new byte[] {(byte) temperature};
        } else if (is(flags, code, 2, Cmd.MID_QUERY_EPC_BD_PARAM)) {
            return inventoryParams.clone();
        } else if (is(flags, code, 2, Cmd.MID_CFG_EPC_BD_PARAM)) {
            params(body, 0, Map.of(1, 1, 2, 1, 3, 1, 4, 1, 5, 3)).forEach((id, value) ->
                    System.arraycopy(value, 0, inventoryParams, id - 1, value.length));
        } else if (is(flags, code, 2, Cmd.MID_QUERY_READER_WORK_FREQ)) {
            byte[] reply = new byte[3 + channels.length];
            reply[0] = (byte) hopMode;
            System.arraycopy(ByteUtils.short2byte((short) channels.length, true), 0, reply, 1, 2);
            for (int i = 0; i < channels.length; i++) {
                reply[3 + i] = (byte) channels[i];
            }
            return reply;
        } else if (is(flags, code, 2, Cmd.MID_CFG_READER_WORK_FREQ)) {
            hopMode = body[0];
            byte[] ids = params(body, 1, Map.of(1, -1)).get(1);
            channels = new int[ids.length];
            for (int i = 0; i < ids.length; i++) {
                channels[i] = ids[i] & 0xFF;
            }
        } else if (is(flags, code, 2, Cmd.MID_CFG_FILTER)) {
            filters.clear();
            filters.addAll(params(body, 0, Map.of(1, -1, 2, -1, 3, -1)).values());
        } else if (is(flags, code, 2, Cmd.MID_READ_EPC_TAG)) {
            Map<Integer, byte[]> read = params(body, 2, Map.ofEntries(Map.entry(2, 2), Map.entry(12, 2), Map.entry(3, 3),
                    Map.entry(4, 3), Map.entry(9, 3), Map.entry(5, 4), Map.entry(10, 2), Map.entry(6, 1),
                    Map.entry(7, 1), Map.entry(8, 1), Map.entry(11, 1)));
            stopInventory();
            if (body[1] == 0) {
                round(body[0], read);
            } else {
                inventory = thread.scheduleWithFixedDelay(() -> round(body[0], read), 0, 50, TimeUnit.MILLISECONDS);
            }
        } else if (is(flags, code, 2, Cmd.MID_WRITE_EPC_TAG)) {
            int length = ByteUtils.bytes2Short(body, 4, true);
            Map<Integer, byte[]> write = params(body, 6 + length, Map.of(1, -1, 2, 4, 3, 1, 4, 2));
            Tag tag = target(write.get(1));
            byte[] data = Arrays.copyOfRange(body, 6, 6 + length);
            int start = ByteUtils.bytes2Short(body, 2, true);
            access(tag, body[1], start, data.length / 2, write.get(2), true);
            System.arraycopy(data, 0, tag.banks[body[1]], 2 * start, data.length);
            return ByteUtils.short2byte((short) (data.length / 2), true);
        } else if (is(flags, code, 2, Cmd.MID_LOCK_EPC_TAG)) {
            byte[] password = params(body, 3, Map.of(1, 4, 3, 2)).get(1);
            Tag tag = target(null);
            if (!secured(tag, password) || tag.locks[body[1]] == 3) {
                throw new Failure(secured(tag, password) ? LOCKED : WRONG_PASSWORD);
            }
            tag.locks[body[1]] = body[2];
        } else if (is(flags, code, 2, Cmd.MID_KILL_EPC_TAG)) {
            Tag tag = target(params(body, 5, Map.of(1, -1, 3, 2)).get(1));
            byte[] password = Arrays.copyOfRange(body, 1, 5);
            if (Arrays.equals(password, new byte[4]) || !Arrays.equals(password, tag.password(0))) {
                throw new Failure(WRONG_PASSWORD);
            }
            tag.killed = true;
        } else if (is(flags, code, 2, Cmd.MID_STOP)) {
            stopInventory();
        } else if (is(flags, code, 4, Cmd.MID_SOFT_UPGRADE) || is(flags, code, 4, Cmd.MID_BD_SOFT_UPGRADE)) {
            byte[] chunk = Arrays.copyOfRange(body, 6, 6 + ByteUtils.bytes2Short(body, 4, true));
            CRC32 crc = new CRC32();
            crc.update(chunk);
            if ((int) crc.getValue() != ByteUtils.byte2int(body, 0, true)) {
                throw new Failure(BAD_COMMAND);
            }
            images[code == Cmd.MID_SOFT_UPGRADE.value() ? 0 : 1].write(chunk, 0, chunk.length);
        } else {
            throw new Failure(BAD_COMMAND);
        }
        return new byte[0];
    }

    private synchronized void stopInventory() {
        if (inventory != null) {
            inventory.cancel(false);
            inventory = null;
        }
    }

    /** One inventory round over the live tags the filters select, each reported once. */
    private synchronized void round(byte antennas, Map<Integer, byte[]> read) {
        for (Tag tag : tags) {
            if (!tag.killed && selected(tag, filters)) {
                report(tag, Integer.numberOfTrailingZeros(antennas) + 1, read);
            }
        }
    }

    private void report(Tag tag, int antenna, Map<Integer, byte[]> read) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] epc = tag.epc();
        out.write(ByteUtils.short2byte((short) epc.length, true), 0, 2);
        out.write(epc, 0, epc.length);
        out.write(tag.banks[1], 2, 2);
        out.write(antenna);
        out.write(1);
        out.write(ByteUtils.short2byte((short) tag.rssi, true), 0, 2);
        out.write(9);
        out.write(ByteUtils.int2byte(FrequencyBand.getAllHopTable()[channels[0]], true), 0, 4);
        out.write(16);
        out.write(ByteUtils.int2byte(1, true), 0, 4);
        long now = System.currentTimeMillis();
        out.write(7);
        out.write(ByteUtils.int2byte((int) (now % 1000 * 1000), true), 0, 4);
        out.write(ByteUtils.int2byte((int) (now / 1000), true), 0, 4);
        // The bank asked for: reserved (4), EPC (9), TID (2, with its offset in 12) or user (3).
        int[][] asked = {{4, 0, 5}, {9, 1, 12}, {2, 2, 3}, {3, 3, 4}};
        for (int[] bank : asked) {
            byte[] range = read.get(bank[0]);
            if (range == null) {
                continue;
            }
            boolean tid = bank[0] == 2;
            int start = tid ? (read.containsKey(12) ? ByteUtils.bytes2Short(read.get(12), true) : 0) : ByteUtils.bytes2Short(range, true);
            int words = range[tid ? 1 : 2] & 0xFF;
            try {
                if (words == 0) {
                    words = tag.banks[bank[1]].length / 2 - start;
                }
                access(tag, bank[1], start, words, read.get(5), false);
                out.write(bank[2]);
                out.write(ByteUtils.short2byte((short) (2 * words), true), 0, 2);
                out.write(tag.banks[bank[1]], 2 * start, 2 * words);
            } catch (Failure e) {
                out.write(2);
                out.write(e.error);
            }
        }
        send(0x12, Cmd.MID_READ_EPC_TAG.value(), out.toByteArray());
    }

    /** The first live tag the frame's filter, or else the stored filters, select. */
    private Tag target(byte[] filter) throws Failure {
        for (Tag tag : tags) {
            if (!tag.killed && selected(tag, filter == null ? filters : List.of(filter))) {
                return tag;
            }
        }
        throw new Failure(NO_TAG);
    }

    /** Each filter is a bank, a 2-byte bit pointer, a bit count and the bits to match there. */
    private static boolean selected(Tag tag, List<byte[]> filters) {
        for (byte[] filter : filters) {
            byte[] bank = tag.banks[filter[0]];
            int pointer = ByteUtils.bytes2Short(filter, 1, true) & 0xFFFF;
            for (int bit = 0; bit < (filter[3] & 0xFF); bit++) {
                int at = pointer + bit;
                if (at / 8 >= bank.length || (bank[at / 8] >> (7 - at % 8) & 1) != (filter[4 + bit / 8] >> (7 - bit % 8) & 1)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean secured(Tag tag, byte[] password) {
        byte[] access = tag.password(4);
        return Arrays.equals(access, new byte[4]) || Arrays.equals(access, password);
    }

    /**
     * Checks an access to words of a bank: a wrong password fails; a locked bank needs the access
     * password to be written, or for the passwords to be read; a permanent lock bars writing.
     */
    private static void access(Tag tag, int bank, int start, int words, byte[] password, boolean write) throws Failure {
        if (start < 0 || words < 0 || 2 * (start + words) > tag.banks[bank].length) {
            throw new Failure(OVERRUN);
        }
        if (password != null && !secured(tag, password)) {
            throw new Failure(WRONG_PASSWORD);
        }
        int lock = bank == 0 ? (start < 2 ? tag.locks[0] : tag.locks[1]) : tag.locks[bank + 1];
        if ((write || bank == 0) && (lock == 3 && write || lock != 0 && !secured(tag, password))) {
            throw new Failure(LOCKED);
        }
    }
}
