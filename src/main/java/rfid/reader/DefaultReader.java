/*
 * Reader implementation over a Channel whose working logic is byte-level framing. parseSettings
 * scans a buffer for a frame that starts with 0xFF, checks its declared length, its crc16 checksum
 * and its command byte, and reports the frame's offset and size, or where unconsumed data begins.
 * readRawResponse supplies one fixed 32-byte buffer. The other overrides return constants (false,
 * 0, 0.0, null, empty arrays or a fixed ReaderModel) and never touch the channel.
 */
package rfid.reader;

import com.honeywell.rfidservice.rfid.AntennaPower;
import com.honeywell.rfidservice.rfid.BankInfo;
import com.honeywell.rfidservice.rfid.Gen2;
import com.honeywell.rfidservice.rfid.Region;
import com.honeywell.rfidservice.rfid.RegionV2;
import com.honeywell.rfidservice.rfid.TagAdditionData;
import com.honeywell.rfidservice.rfid.TagReadData;
import com.honeywell.rfidservice.rfid.TagReadOption;
import com.honeywell.rfidservice.rfid.WorkMode;
import com.honeywell.rfidservice.utils.ByteUtils;

import java.util.List;

import app.channel.Channel;
import app.comm.BaseCommunication;
import app.comm.Communicator;
import app.rfid.ReaderModel;
import app.listener.TagFilter;

public class DefaultReader extends BaseCommunication {
    /**
     * Sixteen-entry lookup table for crc16, indexed by the top four bits of the running 16-bit
     * value.
     */
    private static int[] crcTable = new int[]{0, 4129, 8258, 12387, 16516, 20645, 24774, 28903, 33032, 37161, 41290, 45419, 49548, 53677, 57806, 61935};

    // CRC-16 (polynomial 0x1021, initial value 0xFFFF), processed one nibble at a time
    private static short crc16(byte[] data, int offset, int length) {
        int result = 0xFFFF;
        for(int i = offset; i < offset + length; ++i) {
            byte b = data[i];
            // Each byte is fed as two nibbles, high nibble first. The running value is shifted
            // left four bits, the nibble is ORed in, the result is masked to 16 bits, and then
            // XORed with the table entry chosen by the old value's top nibble. The & 15 discards
            // sign extension from negative bytes.
            result = (result << 4 | b >> 4 & 15) & 65535 ^ crcTable[result >> 12];
            result = (result << 4 | b & 15) & 65535 ^ crcTable[result >> 12];
        }
        // Narrowed to short so it compares directly with ByteUtils.bytes2Short. With length 0 the
        // loop never runs and the result is (short)0xFFFF, which is -1.
        return (short)result;
    }

    public DefaultReader(Channel r) {
        super(r);
    }

    @Override
    public boolean setProfile(int profile) {
        return false;
    }

    @Override
    public boolean setWorkMode(WorkMode mode) {
        return false;
    }

    @Override
    public int getProfile() {
        return 0;
    }

    @Override
    public boolean setRegion(Region region) {
        return false;
    }

    @Override
    public Region getRegion() {
        return null;
    }

    @Override
    public boolean setSession(Gen2.Session session) {
        return false;
    }

    @Override
    public Gen2.Session getSession() {
        return null;
    }

    @Override
    public boolean setAntennaPower(AntennaPower[] powers) {
        return false;
    }

    @Override
    public AntennaPower[] getAntennaPower() {
        return new AntennaPower[0];
    }

    @Override
    public boolean setQ(int q) {
        return false;
    }

    @Override
    public boolean setTarget(int flag) {
        return false;
    }

    @Override
    public float getTemperature() {
        return 0.0F;
    }

    @Override
    public int[] getFreqHopTable() {
        return new int[0];
    }

    @Override
    public int[] getEntireFreqHopTable(Region region) {
        return new int[0];
    }

    @Override
    public boolean setFreqHopTable(List list) {
        return false;
    }

    @Override
    public String getHardwareVersion() {
        return null;
    }

    @Override
    public String getSoftwareVersion() {
        return null;
    }

    @Override
    public RegionV2[] getAllRegions() {
        return new RegionV2[0];
    }

    @Override
    public RegionV2[] getSupportRegions() {
        return new RegionV2[0];
    }

    @Override
    public ReaderModel getDeviceInfo() {
        // Returns this constant whatever device is attached to the channel.
        return ReaderModel.SILION;
    }

    @Override
    public TagReadData[] syncRead(int i) {
        return new TagReadData[0];
    }

    @Override
    public TagReadData[] syncRead(TagAdditionData tagAddition, int i) {
        return new TagReadData[0];
    }

    @Override
    public boolean stopRead() {
        return false;
    }

    @Override
    public boolean readTagWithCallback(String epc, TagFilter filter, boolean read2) {
        return false;
    }

    @Override
    public boolean writeTagWithCallback(String od, TagFilter filter, boolean read2) {
        return false;
    }

    @Override
    public boolean killTag(String killPwd, String epc) {
        return false;
    }

    @Override
    public boolean lockTag(String accessPwd, Gen2.LockBank bank, Gen2.LockType lockType, String epc) {
        return false;
    }

    @Override
    public String readTagData(String epc, int fromBank, int from, int count, String accessPwd) {
        return null;
    }

    @Override
    public int writeTagData(String epc, int data, int bank, String accessPwd, String od) {
        return 0;
    }

    @Override
    public boolean read(TagReadOption option) {
        return false;
    }

    @Override
    public boolean read(TagAdditionData bankGet, TagReadOption option) {
        return false;
    }

    @Override
    public boolean writeBankTag(BankInfo bank, TagAdditionData bankSet, TagReadOption option) {
        return false;
    }

    @Override
    public boolean copyBankWithOption(BankInfo srcBankInfo, BankInfo dstBankInfo, TagReadOption option) {
        return false;
    }

    // Looks for a frame starting with 0xFF and checks its length, CRC and command byte
    @Override
    public Communicator.ReaderSettings parseSettings(byte[] data) {
        int i;
        // If no valid frame is found, the scan stops with i = data.length - 3 (or 0 for buffers of
        // three bytes or fewer).
        for(i = 0; i < data.length - 3; ++i) {
            // -1 is 0xFF as a signed byte.
            if (-1 == data[i]) {
                // Unsigned payload length. A whole frame is len + 7 bytes: header, length byte,
                // three more bytes, payload, and a two-byte CRC at i+5+len.
                int len = 255 & data[i + 1];
                // Incomplete frame: retries gets the header offset and timeout the bytes left from
                // it. For example, with 10 bytes, a header at 2 and len 5, 12 bytes are needed and
                // 8 are present, so retries is 2 and timeout is 8.
                if (data.length - i < len + 7) {
                    Communicator.ReaderSettings settings = new Communicator.ReaderSettings();
                    settings.enabled = false;
                    settings.retries = i;
                    settings.timeout = data.length - i;
                    return settings;
                }

                // The CRC covers the 4 + len bytes from the length byte through the payload, and
                // the byte after the length must be 3. On any mismatch the scan resumes at i + 1,
                // so a 0xFF inside a payload cannot end the search.
                if (crc16(data, i + 1, 4 + len) == ByteUtils.bytes2Short(data, i + 5 + len, true) && 3 == data[i + 2]) {
                    Communicator.ReaderSettings settings = new Communicator.ReaderSettings();
                    settings.enabled = true;
                    settings.retries = i;
                    // A valid frame reports its full size: for len 0 at offset 0, retries is 0 and
                    // timeout is 7.
                    settings.timeout = len + 7;
                    return settings;
                }
            }
        }

        // No header produced a frame. For a 10-byte buffer with no 0xFF, i ends at 7, so retries
        // is 7 and timeout is 3, leaving the tail bytes that the scan never examined.
        Communicator.ReaderSettings settings = new Communicator.ReaderSettings();
        settings.enabled = false;
        settings.retries = i;
        settings.timeout = data.length - i;
        return settings;
    }

    @Override
    protected ParseResult parseFrame(byte[] buf, int offset, int length) {
        // Always null: this class does no frame parsing here.
        return null;
    }

    @Override
    public boolean handleCommand(byte[] data, int offset, int length) {
        return false;
    }

    // Builds a fixed 32-byte response for index 0
    @Override
    public byte[] readRawResponse(int i) {
        if(0 == i) {
            byte[] frame = new byte[32];

            int j;
            // Byte 0 becomes 0xFF and bytes 1 to 31 become zero.
            for(j = 0; j < 32; ++j) {
                if(0 == j) {
                    frame[j] = -1;
                } else {
                    frame[j] = 0;
                }
            }

            byte[] response = new byte[]{-1, 0, 3, 29, 12};

            // Copies the five response bytes into positions 27 to 31, the last five of the buffer.
            // Any index other than 0 yields null.
            for(j = 0; j < 5; ++j) {
                frame[j + 27] = response[j];
            }

            return frame;
        } else {
            return null;
        }
    }
}
