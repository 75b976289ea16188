/*
 * Drives an RFID module over a Connection by building binary request frames, sending them and
 * decoding the replies. A request is built in two layers: buildFrame joins a fixed ten-byte ASCII
 * header, a 16-bit command code, the arguments, an additive checksum and a 0xBB trailer, and
 * packCommand or buildShortCommand wraps that in a 0xFF start byte, a length, an opcode and a
 * CRC-16. sendAndReceive writes the frame, receiveFrame waits for the reply with the matching
 * opcode and checks it, and ResponseMessage splits the reply into status and payload. The typed
 * getters and setters turn payloads into values through parseResponse, while parameter-table reads
 * and writes go through the shared params map. Firmware updates stream blocks followed by a
 * checksum, and TagResponse and InventoryResponse decode the tag data seen while a quick read,
 * bracketed by startQuickRead and stopQuickRead through commandRunning, is running.
 */
package pelbero.reader;

import com.honeywell.rfidservice.RfidFirmwareUpdateListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;
import rfid.debug.DebugLog;
import app.log.Log2;
import pelbero.reader2.ByteUtils2;
import pelbero.reader2.ErrorCodeException;
import pelbero.reader2.EventDispatcher;
import pelbero.reader2.ReaderConfig;
import pelbero.reader2.ReaderEvent;
import pelbero.reader2.RegionCode;
import pelbero.reader2.RfidException;
import rfid.comm.Connection;
import rfid.comm.ParamStoreException;

/**
 * Holds one Connection and the per-call state in params and commandRunning. Each command helper
 * writes to that connection, and all but startQuickRead and the stopPrevious form of stopQuickRead
 * then block in receiveFrame until a reply arrives or three seconds pass without a start byte.
 */
public class RfidReader2 {


    private final byte frameStart = (byte) 0xAA;

    /**
     * Sixteen-bit command code that every typed reader getter and setter passes to buildFrame. In
     * the frame, the CommandCode byte comes right after it, which puts that code at payload offset
     * 12 (ten header bytes plus these two).
     */
    private final short headerCode = (short) 0xAA40;

    /**
     * Trailer byte that buildFrame appends after the additive checksum.
     */
    private final byte frameEnd = (byte) 0xBB;
    // 发送帧起始地址
    private byte frameAddress = (byte) 0xff;

    private final int defaultTimeout = 10;
    int defaultPower = 64;
    int defaultSensitivity = 220;
    /**
     * Firmware block size in bytes. FlashBlock sends length / 4 as a single byte, so 128 gives a
     * word count of 32; the size has to stay a multiple of four whose word count fits in one byte.
     */
    int blockSize = 128;

    private final byte statusOk = (byte) 0;
    private final byte statusFlag = (byte) 1;

    /**
     * Same value as the literal that parseResponse compares a RUNTOAPP reply against before it
     * returns Boolean.TRUE.
     */
    private final int runToAppMagic = 0xA5A55A5A;

    /**
     * Set by startQuickRead once its frame has been written, and cleared in the finally block of
     * stopQuickRead. While it is true, another startQuickRead is refused with MT_OP_EXECING.
     */
    boolean commandRunning;
    /**
     * Transport used by every send and read; receiveFrame holds this reader's monitor while it
     * reads a reply.
     */
    public Connection connection;

    /**
     * Opcodes of the reader command family. The code goes into the byte after headerCode in a
     * request and comes back at payload offset 12, where parseResponse reads it to choose how to
     * decode the rest.
     */
    public enum CommandCode {
        RUNTOAPP(0x04),
        BAUDRATE(0x06),
        ANTNPOWER(0x91),
        FRENQENCY(0x95),
        REGION(0x97),
        READERCONFIG(0x9a),
        PROTOCOL(0x9B),
        RESET(0xAA),
        READYUPDATE(0xAB);

        int code;

        CommandCode(int code) {
            this.code = code;
        }


        public int getCode() {
            return code;
        }

        /**
         * Reverse lookup by numeric code; codes that are not listed return null.
         */
        public static CommandCode fromCode(int code) {
            switch (code) {

                case 0x04:
                    return RUNTOAPP;
                case 0x06:
                    return BAUDRATE;
                case 0x91:
                    return ANTNPOWER;
                case 0x95:
                    return FRENQENCY;
                case 0x97:
                    return REGION;
                case 0x9a:
                    return READERCONFIG;
                case 0x9B:
                    return PROTOCOL;
                case 0xAA:
                    return RESET;
                case 0xAB:
                    return READYUPDATE;

            }
            return null;
        }

    }

    /**
     * Sixteen-bit addresses in the module's parameter table, written by writeParam and fetched by
     * writeConfigKey. On the wire, each entry is the two-byte address followed by a four-byte
     * value, and keys that hold more than four bytes also use the addresses that follow.
     */
    public enum ConfigKey {
        APP_SIGN(0x0400),
        WORK_MODE(0x0401),
        TIMEOUT(0x0402),
        SELECT_OPTION(0x0403),
        SELECT_ADDRESS(0x0404),
        SELECT_LENGTH(0x0405),
        /**
         * Filter data is read as eight consecutive addresses, 0x0406 to 0x040D, which ends just
         * before RFU at 0x040E.
         */
        SELECT_FILTER_DATA(0x0406),
        RFU(0x040E),
        XBUPDA(0x040F),
        POWER(0x0410),
        REGION(0x0411),
        RFU2(0x0412),
        /**
         * The frequency list takes fifty consecutive addresses, 0x0413 through 0x0444 (0x0413 +
         * 49), which ends just before HIGH_RSSI at 0x0445.
         */
        FREQUENCY(0x0413),

        HIGH_RSSI(0x0445),
        SESSION(0x0446),
        TARGET(0x0447),
        SENDTIME(0x0448),
        Q_VALUE(0x0449),
        READ_BANK(0x044a),
        READ_ADDRESS(0x044b),
        READ_LENGTH(0x044c),
        READ_PASSWORD(0x044d),
        READ_MODE(0x0450),
        /**
         * The name uses 0x0500 for its length word and up to four more addresses, 0x0501 to
         * 0x0504, for sixteen name bytes, so reads fetch five addresses in all.
         */
        BLUE_NAME(0x0500),

        ;


        int code;

        ConfigKey(int code) {
            this.code = code;
        }


        public int getCode() {
            return code;
        }

        /**
         * Reverse lookup used by ResponseMessage.parseResult. Unlisted addresses return null, and
         * that includes the extra addresses of multi-entry keys such as 0x0414.
         */
        public static ConfigKey fromCode(int code) {
            switch (code) {

                case 0x0400:
                    return APP_SIGN;
                case 0x0401:
                    return WORK_MODE;
                case 0x0402:
                    return TIMEOUT;
                case 0x0403:
                    return SELECT_OPTION;
                case 0x0404:
                    return SELECT_ADDRESS;
                case 0x0405:
                    return SELECT_LENGTH;
                case 0x0406:
                    return SELECT_FILTER_DATA;
                case 0x040E:
                    return RFU;
                case 0x040F:
                    return XBUPDA;
                case 0x0410:
                    return POWER;
                case 0x0411:
                    return REGION;
                case 0x0412:
                    return RFU2;
                case 0x0413:
                    return FREQUENCY;

                case 0x0445:
                    return HIGH_RSSI;
                case 0x0446:
                    return SESSION;
                case 0x0447:
                    return TARGET;
                case 0x0448:
                    return SENDTIME;
                case 0x0449:
                    return Q_VALUE;
                case 0x044a:
                    return READ_BANK;
                case 0x044b:
                    return READ_ADDRESS;
                case 0x044c:
                    return READ_LENGTH;
                case 0x044d:
                    return READ_PASSWORD;

                case 0x0450:
                    return READ_MODE;
                case 0x0500:
                    return BLUE_NAME;


            }
            return null;
        }

    }

    /**
     * Sub-keys of the READERCONFIG command. In both getReaderConfig and setReaderConfig requests,
     * the code byte follows the get/set byte and a 0x01.
     */
    public enum ReaderConfigKey {

        Antenna_Identifier(0x00),
        Transmit_Mode(0x01),
        Maximum_EPC_Length(0x02),
        GPIO_Antenna_Switch(0x03),
        Check_Antenna_Connection(0x04),
        Record_highest_RSSI(0x06),
        TagData_Identifier(0x08);


        int code;

        ReaderConfigKey(int code) {
            this.code = code;
        }
        public int getCode() {
            return code;
        }
    }

    /**
     * Gen2 settings addressed through the PROTOCOL command. The code is sent after a 0x05 byte,
     * and parseResponse maps the byte at payload offset 15 of the reply back to a setting with
     * fromCode.
     */
    public enum Gen2Setting {

        Gen2_Session(0x00),
        Gen2_Target(0x01),
        Gen2_M(0x02),
        Gen2_Q(0x12),
        ;

        int code;

        Gen2Setting(int code) {
            this.code = code;
        }
        public int getCode() {
            return code;
        }

        /**
         * Codes that are not listed return null.
         */
        public static Gen2Setting fromCode(int code) {
            switch (code) {
                case 0x00:
                    return Gen2_Session;
                case 0x01:
                    return Gen2_Target;
                case 0x02:
                    return Gen2_M;

                case 0x12:
                    return Gen2_Q;
            }
            return null;
        }

    }

    /**
     * Opcodes that fill the third byte of frames built by packCommand or buildShortCommand.
     * receiveFrame checks the reply's opcode against that same byte.
     */
    public enum FlashCommand {


        /**
         * 0xAA is also the opcode that the typed reader methods pass to packCommand directly, so
         * headerCode requests and OEM requests share it. In TagResponse, this is the one opcode
         * whose non-zero status is not rejected by the first status check.
         */
        SLRMO_OP(0xAA),
        BOOTLOADER(0x09),
        WRITEFLASH(0x01),
        READFLASH(0x02),
        CarrytoProgram(0x04),
        CHECKFIRMWARE(0x08),
        BOOLOADORAPP(0x0c);
        int code;

        FlashCommand(int code) {
            this.code = code;
        }


        public int getCode() {
            return code;
        }
    }

    /**
     * Sixteen-bit codes that buildFrame places right after the module header. TagResponse compares
     * the code echoed in a header-led reply with QuicklyRead and QuicklyStop to set its flags.
     */
    public enum OemCommand {


        OEM_FORMAT(0xaa2a),
        OEM_WRITE(0xaa02),
        OEM_READ(0xaa03),
        QuicklyRead(0xaa48),
        QuicklyStop(0xaa49),

        KUNRUI_ChangeAreaPwd(0xaaE8),
        KUNRUI_ChangeAreaLock(0xaaE9),
        KUNRUI_ChangeAreaLockwithoutPwd(0xaaEA),

        ;
        int code;

        OemCommand(int code) {
            this.code = code;
        }


        public int getCode() {
            return code;
        }
    }

    public RfidReader2(Connection that) {
        this.connection = that;
    }

    /**
     * Scratch map from ConfigKey to String that buildParamList and buildReadList walk. writeParam
     * and writeConfigKey each clear it and put exactly one key before building, so the frames of a
     * call carry only that key.
     */
    private Map params = new HashMap();

    /**
     * Writes one parameter and reports success. buildParamList encodes the key and value into
     * 60-byte chunks, and each chunk goes out as its own OEM_WRITE frame with opcode 0xAA. The
     * first reply with a non-zero code ends the loop and returns false, so any later chunks are
     * not sent.
     */
    public boolean writeParam(ConfigKey key, String value) throws Exception {
        params.clear();
        params.put(key, value);

        List bufList = buildParamList();

        for (int i = 0; i < bufList.size(); i++) {
            // Each chunk becomes the argument bytes of one OEM frame, so a 300-byte frequency
            // table goes out as five frames.
            Byte[] commandFrame = buildFrame(OemCommand.OEM_WRITE.getCode(), (Byte[]) bufList.get(i));
            byte[] sendFrame = packCommand(FlashCommand.SLRMO_OP.getCode(), commandFrame);
            ResponseMessage responseData = new ResponseMessage();
            responseData = sendAndReceive(sendFrame);
            if (responseData.getCode() != 0) {
                return false;
            }

        }
        return true;

    }

    /**
     * Sends OEM_READ frames that list the addresses to fetch for key, and joins the replies into
     * one ResponseMessage whose payload ResponseMessage.parseResult can decode.
     */
    public ResponseMessage writeConfigKey(ConfigKey key) throws ReaderCodeException, ProtocolException, ReaderAssertException, ParamStoreException {
        params.clear();
        // The string stored for the key is an address count, not a value: 50 for FREQUENCY, 8 for
        // SELECT_FILTER_DATA, 5 for BLUE_NAME and 1 for anything else. buildReadList expands that
        // count into consecutive addresses.
        if (key == ConfigKey.FREQUENCY) {
            params.put(key, "50");

        } else if (key == ConfigKey.SELECT_FILTER_DATA) {
            params.put(key, "8");

        } else if (key == ConfigKey.BLUE_NAME) {
            params.put(key, "5");

        } else {
            params.put(key, "1");
        }
        ResponseMessage responseData = new ResponseMessage();
        ResponseMessage responseData1 = new ResponseMessage();
        // Each address takes two bytes, packed into 60-byte chunks: 50 frequency addresses make
        // 100 bytes, sent as one 60-byte chunk and one 40-byte chunk.
        List bufList = buildReadList();
        for (int i = 0; i < bufList.size(); i++) {

            Byte[] commandFrame = buildFrame(OemCommand.OEM_READ.getCode(), (Byte[]) bufList.get(i));
            byte[] sendFrame = packCommand(FlashCommand.SLRMO_OP.getCode(), commandFrame);

            responseData1 = sendAndReceive(sendFrame);
            // The first reply becomes the result, and the payloads of later replies, header bytes
            // included, are appended to it in order.
            if (i == 0) {

                responseData = responseData1;
            } else {

                responseData.appendPayload(responseData1.getPayload());

            }
            // A failing chunk returns that chunk's own reply rather than the partly joined one, so
            // the caller sees the code that failed.
            if (responseData1.getCode() != 0) {
                return responseData1;
            }

        }
        return responseData;
    }

    /**
     * Queries the configured region and returns the RegionCode that parseResponse picks. A reply
     * with a non-zero code becomes an ErrorCodeException of type OPFAILED.
     */
    public Object getRegion() throws ReaderCodeException, ProtocolException, ReaderAssertException, ParamStoreException, ErrorCodeException {
        Object obj1;
        List list = new ArrayList<>();
        // The argument bytes are the REGION command and 0x00. In this second position, every
        // getter here sends 0x00 and every setter sends 0x01.
        list.add((byte) CommandCode.REGION.getCode());
        list.add((byte) (0x00));
        Byte[] commandFrame = buildFrame(headerCode, (Byte[]) list.toArray(new Byte[list.size()]));
        // 0xaa equals FlashCommand.SLRMO_OP, so receiveFrame expects the reply to carry opcode
        // 0xAA, or 0x2F.
        byte[] sendFrame = packCommand(0xaa, commandFrame);
        ResponseMessage rdcr = sendAndReceive(sendFrame);
        Log2.i("honRfid", "receiveMessage rdcr=OptoBth(dad) 1k");
        if (rdcr.getCode() == 0) {
            obj1 = parseResponse(rdcr.getPayload());
            return obj1;
        } else {
            ErrorCodeException exception = new ErrorCodeException(RfidException.ErrorType.OPFAILED_EORROR, rdcr.getCode());
            throw exception;
        }


    }

    /**
     * Sends a fixed prebuilt frame and maps the third payload byte to a profile id. 0x02 gives -1,
     * 0x10 to 0x15 give their low nibble 0 to 5 (for example 0x13 gives 3), and any other value is
     * logged and also gives -1.
     */
    public int getProfileId() throws ReaderCodeException, ProtocolException, ReaderAssertException, ParamStoreException, ErrorCodeException {

        // Sent as is, without buildFrame or packCommand; receiveFrame matches the reply against
        // this frame's third byte.
        byte[] sendFrame = {(byte) 0xff, 0x02, 0x6b, 0x05, 0x02, 0x3a, 0x6d};
        ResponseMessage rdcr = sendAndReceive(sendFrame);
        if (rdcr.getCode() == 0) {
            byte[] rdcrData = rdcr.getPayload();
            int returnValue = rdcrData[2];
            if (returnValue == 0x02) {
                return -1;
            } else if (returnValue >= 0x10 && returnValue <= 0x15) {
                return returnValue & 0xF;
            }
            Log2.i("honRfid", "Invalid profile id.");
            return -1;
        } else {
            ErrorCodeException exception = new ErrorCodeException(RfidException.ErrorType.OPFAILED_EORROR, rdcr.getCode());
            throw exception;
        }

    }

    /**
     * Sends one of six prebuilt frames, chosen by profileId. Ids of 6 and above send nothing and
     * return without error, and a non-zero reply code raises ErrorCodeException.
     */
    public void setProfileId(int profileId) throws ReaderCodeException, ProtocolException, ReaderAssertException, ParamStoreException, ErrorCodeException {
        // prepared frames for profiles 0 to 5
        byte[][] profileFrames = {{-1, 3, -101, 5, 2, 16, -34, -8}, {-1, 3, -101, 5, 2, 17, -34, -7},
                {-1, 3, -101, 5, 2, 18, -34, -6}, {-1, 3, -101, 5, 2, 19, -34, -5}, {-1, 3, -101, 5, 2, 20, -34, -4},
                {-1, 3, -101, 5, 2, 21, -34, -3}};
        if (profileId < 6) {
            ResponseMessage rdcr = sendAndReceive(profileFrames[profileId]);
            if (rdcr.getCode() != 0) {
                ErrorCodeException exception = new ErrorCodeException(RfidException.ErrorType.OPFAILED_EORROR, rdcr.getCode());
                throw exception;
            }
        }
    }

    /**
     * Reads the antenna power settings. parseResponse's ANTNPOWER branch builds the short array;
     * its size (4, 17, 36 or 68) depends on the reply length, and its first element is the count
     * byte, or 90 when the reply carries the 0x5A marker.
     */
    public short[] getAntennaPower() throws ReaderCodeException, ProtocolException, ReaderAssertException, ParamStoreException, ErrorCodeException {
        List list = new ArrayList<>();
        list.add((byte) CommandCode.ANTNPOWER.getCode());
        list.add((byte) 0);
        Byte[] commandFrame = buildFrame(headerCode, (Byte[]) list.toArray(new Byte[list.size()]));
        byte[] sendFrame = packCommand(0xaa, commandFrame);
        ResponseMessage rdcr = sendAndReceive(sendFrame);
        Log2.i("honRfid", "receiveMessage rdcr=OptoBth(dad) 16");
        if (rdcr.getCode() != 0) {
            ErrorCodeException exception = new ErrorCodeException(RfidException.ErrorType.OPFAILED_EORROR, rdcr.getCode());
            throw exception;
        }
        return (short[]) parseResponse(rdcr.getPayload());
    }

    /**
     * Reads the frequency table as an int array. parseResponse returns a single Integer when the
     * flag byte is 90 or 1, and this method turns that case into an empty array.
     */
    public int[] getFrequencies() throws ReaderCodeException, ProtocolException, ReaderAssertException, ParamStoreException, ErrorCodeException {
        List list = new ArrayList<>();
        list.add((byte) CommandCode.FRENQENCY.getCode());
        list.add((byte) 0);
        Byte[] commandFrame = buildFrame(headerCode, (Byte[]) list.toArray(new Byte[list.size()]));
        byte[] sendFrame = packCommand(0xaa, commandFrame);
        ResponseMessage rdcr = sendAndReceive(sendFrame);
        Log2.i("honRfid", "receiveMessage rdcr=OptoBth(dad) 1h");
        if (rdcr.getCode() != 0) {
            ErrorCodeException exception = new ErrorCodeException(RfidException.ErrorType.OPFAILED_EORROR, rdcr.getCode());
            throw exception;
        }
        Object obj1 = parseResponse(rdcr.getPayload());
        if (obj1 instanceof Integer) {
            return new int[0];
        }
        return (int[]) obj1;
    }

    /**
     * Sends the RESET command with argument 0x01 and returns once a reply with a zero code
     * arrives; any other code becomes ErrorCodeException.
     */
    public void resetReader() throws ReaderCodeException, ProtocolException, ReaderAssertException, ParamStoreException, ErrorCodeException {
        List list = new ArrayList<>();
        list.add((byte) CommandCode.RESET.getCode());
        list.add((byte) 0x01);
        Byte[] commandFrame = buildFrame(headerCode, (Byte[]) list.toArray(new Byte[list.size()]));
        byte[] sendFrame = packCommand(0xaa, commandFrame);
        ResponseMessage rdcr = sendAndReceive(sendFrame);
        Log2.i("honRfid", "receiveMessage rdcr=OptoBth(dad) 1a");
        if (rdcr.getCode() == 0) {
        } else {
            ErrorCodeException exception = new ErrorCodeException(RfidException.ErrorType.OPFAILED_EORROR, rdcr.getCode());
            throw exception;
        }
    }

    /**
     * Reads the current frequency with the same FRENQENCY command as getFrequencies plus an extra
     * 0x01 argument. A reply with flag 1 yields the big-endian int at payload offsets 15 to 18,
     * and the 0x5A marker (90) is reported as -1.
     */
    public int getFrequencyIndex() throws ReaderCodeException, ProtocolException, ReaderAssertException, ParamStoreException, ErrorCodeException {
        Object obj1;
        List list = new ArrayList<>();
        list.add((byte) CommandCode.FRENQENCY.getCode());
        list.add((byte) 0);
        list.add((byte) 1);
        Byte[] commandFrame = buildFrame(headerCode, (Byte[]) list.toArray(new Byte[list.size()]));
        byte[] sendFrame = packCommand(0xaa, commandFrame);
        ResponseMessage rdcr = sendAndReceive(sendFrame);
        Log2.i("honRfid", "receiveMessage rdcr=OptoBth(dad) 1f");
        if (rdcr.getCode() == 0) {
            obj1 = parseResponse(rdcr.getPayload());
            if ((int) obj1 == 0x5A) {
                return -1;
            } else {
                return (int) obj1;
            }
        } else {
            ErrorCodeException exception = new ErrorCodeException(RfidException.ErrorType.OPFAILED_EORROR, rdcr.getCode());
            throw exception;
        }

    }

    /**
     * Reads one ReaderConfigKey setting. The request carries 0x00, 0x01 and the key code, and the
     * method returns the reply byte at payload offset 16, passing the 0x5A marker through as 0x5a.
     */
    public int getReaderConfig(ReaderConfigKey key) throws ReaderCodeException, ProtocolException, ReaderAssertException, ParamStoreException, ErrorCodeException {
        Object obj1;
        List list = new ArrayList<>();
        list.add((byte) CommandCode.READERCONFIG.getCode());
        list.add((byte) 0);
        list.add((byte) 1);
        list.add((byte) key.getCode());
        Byte[] commandFrame = buildFrame(headerCode, (Byte[]) list.toArray(new Byte[list.size()]));
        byte[] sendFrame = packCommand(0xaa, commandFrame);
        ResponseMessage rdcr = sendAndReceive(sendFrame);
        Log2.i("honRfid", "receiveMessage rdcr=OptoBth(dad) 1d");
        if (rdcr.getCode() == 0) {
            obj1 = parseResponse(rdcr.getPayload());
            if ((int) obj1 == 0x5A) {
                return 0x5a;
            } else {
                return (int) obj1;
            }
        } else {
            ErrorCodeException exception = new ErrorCodeException(RfidException.ErrorType.OPFAILED_EORROR, rdcr.getCode());
            throw exception;
        }
    }

    /**
     * Reads one Gen2 setting through parseResponse's PROTOCOL branch. That branch turns the Target
     * bytes back into 0 to 3 and the Q bytes into -1 or the Q value, and the 0x5A marker is
     * returned as 0x5A.
     */
    public Object getGen2Param(Gen2Setting setting) throws ReaderCodeException, ProtocolException, ReaderAssertException, ParamStoreException, ErrorCodeException {
        Object obj1;
        List list = new ArrayList<>();
        list.add((byte) CommandCode.PROTOCOL.getCode());
        list.add((byte) 0);
        list.add((byte) 0x05);
        list.add((byte) setting.getCode());
        Byte[] commandFrame = buildFrame(headerCode, (Byte[]) list.toArray(new Byte[list.size()]));
        byte[] sendFrame = packCommand(0xaa, commandFrame);
        ResponseMessage rdcr = sendAndReceive(sendFrame);
        Log2.i("honRfid", "receiveMessage rdcr=OptoBth(dad) 1b");
        if (rdcr.getCode() == 0) {
            obj1 = parseResponse(rdcr.getPayload());
            if ((int) obj1 == 0x5A) {
                return 0x5A;
            } else {
                return obj1;
            }
        } else {
            ErrorCodeException exception = new ErrorCodeException(RfidException.ErrorType.OPFAILED_EORROR, rdcr.getCode());
            throw exception;
        }
    }

    /**
     * Decodes the payload of a reader command response by its command byte.
     */
    protected Object parseResponse(byte[] payload) {
        // The command code sits at byte 12 because these payloads start with the ten header bytes
        // and the two-byte headerCode; the command data starts at byte 14.
        CommandCode command = CommandCode.fromCode(payload[12] & 0xff);
        switch (command) {
            case ANTNPOWER: {
                // A count byte of 90 (0x5A) marks a reply reporting default settings and returns
                // {90, 0, 0, 0} at once.
                byte count = payload[14];
                if (count == 90) {
                    return new short[]{90, 0, 0, 0};
                }
                // The data length after offset 14 picks the layout. For example, a 50-byte payload
                // has 36 data bytes, so this 17-element branch is taken.
                if (payload.length - 14 >= 24 && payload.length - 14 < 60) {
                    short[] powers = new short[17];
                    powers[0] = (short) count;
                    int pos = 1;
                    int index = 15;
                    // Each antenna entry is seven bytes: an antenna byte and then three big-endian
                    // 16-bit values, stored as four consecutive shorts. In this branch the high
                    // byte is not masked, so it keeps its sign.
                    do {
                        powers[pos] = (short) payload[index];
                        powers[pos + 1] = (short) (payload[index + 1] << 8 | payload[index + 2] & 0xff);
                        powers[pos + 2] = (short) (payload[index + 3] << 8 | payload[index + 4] & 0xff);
                        powers[pos + 3] = (short) (payload[index + 5] << 8 | payload[index + 6] & 0xff);
                        pos += 4;
                        index += 7;
                        // After the third entry (pos has gone 1, 5, 9, 13), the value triples of
                        // the second and third entries swap places while their antenna bytes stay
                        // where they are. For four antennas, setAntennaPower likewise sends array
                        // index 1 as antenna 3 and index 2 as antenna 2.
                        if (pos == 13) {
                            short tmp = powers[6];
                            powers[6] = powers[10];
                            powers[10] = tmp;
                            short tmp1 = powers[7];
                            powers[7] = powers[11];
                            powers[11] = tmp1;
                            short tmp2 = powers[8];
                            powers[8] = powers[12];
                            powers[12] = tmp2;
                        }
                    } while (index < payload.length);
                    return powers;
                }
                // Longer replies carry three bytes after the count, copied to powers[1..3], and
                // their entries start at offset 18 instead of 15.
                if (payload.length - 14 >= 60 && payload.length - 14 < 100) {
                    short[] powers = new short[36];
                    powers[0] = (short) count;
                    powers[1] = (short) payload[15];
                    powers[2] = (short) payload[16];
                    powers[3] = (short) payload[17];
                    int pos = 4;
                    int index = 18;
                    do {
                        powers[pos] = (short) payload[index];
                        powers[pos + 1] = (short) (payload[index + 1] << 8 | payload[index + 2] & 0xff);
                        powers[pos + 2] = (short) (payload[index + 3] << 8 | payload[index + 4] & 0xff);
                        powers[pos + 3] = (short) (payload[index + 5] << 8 | payload[index + 6] & 0xff);
                        pos += 4;
                        index += 7;
                    } while (index < payload.length);
                    return powers;
                }
                // Replies with 116 or more data bytes use the same layout with room for 68 shorts.
                // Data lengths below 24, or from 100 to 115, fall through to the four-short layout
                // below.
                if (payload.length - 14 >= 116) {
                    short[] powers = new short[68];
                    powers[0] = (short) count;
                    powers[1] = (short) payload[15];
                    powers[2] = (short) payload[16];
                    powers[3] = (short) payload[17];
                    int pos = 4;
                    int index = 18;
                    do {
                        powers[pos] = (short) payload[index];
                        powers[pos + 1] = (short) (payload[index + 1] << 8 | payload[index + 2] & 0xff);
                        powers[pos + 2] = (short) (payload[index + 3] << 8 | payload[index + 4] & 0xff);
                        powers[pos + 3] = (short) (payload[index + 5] << 8 | payload[index + 6] & 0xff);
                        pos += 4;
                        index += 7;
                    } while (index < payload.length);
                    return powers;
                }
                // The fallback reads a single entry from offsets 17 to 23 and treats its 16-bit
                // values as unsigned.
                short[] powers = new short[4];
                powers[0] = (short) payload[17];
                powers[1] = (short) ((payload[18] & 0xff) << 8 | payload[19] & 0xff);
                powers[2] = (short) ((payload[20] & 0xff) << 8 | payload[21] & 0xff);
                powers[3] = (short) ((payload[22] & 0xff) << 8 | payload[23] & 0xff);
                return powers;
            }
            case FRENQENCY: {
                // Flag 90 is the default marker, and flag 1 means a single big-endian int at
                // offsets 15 to 18. Any other flag means a list of big-endian ints read four bytes
                // at a time from offset 14, with the flag byte included.
                byte flag = payload[14];
                if (flag == 90) {
                    return 90;
                }
                if (flag == 1) {
                    return (payload[15] & 0xff) << 24 | (payload[16] & 0xff) << 16 | (payload[17] & 0xff) << 8
                            | payload[18] & 0xff;
                }
                List list = new ArrayList<>();
                for (int i = 14; i < payload.length; i += 4) {
                    list.add((payload[i] & 0xff) << 24 | (payload[i + 1] & 0xff) << 16
                            | (payload[i + 2] & 0xff) << 8 | payload[i + 3] & 0xff);
                }
                int[] frequencies = new int[list.size()];
                for (int i = 0; i < list.size(); i++) {
                    frequencies[i] = (Integer) list.get(i);
                }
                return frequencies;
            }
            // The baud rate is a plain big-endian int at offsets 14 to 17.
            case BAUDRATE: {
                return (payload[14] & 0xff) << 24 | (payload[15] & 0xff) << 16 | (payload[16] & 0xff) << 8
                        | payload[17] & 0xff;
            }
            case PROTOCOL: {
                // Flag 5 matches the 0x05 that getGen2Param sends. payload[15] names the setting,
                // and the bytes after it hold its value.
                byte flag = payload[14];
                if (flag == 90) {
                    return 90;
                }
                if (flag == 5) {
                    switch (Gen2Setting.fromCode(payload[15])) {
                        case Gen2_Session:
                            return (int) payload[16];
                        case Gen2_Target:
                            // Target uses two bytes that undo setGen2Param's encoding: (1,0) gives
                            // 0, (1,1) gives 1, (0,0) gives 2 and (0,1) gives 3. Any non-zero
                            // first byte counts as 1.
                            if (payload[16] == 0) {
                                if (payload[17] == 0) {
                                    return 2;
                                }
                                return 3;
                            }
                            if (payload[17] == 0) {
                                return 0;
                            }
                            return 1;
                        case Gen2_M:
                            return payload[16] & 0xff;
                        // Q is stored as an enable byte and a value byte. An enable byte of 0
                        // gives -1; otherwise the value byte is returned unsigned, so (1,4) gives
                        // 4.
                        case Gen2_Q:
                            if (payload[16] == 0) {
                                return -1;
                            }
                            return payload[17] & 0xff;
                        default:
                            break;
                    }
                }
                // Any other flag or setting leaves the switch, and the method returns null.
                break;
            }
            case READERCONFIG: {
                // Flag 1 sits where getReaderConfig and setReaderConfig put their 0x01. The value
                // is two bytes later, at offset 16, the same place setReaderConfig puts param, and
                // it is returned as a signed byte.
                byte flag = payload[14];
                if ((flag & 0xff) == 90) {
                    return 90;
                }
                if (flag == 1) {
                    return (int) payload[16];
                }
                break;
            }
            case REGION: {
                RegionCode region = RegionCode.NA;
                // Byte 14 is mapped to a RegionCode. Both 90 (the default marker) and 1 give NA,
                // and any byte not listed gives OPEN.
                byte value = payload[14];
                if (value == 1) {
                    return RegionCode.NA;
                }
                if (value == 6) {
                    return RegionCode.China;
                }
                if (value == 8) {
                    return RegionCode.Europe3;
                }
                if (value == 10) {
                    return RegionCode.China2;
                }
                if (value == 90) {
                    return RegionCode.NA;
                }
                if (value == 3) {
                    return RegionCode.Korea;
                }
                if (value == 5) {
                    return RegionCode.Unknown;
                }
                if (value == 4) {
                    return RegionCode.IN;
                }
                return RegionCode.OPEN;
            }
            case RUNTOAPP: {
                // Returns Boolean.TRUE only when offsets 14 to 17 hold 0xA5A55A5A as a big-endian
                // int.
                int value = (payload[14] & 0xff) << 24 | (payload[15] & 0xff) << 16 | (payload[16] & 0xff) << 8
                        | payload[17] & 0xff;
                if (value == 0xA5A55A5A) {
                    return Boolean.TRUE;
                }
                return Boolean.FALSE;
            }
            default:
                break;
        }
        // Reached for PROTOCOL or READERCONFIG flags that match no case, and for command codes
        // that have no case, such as RESET.
        return null;
    }

    /**
     * Starts continuous reading. The filter chunk, offset and total length go first as big-endian
     * bytes, followed by the three caller lists in order, all inside one QuicklyRead OEM frame.
     * The frame is only written and no reply is awaited; TagResponse recognises a header-led reply
     * that echoes QuicklyRead and sets quickReadStarted.
     */
    public void startQuickRead(short filterChunck, byte offset, short totalBlob, List ts, List userBankPtr, List userBankByte) throws TagOperationException {
        if (this.commandRunning) {
            throw new TagOperationException("MT_OP_EXECING");
        }
        List list = new ArrayList();
        // For example, a filterChunck of 0x0102 becomes the bytes 0x01, 0x02.
        list.add(Byte.valueOf((byte) ((filterChunck & 0xff00) >> 8)));
        list.add(Byte.valueOf((byte) (filterChunck & 0xff)));
        list.add(Byte.valueOf(offset));
        list.add(Byte.valueOf((byte) ((totalBlob & 0xff00) >> 8)));
        list.add(Byte.valueOf((byte) (totalBlob & 0xff)));

        // The lists are copied into a Byte[] below, so their elements have to be Byte objects, or
        // toArray throws ArrayStoreException.
        list.addAll(ts);
        list.addAll(userBankPtr);
        list.addAll(userBankByte);
        Byte[] payload = new Byte[list.size()];
        list.toArray(payload);

        Byte[] commandFrame = buildFrame(OemCommand.QuicklyRead.getCode(), payload);
        byte[] sendFrame = packCommand(FlashCommand.SLRMO_OP.getCode(), commandFrame);

        // If the write fails, the error is rethrown as TagOperationException and commandRunning
        // stays false.
        try {
            this.connection.write(sendFrame, 0, sendFrame.length);
        } catch (ParamStoreException e) {
            throw new TagOperationException(e.getErrorMessage());
        }
        this.commandRunning = true;
    }

    /**
     * Stops continuous reading. With stopPrevious true the QuicklyStop frame is only written; with
     * false the reply is awaited and a non-zero code is reported as TagOperationException. The
     * finally block clears commandRunning even when sending fails.
     */
    public void stopQuickRead(boolean stopPrevious) throws TagOperationException {

        Byte[] commandFrame = buildFrame(OemCommand.QuicklyStop.getCode(), new Byte[0]);
        byte[] sendFrame = packCommand(FlashCommand.SLRMO_OP.getCode(), commandFrame);
        ResponseMessage rdcr = null;
        try {
            if (!stopPrevious) {
                rdcr = new ResponseMessage();
                rdcr = sendAndReceive(sendFrame);
            } else {
                this.connection.write(sendFrame, 0, sendFrame.length);
            }
        } catch (ParamStoreException e) {
            throw new TagOperationException(e.getErrorMessage());
        } finally {

            this.commandRunning = false;
        }

        if (!stopPrevious && rdcr != null) {
            if (rdcr.getCode() != 0) {
                // The same code is printed in hex and in decimal, so 0x400 reads
                // "ErrorCode:400(16) 1024(10)".
                String str = "ErrorCode:%x(16) %d(10)";
                Object[] objArr = new Object[2];
                objArr[0] = Integer.valueOf(rdcr.code);
                int val = rdcr.code;
                objArr[1] = Integer.valueOf(val);
                throw new TagOperationException(String.format(str, objArr));
            }
        }
    }

    /**
     * Writes one Gen2 setting, or only the 0x5A marker when defaultSetting is true. After 0x05 and
     * the setting code, Session and M send param as one byte, and Target sends (1,param) for 0 and
     * 1, (0,0) for 2 and (0,1) for any other value. Q sends 0 for -1 and (1,param) otherwise,
     * which are the same shapes parseResponse decodes.
     */
    public void setGen2Param(Gen2Setting setting, int param, boolean defaultSetting) throws ReaderCodeException, ProtocolException, ReaderAssertException, ParamStoreException, ErrorCodeException {
        List list = new ArrayList<>();
        list.add((byte) CommandCode.PROTOCOL.getCode());
        list.add((byte) 0x01);
        if (defaultSetting) {
            list.add((byte) 0x5A);
        } else {
            list.add((byte) 0x05);
            list.add((byte) setting.getCode());
            switch (setting) {
                case Gen2_Session:
                case Gen2_M:
                    list.add((byte) param);
                    break;
                case Gen2_Target:
                    if (param == 0 || param == 1) {
                        list.add((byte) 0x01);
                        list.add((byte) param);
                    } else {
                        list.add((byte) 0x00);
                        if (param == 2) {
                            list.add((byte) 0x00);
                        } else {
                            list.add((byte) 0x01);
                        }
                    }
                    break;
                case Gen2_Q:
                    if (param == -1) {
                        list.add((byte) 0x00);
                    } else {
                        list.add((byte) 0x01);
                        list.add((byte) param);
                    }
                    break;
            }
        }
        Byte[] commandFrame = buildFrame(headerCode, (Byte[]) list.toArray(new Byte[list.size()]));
        byte[] sendFrame = packCommand(0xaa, commandFrame);
        ResponseMessage rdcr = sendAndReceive(sendFrame);
        Log2.i("honRfid", "receiveMessage rdcr=OptoBth(dad) 1c");
        if (rdcr.getCode() == 0) {
            return;
        } else {
            ErrorCodeException exception = new ErrorCodeException(RfidException.ErrorType.OPFAILED_EORROR, rdcr.getCode());
            throw exception;
        }
    }

    /**
     * Writes one ReaderConfigKey setting as 0x01, key, param, with param cut to its low byte, or
     * only the 0x5A marker when defaultSetting is true.
     */
    public void setReaderConfig(ReaderConfigKey key, int param, boolean defaultSetting) throws ReaderCodeException, ProtocolException, ReaderAssertException, ParamStoreException, ErrorCodeException {
        List list = new ArrayList<>();
        list.add((byte) CommandCode.READERCONFIG.getCode());
        list.add((byte) 0x01);
        if (defaultSetting) {
            list.add((byte) 0x5A);
        } else {
            list.add((byte) 0x01);
            list.add((byte) key.getCode());
            list.add((byte) param);
        }
        Byte[] commandFrame = buildFrame(headerCode, (Byte[]) list.toArray(new Byte[list.size()]));
        byte[] sendFrame = packCommand(0xaa, commandFrame);
        ResponseMessage rdcr = sendAndReceive(sendFrame);
        Log2.i("honRfid", "receiveMessage rdcr=OptoBth(dad) 1e");
        if (rdcr.getCode() == 0) {
            return;
        } else {
            ErrorCodeException exception = new ErrorCodeException(RfidException.ErrorType.OPFAILED_EORROR, rdcr.getCode());
            throw exception;
        }
    }

    /**
     * Writes the region byte that ReaderSession.regionMap holds for the matching RegionCodes.Code.
     * RegionCode values without a branch here, such as OPEN or Unknown, use the NA entry. The map
     * value is unboxed as an Integer and cut to one byte.
     */
    public void setRegion(RegionCode regionCode, boolean defaultSetting) throws ReaderCodeException, ProtocolException, ReaderAssertException, ParamStoreException, ErrorCodeException {
        List list = new ArrayList<>();
        list.add((byte) CommandCode.REGION.getCode());
        list.add((byte) 0x01);
        if (defaultSetting) {
            list.add((byte) 0x5A);
        } else {
            if (regionCode == RegionCode.NA) {
                int region = (Integer) ReaderSession.regionMap.get(RegionCodes.Code.NA);
                list.add((byte) region);
            } else if (regionCode == RegionCode.China) {
                int region = (Integer) ReaderSession.regionMap.get(RegionCodes.Code.PRC);
                list.add((byte) region);
            } else if (regionCode == RegionCode.Europe3) {
                int region = (Integer) ReaderSession.regionMap.get(RegionCodes.Code.EU3);
                list.add((byte) region);
            } else if (regionCode == RegionCode.China2) {
                int region = (Integer) ReaderSession.regionMap.get(RegionCodes.Code.PRC2);
                list.add((byte) region);
            } else if (regionCode == RegionCode.Korea) {
                int region = (Integer) ReaderSession.regionMap.get(RegionCodes.Code.KR);
                list.add((byte) region);
            } else if (regionCode == RegionCode.IN) {
                int region = (Integer) ReaderSession.regionMap.get(RegionCodes.Code.IN);
                list.add((byte) region);
            } else {
                int region = (Integer) ReaderSession.regionMap.get(RegionCodes.Code.NA);
                list.add((byte) region);
            }
        }
        Byte[] commandFrame = buildFrame(headerCode, (Byte[]) list.toArray(new Byte[list.size()]));
        byte[] sendFrame = packCommand(0xaa, commandFrame);
        ResponseMessage rdcr = sendAndReceive(sendFrame);
        Log2.i("honRfid", "receiveMessage rdcr=OptoBth(dad) 1j");
        if (rdcr.getCode() == 0) {
            return;
        } else {
            ErrorCodeException exception = new ErrorCodeException(RfidException.ErrorType.OPFAILED_EORROR, rdcr.getCode());
            throw exception;
        }
    }

    /**
     * Writes a single frequency after the bytes 0x05, 0x95 and 0x01, encoded by
     * ByteUtils2.intToBytes, or only the 0x5A marker when defaultSetting is true.
     */
    public void setFrequency(int i, boolean defaultSetting) throws ReaderCodeException, ProtocolException, ReaderAssertException, ParamStoreException, ErrorCodeException {
        List list = new ArrayList<>();
        list.add((byte) CommandCode.FRENQENCY.getCode());
        list.add((byte) 0x01);
        if (defaultSetting) {
            list.add((byte) 0x5A);
        } else {
            list.add((byte) 0x05);
            list.add((byte) 0x95);
            list.add((byte) 0x01);
            byte[] arg = ByteUtils2.intToBytes(i);
            for (int j = 0; j < arg.length; j++) {
                list.add(arg[j]);
            }
        }
        Byte[] commandFrame = buildFrame(headerCode, (Byte[]) list.toArray(new Byte[list.size()]));
        byte[] sendFrame = packCommand(0xaa, commandFrame);
        ResponseMessage rdcr = sendAndReceive(sendFrame);
        Log2.i("honRfid", "receiveMessage rdcr=OptoBth(dad) 1g");
        if (rdcr.getCode() == 0) {
            return;
        } else {
            ErrorCodeException exception = new ErrorCodeException(RfidException.ErrorType.OPFAILED_EORROR, rdcr.getCode());
            throw exception;
        }

    }

    /**
     * Writes a frequency list: a byte count of length × 4, the byte 0x95, then each frequency
     * encoded by ByteUtils2.intToBytes.
     */
    public void setFrequencies(int[] frequencies, boolean defaultSetting) throws ReaderCodeException, ProtocolException, ReaderAssertException, ParamStoreException, ErrorCodeException {
        List list = new ArrayList<>();
        list.add((byte) CommandCode.FRENQENCY.getCode());
        list.add((byte) 0x01);
        if (defaultSetting) {
            list.add((byte) 0x5A);
        } else {
            // The count is cast to a byte, so 3 frequencies give 12, but 64 would give 256, which
            // is stored as 0.
            list.add((byte) (frequencies.length * 4));
            list.add((byte) 0x95);

            for (int i = 0; i < frequencies.length; i++) {
                int freq = frequencies[i];
                byte[] tmp = ByteUtils2.intToBytes(freq);
                for (int j = 0; j < tmp.length; j++) {
                    list.add(tmp[j]);
                }
            }

        }
        Byte[] commandFrame = buildFrame(headerCode, (Byte[]) list.toArray(new Byte[list.size()]));
        byte[] sendFrame = packCommand(0xaa, commandFrame);
        ResponseMessage rdcr = sendAndReceive(sendFrame);
        Log2.i("honRfid", "receiveMessage rdcr=OptoBth(dad) 1i");
        if (rdcr.getCode() == 0) {
            return;
        } else {
            ErrorCodeException exception = new ErrorCodeException(RfidException.ErrorType.OPFAILED_EORROR, rdcr.getCode());
            throw exception;
        }
    }

    /**
     * Writes per-antenna power settings. After the bytes 0x91 and 0x04, each antenna adds an id
     * byte and the encoded read, write and max values for its index, so write and max need at
     * least read.length elements.
     */
    public void setAntennaPower(short[] read, short[] write, short[] max, boolean defaultSetting) throws ReaderCodeException, ProtocolException, ReaderAssertException, ParamStoreException, ErrorCodeException {
        List list = new ArrayList<>();
        list.add((byte) CommandCode.ANTNPOWER.getCode());
        list.add((byte) 0x01);
        if (defaultSetting) {
            list.add((byte) 0x5A);
        } else {
            // 0x00 holds the place of the count byte, which is overwritten once all entries are
            // in.
            list.add((byte) 0x00);
            list.add((byte) 0x91);
            list.add((byte) 0x04);

            for (int i = 0; i < read.length; i++) {
                // Antenna ids run from 1 to n, except that a four-element array sends index 1 as
                // id 3 and index 2 as id 2, which gives the order 1, 3, 2, 4.
                if (i == 1 && read.length == 4) {
                    list.add((byte) ((i + 2) & 0xFF));
                } else if (i == 2 && read.length == 4) {
                    list.add((byte) (i & 0xFF));
                } else {
                    list.add((byte) ((i + 0x01) & 0xFF));
                }
                byte[] arg = ByteUtils2.shortToBytes(read[i]);
                for (int j = 0; j < arg.length; j++) {
                    list.add(arg[j]);
                }
                byte[] arg2 = ByteUtils2.shortToBytes(write[i]);
                for (int j = 0; j < arg2.length; j++) {
                    list.add(arg2[j]);
                }
                byte[] arg3 = ByteUtils2.shortToBytes(max[i]);
                for (int j = 0; j < arg3.length; j++) {
                    list.add(arg3[j]);
                }
            }
            // The stored count is everything after the first four list items, that is the 0x04
            // byte plus all antenna entries, cut to one byte.
            int length = list.size();
            byte count = (byte) ((length - 4) & 0xFF);
            list.set(2, count);
        }
        Byte[] commandFrame = buildFrame(headerCode, (Byte[]) list.toArray(new Byte[list.size()]));
        byte[] sendFrame = packCommand(0xaa, commandFrame);
        ResponseMessage rdcr = sendAndReceive(sendFrame);
        Log2.i("honRfid", "receiveMessage rdcr=OptoBth(dad) 5");
        if (rdcr.getCode() == 0) {
            return;
        } else {
            ErrorCodeException exception = new ErrorCodeException(RfidException.ErrorType.OPFAILED_EORROR, rdcr.getCode());
            throw exception;
        }
    }

    /**
     * Flashes a firmware file and throws on any failure; SneakyThrows lets checked exceptions
     * escape without being declared. It clears APP_SIGN, switches the module to its bootloader and
     * writes the file in blockSize pieces starting at 0x08003000. It then sends a ChecksumBlock
     * over the whole file with CHECKFIRMWARE, waits five seconds and sends BOOLOADORAPP, reporting
     * progress through eventDispatcher as the fraction of bytes written.
     */
    @SneakyThrows
    public void flashFirmware(final String fileName, final EventDispatcher eventDispatcher) {
        final File file = new File(fileName);
        InputStream is = null;
        is = new FileInputStream(file);
        byte[] sb = null;
        int length = 0;
        try {
            // available() on the newly opened stream is taken as the file length; the same value
            // sizes the checksum buffer and divides the progress fraction.
            length = is.available();
        } catch (IOException e) {
            is.close();
            throw e;
        }

        sb = new byte[length];
        ResponseMessage rdcr = new ResponseMessage();
        byte[] sendFrame;
        Byte[] commandFrame;
        try {
            // APP_SIGN is written as 0 before the bootloader command. writeParam's boolean result
            // is not checked, so only its exceptions stop the update.
            writeParam(ConfigKey.APP_SIGN, "0");
            // BOOTLOADER goes out as a frame with no data from buildShortCommand; a non-zero reply
            // code aborts before any block is written.
            sendFrame = buildShortCommand(FlashCommand.BOOTLOADER.getCode());
            rdcr = sendAndReceive(sendFrame);
            if (rdcr.getCode() != 0) {
                is.close();
                throw new Exception("无法执行到bootloader");
            }
        } catch (Exception e) {

            is.close();
            throw e;
        }

        // Half-second pause between entering the bootloader and writing the first block.
        Thread.sleep(500);

        int flashLength = length;
        byte[] data;
        int start = 0x08003000;
        while (flashLength > 0) {

            try {
                // Full blocks are flagged 0x00, except the one that exactly uses up the file,
                // which gets 0xFF. For example, a 300-byte file goes out as 128 bytes at
                // 0x08003000, 128 at 0x08003080 and a final 44 at 0x08003100 flagged 0xFF, while a
                // 256-byte file flags its second full block.
                if (flashLength >= blockSize) {
                    data = new byte[blockSize];
                    is.read(data, 0, blockSize);
                    if (flashLength == blockSize) {
                        // is last block
                        commandFrame = new FlashBlock(0xFF, start, data).toBytes();
                    } else {
                        commandFrame = new FlashBlock(0x00, start, data).toBytes();
                    }

                    start = start + blockSize;
                    flashLength = flashLength - blockSize;

                } else {

                    data = new byte[flashLength];
                    is.read(data, 0, flashLength);
                    // The last partial block has to be a whole number of 4-byte words because
                    // FlashBlock sends a word count. A 302-byte file therefore stops here with the
                    // length error after two blocks.
                    if (flashLength % 4 != 0) {
                        throw new Exception("升级文件长度错误");
                    } else {
                        commandFrame = new FlashBlock(0xFF, start, data).toBytes();
                        start = start + flashLength;
                        flashLength = flashLength - flashLength;
                    }

                }
                // Each block becomes one WRITEFLASH frame; a 128-byte block gives 134 argument
                // bytes and a 139-byte frame.
                sendFrame = packCommand(FlashCommand.WRITEFLASH.getCode(), commandFrame);

                rdcr = sendAndReceive(sendFrame);
                if (rdcr.getCode() != 0) {
                    throw (new Exception(
                            "写升级文件失败 error:" + rdcr.getCode()));
                }
                // The fraction of the file written so far, for example 128 / 300, about 0.43,
                // after the first block of a 300-byte file.
                eventDispatcher.dispatch(new ReaderEvent((float) ((start - 0x08003000) * 1.0 / length)));
            } catch (Exception e) {
                is.close();
                throw e;
            }

        }
        // The stream is closed and reopened so that the checksum is computed over the file from
        // its first byte.
        is.close();


        is = new FileInputStream(file);

        try {
            is.read(sb, 0, length);
            // The checksum block covers the whole file from the same base address the blocks were
            // written to.
            commandFrame = new ChecksumBlock(0x08003000, sb).toBytes();
            sendFrame = packCommand(FlashCommand.CHECKFIRMWARE.getCode(), commandFrame);

            rdcr = sendAndReceive(sendFrame);

            if (rdcr.getCode() != 0) {
                is.close();
                throw new Exception("校验升级文件失败");
            }
        } finally {
            is.close();
        }
        // Five-second pause after the checksum passes, before the BOOLOADORAPP command.
        Thread.sleep(5000);
        sendFrame = buildShortCommand(FlashCommand.BOOLOADORAPP.getCode());

        rdcr = sendAndReceive(sendFrame);

        eventDispatcher.dispatch(new ReaderEvent("Update finish:successful"));

    }

    /**
     * Variant of flashFirmware that reports to an optional RfidFirmwareUpdateListener. It does not
     * write APP_SIGN, it picks the flash base from moduleModel, and it ends with CarrytoProgram
     * instead of BOOLOADORAPP. A failed block write or a failed checksum calls onUpdateFailed and
     * returns instead of throwing, while other errors, such as a failed bootloader command, still
     * propagate.
     */
    public void flashFirmwareWithListener(String fileName, EventDispatcher eventDispatcher, ReaderConfig.ModuleModel moduleModel, RfidFirmwareUpdateListener listener) throws Exception {

        final File file = new File(fileName);
        InputStream is = null;
        is = new FileInputStream(file);

        ResponseMessage rdcr = new ResponseMessage();
        byte[] sendFrame;
        try {
            // The bootloader command is sent before the file length is read, and a non-zero code
            // throws after closing the stream.
            sendFrame = buildShortCommand(FlashCommand.BOOTLOADER.getCode());
            rdcr = sendAndReceive(sendFrame);
            if (rdcr.getCode() != 0) {
                is.close();
                throw new Exception("无法执行到bootloader");
            }
        } catch (Exception e) {
            is.close();
            throw e;
        }


        int length = is.available();
        byte[] sb = new byte[length];
        Byte[] commandFrame;

        int flashLength = length;
        byte[] data;
        boolean isLastBlock = false;
        int baseAddress;
        int start;
        int realProgress = 0;
        int percent = 0;
        // The one model tested here is written from 0x08003000 and every other model from
        // 0x00104000; the checksum uses the same base.
        if (moduleModel == ReaderConfig.ModuleModel.MODOULE_SLR5300) {
            baseAddress = 0x08003000;
        } else {
            baseAddress = 0x00104000;
        }
        start = baseAddress;
        while (flashLength > 0) {

            try {
                if (flashLength >= blockSize) {
                    data = new byte[blockSize];
                    is.read(data, 0, blockSize);
                    if (flashLength == blockSize) {
                        isLastBlock = true;

                    } else {
                        isLastBlock = false;

                    }
                    // Same block rule as flashFirmware: only the block that finishes the file is
                    // flagged 0xFF.
                    commandFrame = new FlashBlock(isLastBlock ? 0xFF : 0x00, start, data).toBytes();


                    start = start + blockSize;
                    flashLength = flashLength - blockSize;

                } else {

                    data = new byte[flashLength];
                    is.read(data, 0, flashLength);
                    // A remainder that is not a multiple of four words is logged, then handled by
                    // the catch below like any other block failure.
                    if (flashLength % 4 != 0) {
                        Log2.i("honRfid", "!!!!!!!! Firmware file length exception");
                        throw new Exception("File length exception!");
                    } else {

                        commandFrame = new FlashBlock(0xFF, start, data).toBytes();
                        isLastBlock = true;
                        start = start + flashLength;
                        flashLength = flashLength - flashLength;

                    }

                }
                sendFrame = packCommand(FlashCommand.WRITEFLASH.getCode(), commandFrame);
                Log2.d("honRfid", "FirmwareLoad_5300 bytes_Hexstr: " + bytesToHex(sendFrame));
                rdcr = sendAndReceive(sendFrame);

                if (rdcr.getCode() != 0) {
                    Log2.i("honRfid", "!!!!!!!! Failed to read firmware file.");
                    throw (new Exception(
                            "Failed to update firmware: " + rdcr.getCode()));
                }
                // Progress is the byte offset from the base. The listener only gets whole
                // percents, and only when the value changes, so 128, 256 and 384 bytes of a
                // 1000-byte file give 12, 25 and 38.
                realProgress = start - baseAddress;
                eventDispatcher.dispatch(new ReaderEvent((float) (realProgress * 1.0 / length)));
                if (listener != null) {
                    int progress = (int) (realProgress * 100.0f / length);
                    if (progress != percent) {
                        percent = progress;
                        listener.onProgressChanged(percent);
                    }
                }

            } catch (Exception e) {
                // Any failure inside the loop closes the stream, notifies the listener and returns
                // normally, so callers learn of it only through onUpdateFailed.
                Log2.i("honRfid", "!!!!!!!! Firmware update failed!");
                e.printStackTrace();
                is.close();
                if (listener != null) {
                    listener.onUpdateFailed();
                }
                return;
            }

        }
        is.close();

        is = new FileInputStream(file);

        try {
            is.read(sb, 0, length);
            // The checksum uses the same base address the blocks were written from, so it covers
            // exactly the flashed range.
            commandFrame = new ChecksumBlock(baseAddress, sb).toBytes();
            sendFrame = packCommand(FlashCommand.CHECKFIRMWARE.getCode(), commandFrame);
            rdcr = sendAndReceive(sendFrame);
            if (rdcr.getCode() != 0) {
                Log2.i("honRfid", "!!!!!!!! Firmware update checksum failed!");
                if (listener != null) {
                    listener.onUpdateFailed();
                }
                return;
            }

            // Five-second pause between a passed checksum and the CarrytoProgram command.
            Thread.sleep(5000);

            sendFrame = buildShortCommand(FlashCommand.CarrytoProgram.getCode());

            rdcr = sendAndReceive(sendFrame);

            Log2.i("honRfid", "\n======== Update finish successful ========\n");

            eventDispatcher.dispatch(new ReaderEvent("Update finish:successful"));

            if (listener != null) {
                listener.onUpdateFinished();
            }
        } finally {
            is.close();
        }

    }

    /**
     * Encodes the params entries into 6-byte records, each a big-endian address followed by four
     * value bytes, and cuts the record stream into 60-byte chunks, so each chunk holds exactly ten
     * records. The values are strings whose meaning depends on the key; bad input surfaces as
     * NumberFormatException or as hexToBytes' "Data Format error".
     */
    private List buildParamList() throws Exception {
        List sendBufList = new ArrayList();
        List byteList = new ArrayList();
        if (params.size() > 0) {
            Iterator iter = params.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                ConfigKey key = (ConfigKey) entry.getKey();
                String val = (String) params.get(key);
                byteList.add((byte) ((key.getCode() & 0xFF00) >> 8));
                byteList.add((byte) (key.getCode() & 0xFF));
                if (key == ConfigKey.FREQUENCY) {
                    // The frequency list is split on commas, or on spaces when the text has no
                    // comma, so "902750,903250" gives two values.
                    String separator = ",";
                    String ch = ",";
                    if (!val.contains(ch)) {
                        ch = " ";
                        separator = " ";
                    }
                    String[] separatorFre = val.split(separator);
                    byte[] arg = intToBytes(Integer.parseInt(separatorFre[0]));
                    // The top byte of each value that is present is replaced by 0xa5, which
                    // ResponseMessage.parseResult uses to tell used records from empty ones; only
                    // the low 24 bits of a frequency survive.
                    arg[0] = (byte) 0xa5;
                    for (int j = 0; j < arg.length; j++) {
                        byteList.add(arg[j]);
                    }
                    // Records 1 to 49 always follow at addresses key+1 to key+49, padded with zero
                    // records, so the table is 50 records or 300 bytes, which makes five chunks.
                    for (int i = 1; i < 50; i++) {
                        byteList.add((byte) (((key.getCode() + i) & 0xFF00) >> 8));
                        byteList.add((byte) ((key.getCode() + i) & 0xFF));
                        byte[] retArr;
                        int j;
                        if (i < separatorFre.length) {
                            retArr = intToBytes(Integer.parseInt(separatorFre[i]));
                            // A listed value of 0 keeps a zero top byte, so it reads back as
                            // empty.
                            if (Integer.parseInt(separatorFre[i]) != 0) {
                                retArr[0] = (byte) 0xa5;
                            }
                            for (j = 0; j < retArr.length; j++) {
                                byteList.add(retArr[j]);
                            }
                        } else {
                            retArr = intToBytes(0);
                            for (j = 0; j < retArr.length; j++) {
                                byteList.add(retArr[j]);
                            }
                        }
                    }
                } else if (key == ConfigKey.SELECT_FILTER_DATA) {
                    // Filter data is hex text padded with '0' to a multiple of eight characters
                    // (four bytes), so "ABCDEF" becomes "ABCDEF00", one record.
                    int diff = val.length() % 8;
                    if (diff != 0) {
                        int addfill = 8 - diff;
                        for (int i = 0; i < addfill; i++) {
                            val = val + "0";
                        }
                    }
                    byte[] arg = hexToBytes(val);
                    int count = arg.length / 4;
                    for (int i = 0; i < count; i++) {
                        // The first record reuses the address already written before this branch;
                        // later records use key+i.
                        if (i != 0) {
                            byteList.add((byte) (((key.getCode() + i) & 0xFF00) >> 8));
                            byteList.add((byte) ((key.getCode() + i) & 0xFF));
                        }
                        byteList.add(arg[i * 4]);
                        byteList.add(arg[i * 4 + 1]);
                        byteList.add(arg[i * 4 + 2]);
                        byteList.add(arg[i * 4 + 3]);
                    }
                } else if (key == ConfigKey.BLUE_NAME) {
                    // The first record holds 0xa5a5 in its high half and the string length in its
                    // low half, taken before the name is cut to 16 characters.
                    byte[] arg = intToBytes((int) 0xa5a50000 | val.length());
                    for (int j = 0; j < arg.length; j++) {
                        byteList.add(arg[j]);
                    }
                    if (val.length() > 16) {
                        val = val.substring(0, 16);
                    }
                    if (val.length() % 4 != 0) {
                        // The name is padded to a multiple of four with its own leading
                        // characters, so "ABCDE" becomes "ABCDEABC" and is sent as two records at
                        // 0x0501 and 0x0502. Tripling the name makes sure there are enough
                        // characters even for a one-character name.
                        val = val + (val + val + val).substring(0, 4 - val.length() % 4);
                    }
                    int count = val.length() / 4;
                    for (int k = 0; k < count; k++) {
                        byteList.add((byte) (((key.getCode() + 1 + k) & 0xFF00) >> 8));
                        byteList.add((byte) ((key.getCode() + 1 + k) & 0xFF));
                        for (int kk = 0; kk < 4; kk++) {
                            // Each character is sent as its low 8 bits; the round trip through a
                            // hex string yields the same number.
                            byteList.add((byte) Integer.parseInt(Integer.toHexString((int) val.charAt(k * 4 + kk) & 0xff), 16));
                        }
                    }
                } else if (key == ConfigKey.APP_SIGN
                        || key == ConfigKey.WORK_MODE
                        || key == ConfigKey.TIMEOUT
                        || key == ConfigKey.SELECT_OPTION
                        || key == ConfigKey.SELECT_ADDRESS
                        || key == ConfigKey.SELECT_LENGTH
                        || key == ConfigKey.POWER
                        || key == ConfigKey.REGION
                        || key == ConfigKey.HIGH_RSSI
                        || key == ConfigKey.SESSION
                        || key == ConfigKey.SENDTIME
                        || key == ConfigKey.READ_BANK
                        || key == ConfigKey.READ_ADDRESS
                        || key == ConfigKey.READ_LENGTH
                        || key == ConfigKey.READ_PASSWORD
                        || key == ConfigKey.READ_MODE
                        || key == ConfigKey.XBUPDA
                        || key == ConfigKey.RFU) {
                    // Keys in this list send their value as a big-endian int.
                    byte[] arg = intToBytes(Integer.parseInt(val));
                    for (int j = 0; j < arg.length; j++) {
                        byteList.add(arg[j]);
                    }
                } else if (key == ConfigKey.TARGET) {
                    // Target values 0 to 3 map to 0x10000, 0x10001, 0 and 1, so bit 16 is set for
                    // 0 and 1, and bit 0 is set for 1 and 3. Other numbers are sent unchanged, and
                    // parseResult reverses this mapping.
                    int targetTemp = 65536;
                    int tTarget = Integer.parseInt(val);
                    if (tTarget == 0) {
                    } else if (tTarget == 1) {
                        targetTemp = 65537;
                    } else if (tTarget == 2) {
                        targetTemp = 0;
                    } else if (tTarget == 3) {
                        targetTemp = 1;
                    } else {
                        targetTemp = tTarget;
                    }

                    byte[] arg = intToBytes(targetTemp);
                    for (int j = 0; j < arg.length; j++) {
                        byteList.add(arg[j]);
                    }
                } else if (key == ConfigKey.Q_VALUE) {
                    // A Q of -1 is sent as 0, and any other value is sent with bit 16 set, so 4
                    // becomes 0x00010004. parseResult reads 0 back as -1 and otherwise takes the
                    // low byte.
                    int qTemp;
                    int qValue = Integer.parseInt(val);
                    if (qValue == -1) {
                        qTemp = 0;
                    } else {
                        qTemp = qValue | 0x10000;
                    }
                    byte[] arg = intToBytes(qTemp);
                    for (int j = 0; j < arg.length; j++) {
                        byteList.add(arg[j]);
                    }
                }
            }
        }
        // Full 60-byte chunks come first, then one shorter chunk for any bytes left over; an empty
        // record stream gives an empty list.
        int length = byteList.size();
        int buffLength = 60;
        Byte[] retArr = new Byte[length];
        byteList.toArray(retArr);
        for (int i = 0; i < (length / buffLength); i++) {
            Byte[] buffer = new Byte[buffLength];
            System.arraycopy(retArr, i * buffLength, buffer, 0, buffLength);
            sendBufList.add(buffer);
        }
        if ((length % buffLength) != 0) {
            Byte[] buffer = new Byte[length % buffLength];
            System.arraycopy(retArr, length - (length % buffLength), buffer, 0, buffer.length);
            sendBufList.add(buffer);
        }
        return sendBufList;
    }

    /**
     * Lists the addresses to fetch, two bytes each, for every params entry. For FREQUENCY,
     * SELECT_FILTER_DATA and BLUE_NAME the stored number is how many consecutive addresses to
     * list, and the other listed keys add one address each. Chunking matches buildParamList: 60
     * bytes, or 30 addresses, per chunk.
     */
    private List buildReadList() {
        List sendBufList = new ArrayList();
        List byteList = new ArrayList();
        if (params.size() > 0) {
            Iterator iter = params.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                ConfigKey key = (ConfigKey) entry.getKey();
                int val = Integer.parseInt((String) params.get(key));
                if (key == ConfigKey.FREQUENCY) {
                    for (int i = 0; i < val; i++) {
                        byteList.add((byte) (((ConfigKey.FREQUENCY.getCode() + i) & 0xFF00) >> 8));
                        byteList.add((byte) ((ConfigKey.FREQUENCY.getCode() + i) & 0xFF));
                    }
                } else if (key == ConfigKey.SELECT_FILTER_DATA) {
                    for (int i = 0; i < val; i++) {
                        byteList.add((byte) (((ConfigKey.SELECT_FILTER_DATA.getCode() + i) & 0xFF00) >> 8));
                        byteList.add((byte) ((ConfigKey.SELECT_FILTER_DATA.getCode() + i) & 0xFF));
                    }
                } else if (key == ConfigKey.BLUE_NAME) {
                    for (int i = 0; i < val; i++) {
                        byteList.add((byte) (((ConfigKey.BLUE_NAME.getCode() + i) & 0xFF00) >> 8));
                        byteList.add((byte) ((ConfigKey.BLUE_NAME.getCode() + i) & 0xFF));
                    }
                } else if (key == ConfigKey.APP_SIGN
                        || key == ConfigKey.WORK_MODE
                        || key == ConfigKey.TIMEOUT
                        || key == ConfigKey.SELECT_OPTION
                        || key == ConfigKey.SELECT_ADDRESS
                        || key == ConfigKey.SELECT_LENGTH
                        || key == ConfigKey.POWER
                        || key == ConfigKey.REGION
                        || key == ConfigKey.HIGH_RSSI
                        || key == ConfigKey.SESSION
                        || key == ConfigKey.SENDTIME
                        || key == ConfigKey.READ_BANK
                        || key == ConfigKey.READ_ADDRESS
                        || key == ConfigKey.READ_LENGTH
                        || key == ConfigKey.READ_PASSWORD
                        || key == ConfigKey.READ_MODE
                        || key == ConfigKey.XBUPDA
                        || key == ConfigKey.RFU

                        || key == ConfigKey.TARGET
                        || key == ConfigKey.Q_VALUE) {
                    byteList.add((byte) ((key.getCode() & 0xFF00) >> 8));
                    byteList.add((byte) (key.getCode() & 0xFF));
                }
            }
        }
        int length = byteList.size();
        int buffLength = 60;
        Byte[] retArr = new Byte[length];
        byteList.toArray(retArr);
        for (int i = 0; i < (length / buffLength); i++) {
            Byte[] buffer = new Byte[buffLength];
            System.arraycopy(retArr, i * buffLength, buffer, 0, buffLength);
            sendBufList.add(buffer);
        }
        if ((length % buffLength) != 0) {
            Byte[] buffer = new Byte[length % buffLength];
            System.arraycopy(retArr, length - (length % buffLength), buffer, 0, buffer.length);
            sendBufList.add(buffer);
        }
        return sendBufList;
    }

    /**
     * Sixteen-entry nibble table for crc16. Each entry is its index multiplied carry-lessly by
     * 4129 (0x1021), so entry 2 is 8258 and entry 3 is 0x1021 ^ 0x2042 = 12387.
     */
    private static int[] crcTable = {0, 4129, 8258, 12387, 16516, 20645, 24774, 28903, 33032, 37161, 41290, 45419, 49548, 53677, 57806, 61935};


    /**
     * Receive area for one reply frame, 256 bytes by default, so receiveFrame rejects frames whose
     * seven framing bytes plus payload would not fit. start and end are set to the payload bounds
     * once a frame has been accepted.
     */
    static class ReceiveBuffer {
        byte[] data;
        int start;
        int end;

        ReceiveBuffer() {
            this(256);
        }

        ReceiveBuffer(int size) {
            data = new byte[size];
            end = 2;
        }

        /**
         * Big-endian reads with each byte masked, so 0xFF 0x00 gives 65280 rather than a negative
         * value.
         */
        int readUnsignedShort(int index) {
            return ((data[index] & 0xff) << 8) | (data[index + 1] & 0xff);
        }

        int readInt(int index) {
            return ((data[index] & 0xff) << 24)
                    | ((data[index + 1] & 0xff) << 16)
                    | ((data[index + 2] & 0xff) << 8)
                    | ((data[index + 3] & 0xff));
        }
    }


    /*
     * Sends specified frame to Module and returns the response message.
     */
    private ResponseMessage sendAndReceive(byte[] sendFrame) throws ReaderCodeException, ProtocolException, ReaderAssertException, ParamStoreException {
        int expectedOpcode = 0;
        ResponseMessage responseMessage = new ResponseMessage();
        connection.write(sendFrame, 0, sendFrame.length);
        // The reply has to echo the opcode in byte 2 of the sent frame, which is 0xAA for every
        // packCommand(0xaa, ...) frame.
        expectedOpcode = sendFrame[2] & 0xff;
        ReceiveBuffer buffer = new ReceiveBuffer();
        // Three-second budget, used inside receiveFrame, for finding the reply's 0xFF start byte.
        int timeout = 3000;
        receiveFrame(timeout, buffer, expectedOpcode);
        // parseFrame gets the whole 256-byte buffer; it takes the length from byte 1 and copies
        // that many payload bytes from offset 5.
        responseMessage.parseFrame(buffer.data);
        return responseMessage;
    }

    /**
     * Receives a response frame and verifies it.
     */
    private synchronized void receiveFrame(int timeout, ReceiveBuffer buffer, int expectedOpcode)
            throws ReaderCodeException, ProtocolException, ReaderAssertException {
        // Set once a 0xFF start byte has been lined up at data[0].
        boolean bootup = false;
        long start = System.currentTimeMillis();

        // Polls every 20 ms, reading seven bytes at a time, until a start byte is found or timeout
        // milliseconds have passed. An interrupt is printed and the loop carries on.
        while ((System.currentTimeMillis() - start) < timeout) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            try {
                connection.read(buffer.data, 0, 7);

            } catch (ParamStoreException e) {
                throw new ProtocolException(e.getErrorMessage());
            }

            byte dataA = (byte) (buffer.data[0] & 0xff);
            Log2.d("honRfid", "FirmwareLoad_5300 bytes_Hexstr dataA:" + String.format("%02x", dataA));
            if (((byte) (buffer.data[0] & 0xff)) == (byte) 0xFF) {
                bootup = true;
                break;
            }

            // Looks for 0xFF at positions 1 to 5 of the seven bytes just read. With 0xFF at
            // position 2, bytes 2 to 6 move to 0 to 4 and two more bytes are read into 5 and 6,
            // which restores a full seven-byte header starting with 0xFF.
            for (int i = 1; i < 6; i++) {

                Log2.i("honRfid", "FirmwareLoad_5300 bytes_Hexstr data:" + String.format("%02x", buffer.data[i]));
                if (buffer.data[i] == (byte) 0xFF) {
                    System.arraycopy(buffer.data, i, buffer.data, 0, 7 - i);
                    try {
                        // Completes the 7-byte header; the payload is read below from its length.
                        connection.read(buffer.data, 7 - i, i);
                    } catch (ParamStoreException e) {
                        throw new ProtocolException(e.getErrorMessage());
                    }

                    bootup = true;
                    break;
                }
            }

            if (bootup) {
                break;
            }
        }
        // If no start byte arrives in time, pending input is cleared and "No FF Found" is raised
        // as a ProtocolException.
        if (!bootup) {
            connection.clear();

            throw new ProtocolException(
                    String.format(
                            "No FF Found"
                    )
            );

        }


        // A frame is its payload plus seven bytes: start, length, opcode, two status bytes and two
        // CRC bytes. The header read already holds the first seven bytes of the frame, so for
        // length 0 the CRC is already in place, and for length n the remaining n bytes are read
        // into offset 7.
        int dataLength = (int) (buffer.data[1] & 0xff);
        // With the 256-byte buffer the largest accepted length is 249, since 249 + 7 = 256.
        if (dataLength + 7 > buffer.data.length) {
            connection.clear();
            throw new ProtocolException(
                    String.format("Frame length %d exceeds receive buffer", dataLength));
        }
        if (dataLength != 0) {
            try {
                connection.read(buffer.data, 7, dataLength);

            } catch (ParamStoreException e) {
                throw new ProtocolException(e.getErrorMessage());
            }

        }
        // The CRC covers the length, opcode, status and payload, bytes 1 to n+4, and is compared
        // with the big-endian pair at n+5 and n+6. computeCrc covers the same span on the sending
        // side.
        short crc = crc16(buffer.data, 1, (dataLength + 4));
        if ((byte) (buffer.data[dataLength + 5] & 0xff) != (byte) ((crc >> 8) & 0xff)
                || (byte) (buffer.data[dataLength + 6] & 0xff) != (byte) (crc & 0xff)) {
            throw new ProtocolException(
                    String.format(
                            "Reader failed crc check.  Message crc %x %x data crc %x %x",
                            buffer.data[dataLength + 5],
                            buffer.data[dataLength + 6],
                            ((crc >> 8) & 0xff),
                            (crc & 0xff))
            );
        }

        // Opcode 0x2F is accepted in place of the expected one.
        if ((buffer.data[2] != (byte) expectedOpcode) && (buffer.data[2] != (byte) 0x2f)) {
            throw new ProtocolException(
                    String.format(
                            "Device was reset externally.  Response opcode (%02x) did not match command (%02x)",
                            expectedOpcode,
                            buffer.data[2])
            );
        }

        int code = buffer.readUnsignedShort(3);

        // Status words of the form 0x7Fxx are module asserts. Bytes 5 to 8 hold a big-endian
        // number and the rest of the payload holds text, and both go into the
        // ReaderAssertException message.
        if ((code & 0x7f00) == 0x7f00) {
            int line = buffer.readInt(5);
            throw new ReaderAssertException(String.format("Reader assert 0x%x at %s:%d",
                    code,
                    new String(buffer.data, 9, dataLength - 4),
                    line));
        }

        // Any other non-zero status becomes ReaderCodeException, so a frame that gets past this
        // check has status 0.
        if (code != 0) {
            throw new ReaderCodeException(code);
        }

        // Point at payload data.
        buffer.end = (buffer.data[1] & 0xff) + 5;
        // start and end mark the payload, bytes 5 up to length + 5.
        buffer.start = 5;
    }

    /**
     * Parsed view of one reply frame: header fields, status code and payload bytes, filled by
     * parseFrame and extended with appendPayload for reads that span several chunks.
     */
    public class ResponseMessage {
        private int header;
        private int payloadLength;
        private int command;
        /**
         * Stays -1 until parseFrame runs, so a message that was never parsed does not read as
         * success.
         */
        private int code = -1;
        private byte[] crc;
        private byte[] payload;

        /**
         * Concatenates the current payload and add into a new array; a null on either side counts
         * as empty.
         */
        void appendPayload(byte[] add) {
            List<Byte> byteList = new ArrayList<Byte>();
            if (payload != null) {
                for (int i = 0; i < payload.length; i++) {
                    byteList.add(payload[i]);
                }
            }
            if (add != null) {
                for (int i = 0; i < add.length; i++) {
                    byteList.add(add[i]);
                }
            }
            this.payload = new byte[byteList.size()];

            for (int i = 0; i < byteList.size(); i++) {
                payload[i] = byteList.get(i);
            }
        }

        public byte[] getPayload() {
            return payload;
        }

        /**
         * Decodes an OEM_READ reply whose first record address sits at payload offsets 12 and 13
         * and whose first value starts at 14. Records are six bytes apart, two address bytes then
         * four value bytes, and a non-zero code returns null.
         */
        public Object parseResult() {
            if (code != 0) {
                return null;
            }
            ConfigKey key = ConfigKey.fromCode((int) (payload[12] << 8 | payload[13]));
            Object retVal;
            switch (key) {

                case TARGET:
                    int target = 1;
                    // Reverses buildParamList's TARGET encoding. With bit 16 set the result is 0
                    // or 1, taken from bit 0; with bit 16 clear it is 2 or 3. So 0x00010001 gives
                    // 1 and 0x00000001 gives 3.
                    int temp = payload[14] << 24 | payload[15] << 16 | payload[16] << 8 | payload[17];
                    int tTarget = temp & 1;
                    if ((temp & 0x10000) != 0) {
                        if (tTarget == 0) {
                            target = 0;
                        }
                    } else {
                        if (tTarget != 0) {
                            target = 3;
                        } else {
                            target = 2;
                        }
                    }
                    return target;
                case Q_VALUE:
                    int qValue = 0;
                    int temp1 = payload[14] << 24 | payload[15] << 16 | payload[16] << 8 | payload[17];
                    if (temp1 == 0) {
                        qValue = -1;
                    } else {
                        qValue = temp1 & 0xff;
                    }

                    return qValue;
                case FREQUENCY:
                    List<Integer> frquencyList = new ArrayList<Integer>();
                    // Scans the fifty frequency records at offsets 14, 20, 26 and so on. It keeps
                    // only the records whose value starts with the 0xa5 marker and reads their low
                    // three bytes as the frequency.
                    for (int i = 1; i <= 50; i++) {
                        if ((payload[14 + (i - 1) * 6] & 0xff) == 0xa5) {
                            int frequency = (payload[15 + (i - 1) * 6] & 0xff) << 16 | (payload[16 + (i - 1) * 6] & 0xff) << 8
                                    | (payload[17 + (i - 1) * 6] & 0xff);
                            frquencyList.add(frequency);
                        }
                    }
                    Integer[] frequencys = new Integer[frquencyList.size()];
                    frquencyList.toArray(frequencys);
                    retVal = frequencys;
                    break;
                case BLUE_NAME:
                    // The name length is the low half of the first record's value. The name bytes
                    // sit in the value fields of the next four records, at offsets 20-23, 26-29,
                    // 32-35 and 38-41, so the offset added to i grows by two every four bytes. A
                    // length above 16 stops collecting after 16 bytes.
                    int blueNameLength = (payload[16] & 0xff) << 8 | payload[17] & 0xff;
                    List<Byte> byteList = new ArrayList<Byte>();
                    for (int i = 0; i < blueNameLength; i++) {
                        if (i >= 0 && i < 4) {
                            byteList.add(payload[20 + i]);
                        } else if (i >= 4 && i < 8) {
                            byteList.add(payload[22 + i]);
                        } else if (i == 8 || i == 9 || i == 10 || i == 11) {
                            byteList.add(payload[24 + i]);
                        } else if (i == 12 || i == 13 || i == 14 || i == 15) {
                            byteList.add(payload[26 + i]);
                        }
                    }
                    Byte[] tempBlueName = new Byte[byteList.size()];
                    byteList.toArray(tempBlueName);
                    byte[] blueNames = new byte[byteList.size()];
                    for (int i = 0; i < byteList.size(); i++) {
                        blueNames[i] = tempBlueName[i];
                    }
                    retVal = blueNames;
                    break;
                case SELECT_FILTER_DATA:
                    // Every six bytes after offset 12 are treated as one record, and the four
                    // value bytes of each record are joined into upper-case hex; eight records
                    // give 32 hex digits.
                    int filterBlueks = (payload.length - 12) / 6;
                    List<Byte> byteLists = new ArrayList<Byte>();
                    for (int i = 1; i <= filterBlueks; i++) {
                        byteLists.add(payload[14 + (i - 1) * 6]);
                        byteLists.add(payload[15 + (i - 1) * 6]);
                        byteLists.add(payload[16 + (i - 1) * 6]);
                        byteLists.add(payload[17 + (i - 1) * 6]);
                    }
                    Byte[] tempByte = new Byte[byteLists.size()];
                    byte[] dsps = new byte[byteLists.size()];
                    byteLists.toArray(tempByte);
                    for (int i = 0; i < byteLists.size(); i++) {
                        dsps[i] = tempByte[i];
                    }
                    retVal = bytesToHex(dsps);
                    break;
                default:
                    // Single-value keys return the first value as a big-endian int, so the bytes
                    // 00 00 00 0A give 10.
                    int value = (payload[14] & 0xff) << 24 | (payload[15] & 0xff) << 16 | (payload[16] & 0xff) << 8 | (payload[17] & 0xff);
                    retVal = value;
            }
            return retVal;
        }

        /**
         * Fills the fields from a raw frame: byte 1 gives the payload length, bytes 3 and 4 the
         * status, and the payload is copied from offset 5.
         */
        public void parseFrame(byte[] frame) {

            this.crc = new byte[2];
            this.header = frame[0];
            this.payloadLength = frame[1] & 0xff;
            this.command = frame[2];
            this.code = (frame[3] << 8) | frame[4];
            this.payload = new byte[payloadLength];
            System.arraycopy(frame, 5, this.payload, 0, payloadLength);
            this.crc[0] = frame[frame.length - 2];
            this.crc[1] = frame[frame.length - 1];
        }

        public int getCode() {
            return this.code;
        }
    }

    /**
     * Two upper-case hex digits per byte, with negative bytes shifted into 0 to 255 first; {0x0A,
     * (byte) 0xFF} gives "0AFF".
     */
    public final String bytesToHex(byte[] bytes) {
        StringBuffer md5str = new StringBuffer(bytes.length);
        int digital;
        for (int i = 0; i < bytes.length; i++) {
            digital = bytes[i];
            if (digital < 0) {
                digital += 256;
            }

            String tmpStr = Integer.toHexString(digital);
            if (tmpStr.length() < 2) {
                md5str.append(0);
            }
            md5str.append(tmpStr.toUpperCase());
        }
        return md5str.toString();
    }

    /**
     * The third argument acts as a count from startIndex, so (bytes, 2, 3) formats bytes 2, 3 and
     * 4. An empty string comes back when that count exceeds the array length.
     */
    public final String bytesToHexRange(byte[] bytes, int startIndex, int endIndex) {

        if (endIndex > bytes.length) {
            return "";
        }
        StringBuffer md5str = new StringBuffer(endIndex);
        int digital;
        for (int i = startIndex; i < startIndex + endIndex; i++) {
            digital = bytes[i];
            if (digital < 0) {
                digital += 256;
            }

            String tmpStr = Integer.toHexString(digital);
            if (tmpStr.length() < 2) {
                md5str.append(0);
            }
            md5str.append(tmpStr.toUpperCase());
        }
        return md5str.toString();
    }

    /**
     * Additive checksum of the signed byte values, kept to the low eight bits, where signed and
     * unsigned sums agree. For example, 0xAA, 0x40, 0x97 and 0x00 sum to 385, which gives 0x81.
     */
    private Byte checksum(Byte[] buff) {
        int sum = 0;
        for (int i = 0; i < buff.length; i++) {
            sum += buff[i];
        }
        return (byte) (sum & 0xFF);
    }

    /**
     * Big-endian value of one to four bytes, so {0x01, 0x02, 0x03} gives 66051; any other length
     * throws.
     */
    private int bytesToInt(byte[] data) throws Exception {
        if (data.length > 4 || data.length < 1) {
            throw new Exception("ReverseToInt");
        }
        int value = 0;
        for (int i = 0; i < data.length; ++i) {
            int shift = (data.length - 1 - i) * 8;
            value |= (data[i] & 0xFF) << shift;
        }
        return value;
    }

    /**
     * Big-endian int from the four bytes at index; throws when fewer than four bytes remain.
     */
    private int bytesToIntAt(byte[] data, int index) throws Exception {
        if (data.length < index + 4) {
            throw new Exception("BytesToInt");
        }
        return (((data[index] & 0xFF) << 24) | ((data[index + 1] & 0xFF) << 16) | ((data[index + 2] & 0xFF) << 8) | (data[index + 3] & 0xFF));
    }

    /**
     * Big-endian short from exactly two bytes, each masked before they are combined, so {0x00,
     * 0x80} gives 128.
     */
    private short bytesToShort(byte[] arg) throws Exception {
        if (arg.length != 2) {
            throw new Exception("ReverseToShort");
        }
        return (short) (((arg[0] & 0xFF) << 8) | (arg[1] & 0xFF));
    }

    /**
     * The ten ASCII bytes that buildFrame puts in front of every frame. TagResponse recognises
     * header-led replies by the first four of these characters.
     */
    private Byte[] getModuleHeader() {
        char mCh1 = 'M';
        char mCh2 = 'o';
        char mCh3 = 'd';
        char mCh4 = 'u';
        char mCh5 = 'l';
        char mCh6 = 'e';
        char mCh7 = 't';
        char mCh8 = 'h';
        return new Byte[]{(byte) mCh1, (byte) mCh2, (byte) mCh3, (byte) mCh4, (byte) mCh5, (byte) mCh6, (byte) mCh7, (byte) mCh6, (byte) 'c', (byte) mCh8};
    }

    /**
     * 生成默认的命令帧
     */
    private byte[] buildShortCommand(int command) {
        // Five-byte frame with no data: start byte, length 0, opcode and the CRC. With length 0,
        // computeCrc covers only the length and opcode bytes.
        byte[] buf = new byte[5];
        buf[0] = frameAddress;
        buf[1] = (byte) 0x00;
        buf[2] = (byte) command;
        byte[] crc = computeCrc(buf);
        buf[3] = (byte) crc[0];
        buf[4] = (byte) crc[1];
        return buf;
    }

    /**
     * Table driven CRC-16 (polynomial 0x1021) over len bytes starting at start.
     */
    private static short crc16(byte[] bytes, int start, int len) {
        // Starts at 0xFFFF and folds in each byte as two 4-bit steps, high nibble first. Each step
        // looks up the table with the top four CRC bits and XORs the entry with the register
        // shifted left four places plus the incoming nibble.
        int crc = 0xffff;
        for (int index = start; index < start + len; index++) {
            byte b = bytes[index];
            int[] table = crcTable;
            int tmp = (table[crc >> 12] ^ (crc << 4 | b >> 4 & 0xf)) & 0xffff;
            crc = (table[tmp >> 12] ^ (tmp << 4 | b & 0xf)) & 0xffff;
        }
        return (short) crc;
    }

    /**
     * CRC16校验和
     */
    private short crc16Update(short val, byte arg) {
        byte[] data = new byte[16];
        byte polynomial = (byte) 0x80;
        boolean[] bits = new boolean[16];
        // One pass per bit of arg, most significant bit first. Only bits[0] is used from the bit
        // array, and it is the top bit of val before the shift.
        for (int i = 0; i < 8; i++) {
            data[0] = (byte) ((val & 0xff00) >> 8);
            data[1] = (byte) (val & 0xff);
            for (int j = 0; j < 8; j++) {
                if (((data[0] >> j) & 1) == 1) {
                    bits[j] = true;
                } else {
                    bits[j] = false;
                }
            }
            for (int j = 8; j < 16; j++) {
                if (((data[1] >> (j - 8)) & 1) == 1) {
                    bits[j] = true;
                } else {
                    bits[j] = false;
                }
            }
            for (int j = 0; j < 4; j++) {
                boolean tempvalue = bits[j];
                bits[j] = bits[7 - j];
                bits[7 - j] = tempvalue;
            }
            for (int j = 8; j < 12; j++) {
                boolean tempvalue = bits[j];
                bits[j] = bits[15 - (j - 8)];
                bits[15 - (j - 8)] = tempvalue;
            }
            byte m = (byte) ((bits[0] == true) ? 1 : 0);
            // val shifts left and the next message bit enters at the bottom; if the bit that left
            // the top was set, the polynomial 4129 (0x1021) is XORed in.
            val <<= 1;
            byte temp = (byte) (arg & polynomial);
            if (temp != 0) {
                val += 1;
            }
            if (m != 0) {
                val ^= 4129;
            }
            polynomial >>= 1;
            // The mask is a signed byte, so the shift alone would copy the sign bit. Clearing bit
            // 7 keeps the mask moving 0x80, 0x40, down to 0x01.
            polynomial = (byte) (polynomial & 0x7f);
        }
        return val;
    }

    /**
     * CRC16校验
     *
     * @return CRC校验的字节值
     */
    private byte[] computeCrc(byte[] buffs) {

        // CRC over everything between the start byte and the two CRC bytes: always the length and
        // opcode, then data bytes 3 to length+2 when the length byte is non-zero.
        int crc = 0xFFFF;
        for (int i = 1; i < 3; i++) {
            crc = crc16Update((short) crc, buffs[i]);

        }
        // buffs.length - 5 is the data length, because besides the data the buffer holds the
        // start, length and opcode bytes and two CRC slots.
        if (buffs[1] != 0) {
            for (int i = 0; i < buffs.length - 5; i++) {
                crc = crc16Update((short) crc, buffs[i + 3]);
            }
        }

        byte crcF = (byte) ((crc & 0xFF00) >> 8);
        byte crcT = (byte) (crc & 0xFF);

        return new byte[]{crcF, crcT};
    }

    /**
     * 生成默认的命令帧
     */
    private byte[] packCommand(int command, Byte[] commandFrame) {
        // Layout: the 0xFF address, commandFrame's length as one byte, the opcode, the data, then
        // the CRC high and low bytes. A 16-byte getRegion frame therefore becomes 21 bytes.
        byte[] sendBuffer = new byte[5 + commandFrame.length];
        sendBuffer[0] = frameAddress;
        sendBuffer[1] = (byte) commandFrame.length;
        sendBuffer[2] = (byte) command;
        for (int i = 0; i < commandFrame.length; i++) {
            sendBuffer[3 + i] = commandFrame[i];
        }
        byte[] crc = computeCrc(sendBuffer);
        sendBuffer[3 + commandFrame.length] = (byte) crc[0];
        sendBuffer[4 + commandFrame.length] = (byte) crc[1];
        return sendBuffer;
    }

    /**
     * Reads two hex digits per byte and ignores a trailing odd digit, so "0A1" gives {0x0A}; a
     * pair that is not hex throws "Data Format error".
     */
    public final byte[] hexToBytes(String strHex) throws Exception {
        int m = 0, n = 0;
        int byteLen = strHex.length() / 2;
        byte[] ret = new byte[byteLen];
        for (int i = 0; i < byteLen; i++) {
            m = i * 2;
            n = m + 2;
            try {
                int intVal = Integer.parseInt(strHex.substring(m, n), 16);
                ret[i] = Byte.valueOf((byte) intVal);
            } catch (Exception e) {
                throw new Exception("Data Format error");
            }
        }
        return ret;
    }

    /**
     * Big-endian, so 0x0410 gives 00 00 04 10.
     */
    private byte[] intToBytes(int value) {
        byte[] src = new byte[4];
        src[0] = (byte) ((value >> 24) & 0xFF);
        src[1] = (byte) ((value >> 16) & 0xFF);
        src[2] = (byte) ((value >> 8) & 0xFF);
        src[3] = (byte) (value & 0xFF);
        return src;
    }

    /**
     * Builds the data part of a request: the module header, the 16-bit command big-endian, the
     * arguments, a checksum over the command and arguments only (the header is not summed), and
     * frameEnd. getRegion's frame is the ten header bytes followed by AA 40 97 00 81 BB.
     */
    private Byte[] buildFrame(int command, Byte[] arg) {
        Byte[] retrunValue;
        List dataList = new ArrayList();
        List byteList = new ArrayList();
        byteList.add((byte) ((command & 0xFF00) >> 8));
        byteList.add((byte) (command & 0xFF));
        byteList.addAll(Arrays.asList(arg));
        retrunValue = new Byte[byteList.size()];
        byteList.toArray(retrunValue);
        byteList.add(checksum(retrunValue));
        byteList.add((byte) frameEnd);
        dataList.addAll(Arrays.asList(getModuleHeader()));
        dataList.addAll(byteList);
        retrunValue = new Byte[dataList.size()];
        dataList.toArray(retrunValue);
        return retrunValue;
    }

    /**
     * Twelve-byte CHECKFIRMWARE argument: the base address, the word count and four column sums,
     * where each column adds up the bytes whose positions have the same remainder mod 4. The data
     * {1,2,3,4,5,6,7,8} gives count 2 and the sums 06 08 0A 0C.
     */
    private class ChecksumBlock {
        int address;
        int count;
        byte[] checksum;
        int sum1;
        int sum2;
        int sum3;
        int sum4;

        public ChecksumBlock(int start, byte[] data) throws Exception {
            sum1 = sum2 = sum3 = sum4 = 0;
            if (data.length / 4 < 0 && data.length / 4 > 32) {
                throw new Exception("长度不对");
            }
            count = data.length / 4;
            address = start;

            for (int i = 0; i < data.length; i++) {
                if (i % 4 == 0) {
                    sum1 += (int) data[i];
                } else if (i % 4 == 1) {
                    sum2 += data[i];
                } else if (i % 4 == 2) {
                    sum3 += data[i];
                } else if (i % 4 == 3) {
                    sum4 += data[i];
                }
            }
            checksum = new byte[4];
            checksum[0] = (byte) (sum1 & 0xFF);
            checksum[1] = (byte) (sum2 & 0xFF);
            checksum[2] = (byte) (sum3 & 0xFF);
            checksum[3] = (byte) (sum4 & 0xFF);
        }

        /**
         * Address and count go out as big-endian ints, followed by the four sum bytes.
         */
        public Byte[] toBytes() {
            List byteList = new ArrayList();
            byte[] val = intToBytes(address);
            for (int j = 0; j < 4; j++) {
                byteList.add(val[j]);
            }
            val = intToBytes(count);
            for (int j = 0; j < 4; j++) {
                byteList.add(val[j]);
            }
            for (int j = 0; j < 4; j++) {
                byteList.add(checksum[j]);
            }
            Byte[] retValue = new Byte[byteList.size()];
            byteList.toArray(retValue);
            return retValue;
        }

    }

    /**
     * One WRITEFLASH argument: a flag byte (0xFF on the final block, else 0x00), the big-endian
     * address, the word count as one byte, then the data; a 128-byte block makes 134 bytes.
     */
    private class FlashBlock {
        byte flag;
        int address;
        int count;
        byte data[];

        public FlashBlock(int arg1, int arg2, byte[] arg) {
            address = arg2;
            flag = (byte) arg1;
            // The word count truncates, which is why both flash methods reject a final block whose
            // length is not a multiple of four; 128 bytes give 32.
            count = arg.length / 4;
            data = arg;
        }

        public Byte[] toBytes() {
            List byteList = new ArrayList();
            byteList.add((byte) flag);
            byte[] val = intToBytes(address);
            for (int j = 0; j < 4; j++) {
                byteList.add(val[j]);
            }
            byteList.add((byte) count);

            for (int j = 0; j < data.length; j++) {
                byteList.add(data[j]);
            }
            Byte[] retValue = new Byte[byteList.size()];
            byteList.toArray(retValue);
            return retValue;
        }
    }


    /**
     * Decodes the 16-bit flags that open each tag record and works out how many extra bytes follow
     * them; only the low eight bits are examined.
     */
    private class TagFlags {

        boolean antenna;
        boolean rssi;
        boolean phase;
        boolean time;
        boolean pc;
        boolean user;
        boolean flag;
        boolean extended;
        int flagBits;
        int extraLength;

        public TagFlags(byte[] arg) throws Exception {
            flagBits = bytesToShort(arg);
            parseFlags();
        }


        /**
         * Bit widths: bit 0 antenna 1 byte, 1 rssi 1, 2 phase 1, 3 time 3, 4 pc 4, 5 user 2, 6
         * flag 1, 7 extended 2. So the flags 0x0003 give 2 extra bytes and 0x00FF give 15.
         */
        private void parseFlags() {
            extraLength = 0;
            for (int i = 0; i < 8; i++) {
                int val = (1 << i) & flagBits;
                switch (i) {
                    case 0:
                        if (val > 0) {
                            antenna = true;
                            extraLength++;
                        } else {
                            antenna = false;

                        }
                        break;
                    case 1:
                        if (val > 0) {
                            rssi = true;
                            extraLength++;
                        } else {
                            rssi = false;

                        }
                        break;
                    case 2:
                        if (val > 0) {
                            phase = true;
                            extraLength++;
                        } else {
                            phase = false;

                        }
                        break;
                    case 3:
                        if (val > 0) {
                            time = true;
                            extraLength += 3;
                        } else {
                            time = false;
                        }
                        break;
                    case 4:
                        if (val > 0) {
                            pc = true;
                            extraLength += 4;
                        } else {
                            pc = false;

                        }
                        break;
                    case 5:
                        if (val > 0) {
                            user = true;
                            extraLength += 2;
                        } else {
                            user = false;

                        }
                        break;
                    case 6:
                        if (val > 0) {
                            flag = true;
                            extraLength++;
                        } else {
                            flag = false;
                        }
                        break;
                    case 7:
                        if (val > 0) {
                            extended = true;
                            extraLength += 2;
                        } else {
                            extended = false;
                        }
                        break;
                }
            }
        }

        public boolean isPhasePresent() {
            return phase;
        }

        public boolean isExtendedPresent() {
            return extended;
        }

        public boolean isTimePresent() {
            return time;
        }

        public int getExtraLength() {
            return extraLength;
        }

        public boolean isFlagPresent() {
            return flag;
        }

        public boolean isUserPresent() {
            return user;
        }

        public boolean isRssiPresent() {
            return rssi;
        }

        public boolean isAntennaPresent() {
            return antenna;
        }

        public boolean isPcPresent() {
            return pc;
        }

    }

    /**
     * One tag record: the tag bytes split into pc, epc and crc, plus the extra metadata bytes
     * split into TagExtras as TagFlags dictates.
     */
    public class TagInfo {
        int length;
        byte crc[];
        byte pc[];
        byte epc[];
        TagExtras extras = new TagExtras();


        public TagInfo(byte[] arg, int len, byte[] fls, TagFlags tfs) throws Exception {
            // len counts pc, epc and crc together, so the epc is len - 4 bytes; 16 bytes give a
            // 12-byte epc between a 2-byte pc and a 2-byte crc.
            length = len - 4;

            pc = new byte[2];
            System.arraycopy(arg, 0, pc, 0, 2);
            epc = new byte[length];
            System.arraycopy(arg, 2, epc, 0, length);
            crc = new byte[2];
            System.arraycopy(arg, length + 2, crc, 0, 2);
            // val walks through fls in flag-bit order, using the same widths TagFlags counted, so
            // the extras have to be laid out in that order.
            int val = 0;

            if (tfs.isAntennaPresent()) {
                extras.antenna = new byte[1];
                System.arraycopy(fls, 0, extras.antenna, 0, 1);
                val++;
            }
            if (tfs.isRssiPresent()) {
                // The one-byte field for the rssi bit is kept as rawFlag, the three-byte field for
                // the time bit goes into extras.rssi, and the four-byte field for the pc bit goes
                // into extras.timer.
                extras.rawFlag = fls[val++];

            }
            if (tfs.isPhasePresent()) {
                // Only the low four bits of the phase byte are kept.
                extras.phase = (byte) (fls[val++] & 0x0f);

            }
            if (tfs.isTimePresent()) {
                extras.rssi = new byte[3];

                System.arraycopy(fls, val, extras.rssi, 0, 3);
                val += 3;
            }
            if (tfs.isPcPresent()) {
                extras.timer = new byte[4];
                System.arraycopy(fls, val, extras.timer, 0, 4);
                val += 4;
            }
            if (tfs.isUserPresent()) {
                extras.userHeader = new byte[2];
                System.arraycopy(fls, val, extras.userHeader, 0, 2);
                val += 2;
            }
            if (tfs.isFlagPresent()) {
                extras.flag = new byte[1];
                extras.flag[0] = fls[val++];

            }
            if (tfs.isExtendedPresent()) {
                byte[] extL = new byte[2];
                System.arraycopy(fls, val, extL, 0, 2);
                short tmpData = (bytesToShort(extL));
                // The extended field is a two-byte bit count followed by that many bits of data,
                // so 64 gives eight userData bytes.
                int extraCount = tmpData / 8;
                val += 2;
                if (extraCount > 0) {
                    extras.userData = new byte[extraCount];
                    System.arraycopy(fls, val, extras.userData, 0, extraCount);
                }
            }


        }

        /**
         * Returns the antenna byte as a signed value, or 0 when the antenna bit was not set.
         */
        public int getAntenna() {
            if (extras.antenna != null) {
                return extras.antenna[0];
            }
            return 0;
        }


        public byte[] getCrc() {
            return crc;
        }

        public byte[] getUserData() {
            if (extras.userData != null) {
                return extras.userData;
            }
            return new byte[0];
        }

        public byte[] getEpc() {
            return epc;
        }

        /**
         * Big-endian value of the three-byte field, or 0 when that field is absent.
         */
        public int getRssi() throws Exception {
            if (extras.rssi != null) {
                return bytesToInt(extras.rssi);
            }
            return 0;
        }

        public byte[] getPc() {
            return pc;
        }


        public int getRawFlag() {
            return extras.rawFlag;
        }

        public int getPhase() {
            return extras.phase;
        }


        /**
         * Big-endian value of the four-byte field, or 0 when that field is absent.
         */
        public int getTimer() throws Exception {
            if (extras.timer != null) {
                return bytesToInt(extras.timer);
            }
            return 0;
        }
    }


    /**
     * Plain holder for the optional per-tag fields; the array fields stay null when their flag bit
     * is clear.
     */
    private class TagExtras {
        public byte phase;
        public byte[] timer;
        public byte rawFlag;
        public byte[] antenna;
        public byte[] rssi;
        public byte[] userData;
        public byte[] flag;
        public byte[] userHeader;


        public TagExtras() {
        }
    }

    /**
     * Result of parsing reply data during quick reads. tagFrame, xtsjFrame and the quick-read
     * flags say what was seen, tags holds the decoded tags, and any failure is kept in hasError
     * and exception instead of being thrown.
     */
    public class TagResponse {

        boolean tagFrame;
        boolean hasError;
        /**
         * quickReadStarted and quickStopped are set when a header-led reply echoes the QuicklyRead
         * or QuicklyStop code.
         */
        boolean quickReadStarted;
        public boolean quickStopped;
        boolean xtsjFrame;

        TagInfo[] tags;
        TagFlags flags;
        /**
         * Sixteen-bit code found right after the module header in a header-led reply.
         */
        short statusCode;
        Exception exception;

        /**
         * Parses one payload that has already had its framing removed. A header-led answer only
         * records statusCode, a payload starting with the second four-byte marker only sets
         * xtsjFrame, and anything else is read as one tag record.
         */
        public TagResponse(byte[] arg) {
            try {
                hasError = false;
                xtsjFrame = false;
                tagFrame = false;
                byte first = arg[0];
                if (first == 77 && arg[1] == 111 && arg[2] == 100 && arg[3] == 117) {
                    // Bytes 10 and 11 follow the ten-byte module header, so they hold the echoed
                    // command code.
                    statusCode = (short) ((arg[10] & 0xff) << 8 | arg[11]);
                    return;
                }
                if (first == 88 && arg[1] == 84 && arg[2] == 83 && arg[3] == 74) {
                    xtsjFrame = true;
                    return;
                }
                tagFrame = true;
                byte[] flagBytes = new byte[2];
                System.arraycopy(arg, 0, flagBytes, 0, 2);
                flags = new TagFlags(flagBytes);
                // Exactly one tag is decoded from this form.
                tags = new TagInfo[1];
                int offset = 2;
                for (int i = 0; i < tags.length; i++) {
                    short extLength;
                    if (flags.extended) {
                        byte[] ext = new byte[2];
                        // Extended is the last flag bit, so its two-byte length is the last two
                        // bytes of the fixed extras, at offset + extraLength - 2.
                        System.arraycopy(arg, flags.extraLength + offset - 2, ext, 0, 2);
                        extLength = bytesToShort(ext);
                    } else {
                        extLength = 0;
                    }
                    // The total extras are the fixed widths plus the extended data bytes; after
                    // them come a length byte and the tag bytes.
                    int extraLength = flags.getExtraLength() + extLength / 8;
                    byte[] exts = new byte[extraLength];
                    System.arraycopy(arg, offset, exts, 0, extraLength);
                    int lengthIndex = offset + extraLength;
                    byte tagLength = arg[lengthIndex];
                    byte[] tagData = new byte[tagLength];
                    System.arraycopy(arg, lengthIndex + 1, tagData, 0, tagLength);
                    tags[i] = new TagInfo(tagData, tagLength, exts, flags);
                    offset = lengthIndex + 1 + tagLength;
                }
            } catch (Exception e) {
                hasError = true;
                exception = e;
            }
        }

        /**
         * index is the position of the frame's length byte. The CRC covers the length, opcode,
         * status and payload (len + 4 bytes) and sits at index + len + 4 and + 5, as in
         * receiveFrame's check.
         */
        private void checkCrc(ReaderSession.DataBuffer arg, int index, int len) throws ProtocolException {
            short crc = crc16(arg.bytes, index, (len + 4));
            if ((byte) (arg.bytes[index + len + 4] & 0xff) != (byte) ((crc >> 8) & 0xff)
                    || (byte) (arg.bytes[index + len + 5] & 0xff) != (byte) (crc & 0xff)) {
                DebugLog.log("crc failed pos :" + index + " len:" + (len + 7) + " check data:" + bytesToHexRange(arg.bytes, index - 1, len + 7));
                throw new ProtocolException(
                        String.format(
                                "failed crc check.  Message crc 0x%X%X data crc 0x%X%X",
                                arg.bytes[index + len + 4],
                                arg.bytes[index + len + 5],
                                ((crc >> 8) & 0xff),
                                (crc & 0xff))
                );
            }
        }

        /**
         * Zero when no tags were parsed or the array is null.
         */
        public int getTagCount() {
            if (this.tags == null || this.tags.length == 0) {
                return 0;
            }
            return this.tags.length;
        }

        /**
         * Null when the array is missing or the index is past its end.
         */
        public TagInfo getTag(int arg1) {
            if (this.tags == null) {
                return null;
            }
            if (arg1 >= this.tags.length) {
                return null;
            }
            return this.tags[arg1];
        }

        /**
         * Streaming parser over a shared DataBuffer. It consumes every complete frame between
         * readIndex and writeIndex, collects the tag records, notes header-led and marker replies,
         * and leaves an incomplete tail at the start of the buffer. It updates the buffer's
         * indices in place, so each call carries on where the last one stopped.
         */
        public TagResponse(ReaderSession.DataBuffer received) {
            String trace = " ";
            List tagList = new ArrayList();
            int readIndex = received.readIndex;
            DebugLog.log("readindex:" + received.readIndex + "  writeIndex:" + received.writeIndex);
            int len = 0;
            hasError = false;
            xtsjFrame = false;
            tagFrame = false;
            try {
                while (readIndex < received.writeIndex) {
                    String posText = "st pos:" + readIndex;
                    boolean sofFound;
                    // When the byte at readIndex is not 0xFF, the buffer is scanned forward for
                    // one, and readIndex jumps there.
                    if ((byte) (received.bytes[readIndex] & 0xff) != (byte) 0xff) {
                        sofFound = false;
                        for (int next = readIndex + 1; next < received.writeIndex; next++) {
                            if (received.bytes[next] == (byte) 0xff) {
                                received.readIndex = next;
                                DebugLog.log("FF is not first,pos is " + next + " but at:" + next);
                                readIndex = next;
                                sofFound = true;
                                break;
                            }
                        }
                    } else {
                        sofFound = true;
                    }

                    if (!sofFound) {
                        // With skipBadFrames set and the error budget not yet used up, data with
                        // no start byte is dropped by resetting both indices, and the call returns
                        // with no error.
                        if (received.skipBadFrames) {
                            if (!received.tooManyErrors()) {
                                received.writeIndex = 0;
                                received.readIndex = 0;
                                DebugLog.log("errdata pass no sof found");
                                return;
                            }
                            DebugLog.log("errdata too many 1++++++++++++");
                        }
                        // A buffer made only of zero bytes gets its own message, separate from the
                        // general missing-start-byte error.
                        int sof = 0;
                        for (int i = 0; i < received.writeIndex; i++) {
                            sof += received.bytes[i] & 0xff;
                        }
                        String strk = posText + "=" + ByteUtils2.toHex(received.bytes[readIndex]);
                        DebugLog.log(strk + " sofFound not");
                        if (sof == 0) {
                            String strBlueError = String.format(
                                    "blue set happend error，reboot"
                            );
                            throw new ProtocolException(strBlueError);
                        }
                        String strError = String.format(
                                "No FF Found"
                        );
                        throw new ProtocolException(strError);
                    }

                    int writeIndex = received.writeIndex;
                    boolean incomplete;
                    int frameStart;
                    // After these steps readIndex points at the opcode, two bytes past the 0xFF,
                    // and frameStart at the length byte, one byte past it.
                    if (readIndex < writeIndex) {
                        readIndex++;
                        incomplete = false;
                    } else {
                        incomplete = true;
                    }
                    if (readIndex >= writeIndex) {
                        frameStart = 0;
                        incomplete = true;
                    } else {
                        len = received.bytes[readIndex] & 0xff;
                        frameStart = readIndex;
                        readIndex++;
                    }

                    int frameLength = len + 7;
                    // writeIndex - readIndex + 2 counts the bytes from the 0xFF onward. With a
                    // 0xFF at 0, length 20 and writeIndex 15, that is 15 bytes against a 27-byte
                    // frame, so the call waits for more data.
                    if (frameLength > writeIndex - readIndex + 2 || incomplete) {
                        // the frame has not been received completely yet
                        if (System.currentTimeMillis() - received.startTime > received.timeout) {
                            DebugLog.log("length not enough and time out");
                            throw new TagOperationException("length not enough and time out");
                        }
                        // Tags parsed before the incomplete frame are still published.
                        if (tagFrame) {
                            this.tags = new TagInfo[tagList.size()];
                            tagList.toArray(this.tags);
                            DebugLog.log("get tag:" + this.tags.length);
                        }
                        // The partial frame is moved, from its 0xFF, to the start of the buffer so
                        // that later reads append to it; nothing moves when it already starts at
                        // 0.
                        if (readIndex > 2) {
                            System.arraycopy(received.bytes, readIndex - 2, received.bytes, 0, received.writeIndex - readIndex + 2);
                            received.readIndex = 0;
                            received.writeIndex = received.writeIndex - readIndex + 2;
                            DebugLog.log("move rest bytes first rdx:" + received.readIndex + "  wdx:" + received.writeIndex + " "
                                    + bytesToHexRange(received.bytes, 0, received.writeIndex));
                        }
                        return;
                    }

                    int statusIndex = readIndex + 1;
                    int opcode = received.bytes[readIndex] & 0xff;
                    // With skipBadFrames the CRC is checked here, before decoding; otherwise each
                    // branch below checks it after reading its fields.
                    if (received.skipBadFrames) {
                        boolean isFind = false;
                        int next;
                        // Looks inside the frame for another 0xFF followed two bytes later by
                        // 0xAA, that is a frame start with opcode 0xAA, to resync on if the CRC
                        // fails.
                        for (next = frameStart + 1; next < frameLength + frameStart; next++) {
                            if ((received.bytes[next] & 0xff) == 0xff) {
                                if (next + 2 < frameLength + frameStart && (received.bytes[next + 2] & 0xff) == 0xaa) {
                                    isFind = true;
                                    break;
                                }
                            }
                        }
                        if (!isFind) {
                            next = 0;
                        }
                        try {
                            checkCrc(received, frameStart, len);
                        } catch (Exception e) {
                            // Once the buffer's error budget is used up, the CRC error is rethrown
                            // and handled by the catch blocks below.
                            if (received.tooManyErrors()) {
                                DebugLog.log("errdata too many 2++++++++++++++");
                                readIndex = statusIndex;
                                throw e;
                            }
                            if (isFind) {
                                DebugLog.log("pass the errdata1:" + bytesToHexRange(received.bytes, frameStart - 1, next - frameStart + 1) + " and go on");
                                readIndex = next;
                            } else {
                                // With no resync point, the whole bad frame is skipped and
                                // readIndex moves past its payload and CRC.
                                len = 5 + len;
                                readIndex = statusIndex + len;
                                DebugLog.log("pass the errdata2:" + bytesToHexRange(received.bytes, frameStart - 1, readIndex - frameStart + 1) + " and go on");
                            }
                            len = 0;
                            continue;
                        }
                    }

                    int status = received.readUnsignedShort(statusIndex);
                    int payloadIndex = readIndex + 3;
                    // A non-zero status fails at once for opcodes other than 0xAA. For 0xAA it is
                    // checked below, where 0x7Fxx asserts are told apart from other codes.
                    if (opcode != FlashCommand.SLRMO_OP.getCode() && status != 0) {
                        throw new ReaderCodeException(status);
                    }
                    if ((status & 0x7f00) == 0x7f00) {
                        DebugLog.log("7FXX 7FXX pos:" + (readIndex + 1) + "=" + String.format("%x", status));
                        String strError = String.format("Reader assert 0x%x", status);
                        throw new ReaderAssertException(strError);
                    }
                    if (status != 0) {
                        DebugLog.log("!TM_SUCCESS pos:" + (readIndex + 1) + "=" + String.format("%x", status));
                        throw new ReaderCodeException(status);
                    }

                    byte[] bytes = received.bytes;
                    byte first = bytes[payloadIndex];
                    // A payload whose first four bytes match the first four module header
                    // characters is a command answer.
                    if (first == 77 && bytes[readIndex + 4] == 111 && bytes[readIndex + 5] == 100
                            && bytes[readIndex + 6] == 117) {
                        // command answer with the module header
                        int codeIndex = readIndex + 13;
                        // Payload offsets 10 and 11, which are readIndex + 13 and + 14, hold the
                        // echoed command code.
                        this.statusCode = (short) (bytes[readIndex + 14] | (bytes[codeIndex] & 0xff) << 8);
                        readIndex += 17;
                        if (!received.skipBadFrames) {
                            checkCrc(received, frameStart, len);
                        }
                        int tmp1 = this.statusCode & 0xffff;
                        if (tmp1 == OemCommand.QuicklyRead.getCode()) {
                            this.quickReadStarted = true;
                        } else if (tmp1 == OemCommand.QuicklyStop.getCode()) {
                            this.quickStopped = true;
                        }
                        len = 0;
                        continue;
                    }
                    // A payload starting with the second four-byte marker only sets xtsjFrame and
                    // is stepped over.
                    if (first == 88 && bytes[readIndex + 4] == 84 && bytes[readIndex + 5] == 83
                            && bytes[readIndex + 6] == 74) {
                        xtsjFrame = true;
                        int endIndex = readIndex + 9;
                        readIndex += 7;
                        byte skippedByte = bytes[readIndex];
                        readIndex = endIndex + 2;
                        if (!received.skipBadFrames) {
                            checkCrc(received, frameStart, len);
                        }
                        len = 0;
                        continue;
                    }

                    // tag frame
                    byte[] flagBytes = new byte[2];
                    System.arraycopy(bytes, payloadIndex, flagBytes, 0, 2);
                    // Skips the opcode, the status and the two flag bytes, landing on the first
                    // extra byte.
                    readIndex += 5;
                    TagFlags tagFlags = new TagFlags(flagBytes);
                    flags = tagFlags;
                    short extLength;
                    if (tagFlags.extended) {
                        byte[] ext = new byte[2];
                        // As in the single-payload constructor, the extended length is the last
                        // two bytes of the fixed extras.
                        System.arraycopy(received.bytes, tagFlags.extraLength + readIndex - 2, ext, 0, 2);
                        extLength = bytesToShort(ext);
                    } else {
                        extLength = 0;
                    }
                    int extraLength = flags.getExtraLength() + extLength / 8;
                    byte[] exts = new byte[extraLength];
                    System.arraycopy(received.bytes, readIndex, exts, 0, extraLength);
                    readIndex += extraLength;
                    // Running past the written data stops the loop; the code after the loop then
                    // resets the buffer, because readIndex has reached writeIndex.
                    if (readIndex >= received.writeIndex) {
                        break;
                    }
                    byte[] buf = received.bytes;
                    int tagIndex = readIndex + 1;
                    // A length byte comes before the tag bytes, which TagInfo splits into pc, epc
                    // and crc.
                    byte tagLength = buf[readIndex];
                    byte[] tagData = new byte[tagLength];
                    System.arraycopy(buf, tagIndex, tagData, 0, tagLength);
                    TagInfo tag = new TagInfo(tagData, tagLength, exts, flags);
                    readIndex = tagIndex + tagLength;
                    if (readIndex >= received.writeIndex) {
                        break;
                    }
                    // Steps over the two CRC bytes to the next frame.
                    readIndex += 2;
                    if (!received.skipBadFrames) {
                        checkCrc(received, frameStart, len);
                    }
                    tagList.add(tag);
                    tagFrame = true;
                    len = 0;
                }

                // When all data has been consumed both indices reset to 0; otherwise readIndex is
                // saved and writeIndex is reduced by it.
                int writeIndex = received.writeIndex;
                if (readIndex >= writeIndex) {
                    received.writeIndex = 0;
                    received.readIndex = 0;
                } else {
                    received.readIndex = readIndex;
                    received.writeIndex = writeIndex - readIndex;
                }
                this.tags = new TagInfo[tagList.size()];
                tagList.toArray(this.tags);
                DebugLog.log("ok tag:" + this.tags.length);
            } catch (TagOperationException e) {
                // A CRC failure keeps the position reached and a length timeout discards the
                // buffer; tags already parsed are kept either way, and the error is recorded
                // instead of thrown.
                DebugLog.log("A1-- " + e.getMessage());
                if (e.getMessage().contains("failed crc check")) {
                    received.readIndex = readIndex;
                }
                if (e.getMessage().contains("length not enough")) {
                    received.writeIndex = 0;
                    received.readIndex = 0;
                }
                if (tagFrame) {
                    this.tags = new TagInfo[tagList.size()];
                    tagList.toArray(this.tags);
                }

                DebugLog.logError("revd data:" + bytesToHexRange(received.bytes, 0, received.writeIndex));
                hasError = true;
                exception = e;
            } catch (Exception e) {
                // Other errors are logged with their stack trace and the buffer contents, then
                // recorded the same way.
                StackTraceElement[] stackTrace = e.getStackTrace();
                for (int i = 0; i < stackTrace.length; i++) {
                    trace = trace + stackTrace[i].toString() + "\r\n";
                }
                DebugLog.log("A2-- " + e.getMessage() + trace);
                DebugLog.logError("revd data:" + bytesToHexRange(received.bytes, 0, received.writeIndex));
                hasError = true;
                exception = e;
            }
        }
    }


    /**
     * Decodes an inventory reply: two flag bytes and a status byte, then one of two layouts.
     * Status 0 gives a counted list of tag records; a non-zero status gives a timer, a word count
     * and one tag whose pc, epc and user data are stored on this object.
     */
    public class InventoryResponse {
        int timer;
        int status;
        int wordCount;
        byte[] epc;
        byte[] pc;
        byte[] userData;
        TagInfo[] tags;
        TagFlags flags;


        public InventoryResponse(byte[] arg) throws Exception {
            byte[] flag = new byte[2];
            System.arraycopy(arg, 0, flag, 0, 2);
            flags = new TagFlags(flag);
            // The status byte chooses which of the two layouts below applies.
            status = arg[2];
            if (status == 0) {
                // Each record is the extras, then a two-byte tag length in bits, then the tag
                // bytes.
                byte totalTags = arg[3];
                tags = new TagInfo[totalTags];

                if (totalTags > 0) {
                    int offset = 4;
                    for (int i = 0; i < tags.length; i++) {
                        short extraLength2;
                        if (flags.extended) {
                            byte[] ext = new byte[2];
                            // The extended length again sits in the last two bytes of the fixed
                            // extras.
                            System.arraycopy(arg, flags.extraLength + offset - 2, ext, 0, 2);

                            extraLength2 = bytesToShort(ext);

                        } else {
                            extraLength2 = 0;
                        }

                        int extraLength = flags.getExtraLength() + extraLength2 / 8;
                        byte[] exts = new byte[extraLength];
                        System.arraycopy(arg, offset, exts, 0, extraLength);
                        offset += extraLength;
                        byte[] bitLength = new byte[2];
                        System.arraycopy(arg, offset, bitLength, 0, 2);
                        offset += 2;
                        // the tag length is given in bits and includes the 32 bits of pc and crc
                        int userBtyeLen = (bytesToShort(bitLength) - 32) / 8 + 4;

                        // A bit length of 128 gives (128 - 32) / 8 + 4 = 16 tag bytes, that is a
                        // 12-byte epc between the pc and the crc.
                        byte[] tagData = new byte[userBtyeLen];
                        System.arraycopy(arg, offset, tagData, 0, userBtyeLen);

                        tags[i] = new TagInfo(tagData, userBtyeLen, exts, flags);
                        offset += userBtyeLen;


                    }
                }
            } else {
                // The timer is the big-endian int at bytes 3 to 6, the word count is byte 7 and
                // the tag count is byte 8.
                timer = bytesToIntAt(arg, 3);
                wordCount = arg[7];
                byte totalTags = arg[8];
                tags = new TagInfo[totalTags];

                if (totalTags > 0) {
                    int extraLength = flags.getExtraLength();
                    // The extras are stepped over by their fixed length, which puts the epc length
                    // byte at 9 + extraLength.
                    System.arraycopy(arg, 9, new byte[extraLength], 0, extraLength);
                    // That byte counts the pc plus the epc, so the epc is two bytes shorter; the
                    // user data follows as wordCount 16-bit words.
                    byte eid = arg[extraLength + 9];
                    pc = new byte[2];
                    epc = new byte[eid - 2];

                    System.arraycopy(arg, extraLength + 10, pc, 0, 2);
                    int bitIndex = extraLength + 12;
                    System.arraycopy(arg, bitIndex, epc, 0, epc.length);
                    bitIndex += epc.length;
                    userData = new byte[wordCount * 2];
                    System.arraycopy(arg, bitIndex, userData, 0, userData.length);
                }
            }
        }

        /**
         * Length of the tag array allocated from the count byte.
         */
        public int getTagCount() {
            return (tags.length);
        }

        public TagInfo getTag(int arg) {
            if (arg >= tags.length) {
                return null;
            }
            return (tags[arg]);
        }

        public byte[] getUserData() {
            return (userData);
        }

        public byte[] getEpc() {
            return (epc);
        }

        public int getStatus() {
            return (status);
        }
    }


}
