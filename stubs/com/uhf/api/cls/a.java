/*
 * Stand-in for the serial UHF module SDK's reader class (com.uhf.api.cls.a), a vendor device
 * library with native parts that no registry serves. It plays the module: the tags in its field
 * are the ones whoever runs it adds to `field`, each with its memory banks, passwords and lock
 * states, and the temperature and versions it reports are the ones set here. Inventory reports the
 * tags the tag filter lets through, one round per call (the timeout and read options are taken as
 * given); memory reads, writes and locks work on the first such tag, checking its access password
 * and locks as a Gen2 tag does; the settings it is given are kept and read back. Only the members
 * the project's code calls, under those names.
 */
package com.uhf.api.cls;

import com.honeywell.rfidservice.utils.ByteUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class a {
    /** The tags in the module's field. */
    public static final List<Tag> field = new CopyOnWriteArrayList<>();
    /** The module's temperature, in degrees Celsius. */
    public static int temperature;
    public static String hardwareVersion;
    public static String softwareVersion;

    private int antennas;
    private short[][] power;
    private final Map<j, Integer> numbers = new EnumMap<>(j.class);
    private n region;
    private int[] hopTable = new int[0];
    private int hop;
    private d plan;
    private p filter;
    private boolean reading;
    private int antenna;
    private final Deque<Tag> found = new ArrayDeque<>();

    /** A tag in the field. */
    public static class Tag {
        /** Reserved (kill, then access password), EPC (CRC, PC, EPC), TID and user memory. */
        public final byte[][] banks = new byte[4][];
        /** Access password, kill password, EPC, TID, user (h's order): 0 open, 1 locked, 2 locked for good. */
        public final int[] locks = new int[5];
        public int rssi;

        public Tag(String epc, String tid, String user, String killPassword, String accessPassword) {
            banks[0] = ByteUtils.hexStr2Bytes(killPassword + accessPassword);
            byte[] id = ByteUtils.hexStr2Bytes(epc);
            banks[1] = new byte[4 + id.length];
            banks[1][2] = (byte) (id.length / 2 << 3);
            System.arraycopy(id, 0, banks[1], 4, id.length);
            banks[2] = ByteUtils.hexStr2Bytes(tid);
            banks[3] = ByteUtils.hexStr2Bytes(user);
        }

        /** The EPC as long as the PC word gives it. */
        public byte[] epc() {
            return Arrays.copyOfRange(banks[1], 4, 4 + ((banks[1][2] & 0xFF) >> 3) * 2);
        }
    }

    /** One tag read: antenna, frequency, time, embedded data, PC, EPC, read count and RSSI. */
    public class a_2 {
        public int a;
        public int b;
        public long c;
        public int d;
        public byte[] e;
        public byte[] h;
        public byte[] j;
        public int l;
        public int m;
    }

    /** One antenna's read and write power. */
    public class b {
        public int a;
        public short b;
        public short c;
    }

    /** The power of each antenna. */
    public class c {
        public int a;
        public b[] b = new b[16];
    }

    /** What each inventoried tag also reports: a bank, a start word and a byte count of it, and a password. */
    public class d {
        public int a;
        public int b;
        public int c;
        public byte[] d;
    }

    /** A hop table: the frequencies and how many of them count. */
    public class e {
        public int[] a;
        public int b;
    }

    /** The hardware and software versions. */
    public class m {
        public String a;
        public String b;
    }

    /** A tag filter: bank, start bit, length in bits and the bits to match. */
    public class p {
        public int a;
        public int b;
        public int c;
        public byte[] d;
    }

    /** Opens the module on a serial port with that many antennas. */
    public synchronized l g(String port, int antennaCount) {
        antennas = antennaCount;
        power = new short[antennaCount][2];
        return l.MT_OK_ERR;
    }

    public synchronized l r() {
        reading = false;
        found.clear();
        return l.MT_OK_ERR;
    }

    /** The firmware last flashed into the module. */
    public static byte[] firmware;

    /** Flashes the firmware file into the module on that port; an empty file is no firmware. */
    public static l h(String port, String file) {
        try {
            byte[] image = Files.readAllBytes(new File(file).toPath());
            if (image.length == 0) {
                return l.MT_UPDFWFROMSP_FILE_FORMAT_ERR;
            }
            firmware = image;
            return l.MT_OK_ERR;
        } catch (IOException e) {
            return l.MT_UPDFWFROMSP_OPENFILE_FAILED;
        }
    }

    public synchronized l q(j key, Object value) {
        switch (key) {
            case MTR_PARAM_FREQUENCY_REGION:
                if (value == null) {
                    return l.MT_INVALID_PARA;
                }
                region = (n) value;
                break;
            case MTR_PARAM_FREQUENCY_HOPTABLE:
                hopTable = Arrays.copyOf(((e) value).a, ((e) value).b);
                break;
            case MTR_PARAM_RF_ANTPOWER:
                c conf = (c) value;
                for (int k = 0; k < conf.a; k++) {
                    if (conf.b[k].a < 1 || conf.b[k].a > antennas) {
                        return l.MT_INVALID_PARA;
                    }
                    power[conf.b[k].a - 1] = new short[] {conf.b[k].b, conf.b[k].c};
                }
                break;
            case MTR_PARAM_TAG_EMBEDEDDATA:
                plan = (d) value;
                break;
            case MTR_PARAM_TAG_FILTER:
                filter = (p) value;
                break;
            case MTR_PARAM_READER_VERSION:
            case MTR_PARAM_RF_TEMPERATURE:
                return l.MT_OP_NOT_SUPPORTED;
            default:
                numbers.put(key, ((int[]) value)[0]);
        }
        return l.MT_OK_ERR;
    }

    /** Reads a setting into out; a setting never given fails. */
    public synchronized l f(j key, Object out) {
        switch (key) {
            case MTR_PARAM_FREQUENCY_REGION:
                if (region == null) {
                    return l.MT_CMD_FAILED_ERR;
                }
                ((n[]) out)[0] = region;
                break;
            case MTR_PARAM_FREQUENCY_HOPTABLE:
                ((e) out).a = hopTable.clone();
                ((e) out).b = hopTable.length;
                break;
            case MTR_PARAM_RF_ANTPOWER:
                c conf = (c) out;
                conf.a = antennas;
                for (int k = 0; k < antennas; k++) {
                    conf.b[k] = new b();
                    conf.b[k].a = k + 1;
                    conf.b[k].b = power[k][0];
                    conf.b[k].c = power[k][1];
                }
                break;
            case MTR_PARAM_READER_VERSION:
                ((m) out).a = hardwareVersion;
                ((m) out).b = softwareVersion;
                break;
            case MTR_PARAM_RF_TEMPERATURE:
                ((int[]) out)[0] = temperature;
                break;
            default:
                if (!numbers.containsKey(key)) {
                    return l.MT_CMD_FAILED_ERR;
                }
                ((int[]) out)[0] = numbers.get(key);
        }
        return l.MT_OK_ERR;
    }

    /** Synchronous inventory: one round, whose tags p then hands out. */
    public synchronized l k(int[] ants, int antennaCount, short timeout, int[] tagCount) {
        antenna = ants[0];
        tagCount[0] = inventory();
        return l.MT_OK_ERR;
    }

    public synchronized l p(a_2 out) {
        return next(out);
    }

    /** Starts reading: each i then runs one round, whose tags e hands out. */
    public synchronized l j(int[] ants, int antennaCount, int option) {
        antenna = ants[0];
        reading = true;
        return l.MT_OK_ERR;
    }

    public synchronized l i(int[] tagCount) {
        if (!reading) {
            return l.MT_OP_INVALID;
        }
        tagCount[0] = inventory();
        return l.MT_OK_ERR;
    }

    public synchronized l e(a_2 out) {
        return next(out);
    }

    public synchronized l o() {
        reading = false;
        found.clear();
        return l.MT_OK_ERR;
    }

    /** Reads words of a bank of the first tag the filter lets through into out. */
    public synchronized l c(int ant, char bank, int start, int words, byte[] out, byte[] pwd, short timeout) {
        Tag tag = selected();
        if (tag == null) {
            return l.MT_CMD_NO_TAG_ERR;
        }
        if (wrong(tag, pwd) || !allowed(tag, bank, start, words, pwd, false)) {
            return l.MT_CMD_FAILED_ERR;
        }
        System.arraycopy(tag.banks[bank], start * 2, out, 0, words * 2);
        return l.MT_OK_ERR;
    }

    /** Writes len bytes into a bank of the first tag the filter lets through, from word start. */
    public synchronized l d(int ant, char bank, int start, byte[] data, int len, byte[] pwd, short timeout) {
        Tag tag = selected();
        if (tag == null) {
            return l.MT_CMD_NO_TAG_ERR;
        }
        if (len % 2 != 0) {
            return l.MT_INVALID_PARA;
        }
        if (wrong(tag, pwd) || !allowed(tag, bank, start, len / 2, pwd, true)) {
            return l.MT_CMD_FAILED_ERR;
        }
        System.arraycopy(data, 0, tag.banks[bank], start * 2, len);
        return l.MT_OK_ERR;
    }

    /** Locks an area (h) of the first tag the filter lets through: unlock, lock or lock for good (i). */
    public synchronized l b(int ant, byte lockObject, short lockType, byte[] pwd, short timeout) {
        Tag tag = selected();
        if (tag == null) {
            return l.MT_CMD_NO_TAG_ERR;
        }
        if (!secured(tag, pwd) || tag.locks[lockObject] == 2) {
            return l.MT_CMD_FAILED_ERR;
        }
        tag.locks[lockObject] = lockType % 3;
        return l.MT_OK_ERR;
    }

    private int inventory() {
        found.clear();
        for (Tag tag : field) {
            if (matches(tag)) {
                found.add(tag);
            }
        }
        return found.size();
    }

    private l next(a_2 out) {
        Tag tag = found.poll();
        if (tag == null) {
            return l.MT_CMD_NO_TAG_ERR;
        }
        out.a = antenna;
        out.b = hopTable.length == 0 ? 0 : hopTable[hop++ % hopTable.length];
        out.c = System.currentTimeMillis();
        out.h = Arrays.copyOfRange(tag.banks[1], 2, 4);
        out.j = tag.epc();
        out.l = 1;
        out.m = tag.rssi;
        out.e = new byte[0];
        if (plan != null && plan.c > 0 && allowed(tag, plan.a, plan.b, plan.c / 2, plan.d, false)) {
            out.e = Arrays.copyOfRange(tag.banks[plan.a], plan.b * 2, plan.b * 2 + plan.c);
            out.d = plan.c;
        }
        return l.MT_OK_ERR;
    }

    private Tag selected() {
        for (Tag tag : field) {
            if (matches(tag)) {
                return tag;
            }
        }
        return null;
    }

    private boolean matches(Tag tag) {
        if (filter == null) {
            return true;
        }
        byte[] bank = tag.banks[filter.a];
        for (int bit = 0; bit < filter.c; bit++) {
            int at = filter.b + bit;
            if (at / 8 >= bank.length
                    || (bank[at / 8] >> 7 - at % 8 & 1) != (filter.d[bit / 8] >> 7 - bit % 8 & 1)) {
                return false;
            }
        }
        return true;
    }

    /** The password is the tag's access password (no password is all zeros). */
    private static boolean secured(Tag tag, byte[] pwd) {
        return Arrays.equals(pwd == null ? new byte[4] : pwd, Arrays.copyOfRange(tag.banks[0], 4, 8));
    }

    /** A password was given and it is not the tag's. */
    private static boolean wrong(Tag tag, byte[] pwd) {
        return pwd != null && !Arrays.equals(pwd, new byte[4]) && !secured(tag, pwd);
    }

    /** The words exist and their locks let them be read or written with that password. */
    private static boolean allowed(Tag tag, int bank, int start, int words, byte[] pwd, boolean write) {
        if (start < 0 || words < 0 || (start + words) * 2 > tag.banks[bank].length) {
            return false;
        }
        for (int word = start; word < start + words; word++) {
            int lock = tag.locks[bank == 0 ? (word < 2 ? 1 : 0) : bank + 1];
            if ((write || bank == 0) && (lock == 2 || lock == 1 && !secured(tag, pwd))) {
                return false;
            }
        }
        return true;
    }

    /** The bytes as upper-case hex. */
    public static String l(byte[] bytes) {
        return ByteUtils.bytes2HexStr_v3(bytes);
    }

    /** A lockable area of a tag. */
    public enum h {
        LOCK_OBJECT_ACCESS_PASSWD, LOCK_OBJECT_KILL_PASSWORD, LOCK_OBJECT_BANK1, LOCK_OBJECT_BANK2, LOCK_OBJECT_BANK3;

        public int a() {
            return ordinal();
        }
    }

    /** What a lock does to its area: the code's remainder by 3 is unlock, lock or lock for good. */
    public enum i {
        ACCESS_PASSWD_UNLOCK, ACCESS_PASSWD_LOCK, ACCESS_PASSWD_PERM_LOCK,
        KILL_PASSWORD_UNLOCK, KILL_PASSWORD_LOCK, KILL_PASSWORD_PERM_LOCK,
        BANK1_UNLOCK, BANK1_LOCK, BANK1_PERM_LOCK,
        BANK2_UNLOCK, BANK2_LOCK, BANK2_PERM_LOCK,
        BANK3_UNLOCK, BANK3_LOCK, BANK3_PERM_LOCK;

        public int a() {
            return ordinal();
        }
    }

    /** The module's settings. */
    public enum j {
        MTR_PARAM_POTL_GEN2_TAGENCODING,
        MTR_PARAM_FREQUENCY_REGION,
        MTR_PARAM_FREQUENCY_HOPTABLE,
        MTR_PARAM_READER_VERSION,
        MTR_PARAM_POTL_GEN2_SESSION,
        MTR_PARAM_POTL_GEN2_Q,
        MTR_PARAM_POTL_GEN2_TARGET,
        MTR_PARAM_RF_ANTPOWER,
        MTR_PARAM_RF_TEMPERATURE,
        MTR_PARAM_TAG_EMBEDEDDATA,
        MTR_PARAM_TAG_FILTER
    }

    /** The radio regions the module knows. */
    public enum n {
        China, NA, Europe, Algeria, ANZ, Bangladesh, Brazil, BruneiDarussalam, Chile, HongKong, India, Indonesia,
        Israel, Korea, Malaysia, Peru, Russian, Singapore, SouthAfrica, Taiwan, Thailand, VenezuelaRB, Vietnam,
        Morocco, Japan
    }

    /** The status of a module call. */
    public enum l {
        MT_OK_ERR,
        MT_IO_ERR,
        MT_INTERNAL_DEV_ERR,
        MT_CMD_FAILED_ERR,
        MT_CMD_NO_TAG_ERR,
        MT_M5E_FATAL_ERR,
        MT_OP_NOT_SUPPORTED,
        MT_INVALID_PARA,
        MT_INVALID_READER_HANDLE,
        MT_HARDWARE_ALERT_ERR_BY_HIGN_RETURN_LOSS,
        MT_HARDWARE_ALERT_ERR_BY_TOO_MANY_RESET,
        MT_HARDWARE_ALERT_ERR_BY_NO_ANTENNAS,
        MT_HARDWARE_ALERT_ERR_BY_HIGH_TEMPERATURE,
        MT_HARDWARE_ALERT_ERR_BY_READER_DOWN,
        MT_HARDWARE_ALERT_ERR_BY_UNKNOWN_ERR,
        M6E_INIT_FAILED,
        MT_OP_EXECING,
        MT_UNKNOWN_READER_TYPE,
        MT_OP_INVALID,
        MT_HARDWARE_ALERT_BY_FAILED_RESET_MODLUE,
        MT_MAX_ERR_NUM,
        MT_MAX_INT_NUM,
        MT_TEST_DEV_FAULT_1,
        MT_TEST_DEV_FAULT_2,
        MT_TEST_DEV_FAULT_3,
        MT_TEST_DEV_FAULT_4,
        MT_TEST_DEV_FAULT_5,
        MT_UPDFWFROMSP_OPENFILE_FAILED,
        MT_UPDFWFROMSP_FILE_FORMAT_ERR,
        MT_JNI_INVALID_PARA,
        MT_OTHER_ERR
    }
}
