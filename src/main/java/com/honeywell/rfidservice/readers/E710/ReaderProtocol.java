/*
 * Encodes commands into framed byte arrays and decodes the reader's replies for an RFID reader.
 * Each build method fills a Frame with a flag byte, a command code, an optional fixed payload and
 * a list of id-tagged Parameters, and Frame.encode turns that into the wire form with a head byte,
 * a length and a checksum. On the receive side, findFrame locates a complete, checksum-valid frame
 * in a byte stream, and parseFrame splits it back into flags, code and payload. The parse methods
 * then check the code and read the payload; parseTagDataInto reads tag reports made of fixed
 * fields followed by id-tagged optional fields. The nested parameter classes carry caller options,
 * usually as ParamHolder items that the builders turn into Parameters in list order.
 */
package com.honeywell.rfidservice.readers.E710;

import com.honeywell.rfidservice.rfid.AntennaPower;
import com.honeywell.rfidservice.rfid.Gen2;
import com.honeywell.rfidservice.rfid.TagReadData;
import com.honeywell.rfidservice.rfid.TagReadOption;
import com.honeywell.rfidservice.utils.ByteUtils;

import app.comm.BaseCommunication.ParseResult;
import app.log.Log2;
import app.rfid.ReaderException;
import app.util.Checksum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class ReaderProtocol {
    
    private static final TagData EMPTY_TAG_DATA = new TagData();
    
    /**
     * True when the flags carry bit value 1 or bit value 4. The frame from
     * buildGetSupportFrequencyBand uses flags 5, which passes, and parseFrequencyBands requires
     * this test on the reply.
     */
    public static boolean hasTypeBit5(Frame frame) {
        return (frame.flags & 5) != 0;
    }
    
    /**
     * Tests bit 0x20 of a raw flag byte; hasResponseFlag applies the same test to a parsed frame's
     * flags.
     */
    public static boolean isFlagSet(byte b) {
        return (b & 0x20) != 0;
    }
    
    /**
     * Accepts 0 through 15, and also -1, which is what ReadParams.getAntennaId returns when no
     * antenna item is present.
     */
    public static boolean isValidAntennaId(int id) {
        return (id >= 0 && id <= 15) || -1 == id;
    }
    
    /**
     * Only a reply with command code 0 is formatted; any other code gives null, as does a payload
     * shorter than four bytes (through formatVersion).
     */
    public static String parseVersion(Frame frame) {
        if (frame.code == 0) {
            return formatVersion(frame.payload);
        }
        
        return null;
    }
    
    public static boolean hasResponseFlag(Frame frame) {
        return isFlagSet(frame.flags);
    }
    
    // Scans the buffer for a frame head (0xA5) followed by a plausible length and a matching checksum.
    public static ParseResult findFrame(byte[] buffer, int offset, int length) {
        // The result starts incomplete, and every early return sets offset to where the caller
        // should keep or drop bytes from.
        ParseResult result = new ParseResult();
        result.complete = false;
        int end = length + offset;
        if (end > buffer.length) {
            end = buffer.length;
        }
        int next;
        for (; offset < end; offset = next) {
            next = offset + 1;
            // -91 is 0xA5 as a signed Java byte. Any other byte moves the reported offset past
            // itself, so bytes already rejected are not scanned again.
            if (-91 != buffer[offset]) {
                result.offset = next;
            }
            else if (next < end && (buffer[next] & 0x80) != 0) {
                result.offset = next;
            }
            else {
                // When next >= end - 5, at most six bytes lie between the head and the end, fewer
                // than the seven-byte minimum frame (head, two length bytes, flags, code, two
                // checksum bytes). The head's offset is returned incomplete so the caller waits
                // for more data.
                if (next >= end - 5) {
                    result.offset = offset;
                    return result;
                }
                short payloadLength = ByteUtils.bytes2Short(buffer, next, true);
                // Stored lengths above 256 are taken as a false head, and scanning resumes at the
                // following byte.
                if (payloadLength > 256) {
                    result.offset = next;
                }
                else {
                    // The head, two length bytes and two checksum bytes are added to the stored
                    // length, which itself covers flags, code and body. For example, a stored
                    // length of 3 gives an 8-byte frame.
                    int frameLength = payloadLength + 5;
                    // The frame is not complete in the buffer yet. The head's offset is reported
                    // with complete still false, so these bytes are kept for the next scan.
                    if (frameLength > end - offset) {
                        result.offset = offset;
                        return result;
                    }
                    // The checksum input is the two length bytes plus the stored-length bytes
                    // after them, the same span Frame.encode feeds to Checksum.compute.
                    int crcLength = payloadLength + 2;
                    byte[] crcData = new byte[crcLength];
                    System.arraycopy(buffer, next, crcData, 0, crcLength);
                    int crc = Checksum.compute(crcData);
                    // The first checksum byte sits at crcOffset + 2. For example, with the head at
                    // 10 (next = 11) and stored length 3, the checksum is at 16 and 17, and the
                    // frame spans 10 through 17, which is 8 bytes.
                    int crcOffset = payloadLength + next;
                    // On a mismatch the loop goes on one byte after the head, so a stray 0xA5
                    // inside data cannot hide a real frame that starts later in the buffer.
                    if (crc == ByteUtils.bytes2Short(new byte[]{buffer[crcOffset + 2], buffer[crcOffset + 3]}, true)) {
                        result.offset = offset;
                        result.length = frameLength;
                        result.complete = true;
                        return result;
                    }
                }
            }
        }
        // The buffer ran out without a usable head; complete stays false and offset marks where
        // scanning stopped.
        return result;
    }
    
    /**
     * A query with flags 2 and no payload or parameters; the reply is read by parseReaderPower.
     */
    public static Frame buildQueryReaderPower() {
        Frame frame = Frame.create();
        frame.flags = 2;
        frame.code = Cmd.MID_QUERY_READER_POWER.value();
        return frame;
    }
    
    public static AntennaPower[] parseReaderPower(Frame frame) {
        // The payload is a list of two-byte pairs (antenna id, power byte). An odd length gives
        // null, and an empty payload gives an empty array.
        if (2 == frame.code) {
            if (frame.payload.length % 2 != 0) {
                return null;
            }
            
            int leng = frame.payload.length >>> 1;
            AntennaPower[] ants = new AntennaPower[leng];
            int offset = 0;
            for (int i = 0; i < frame.payload.length >>> 1; i++) {
                int temp = frame.payload[offset];
                // The antenna id byte must be 1 through 64. Bytes are signed, so an id byte above
                // 127 reads as negative and is rejected as well; one bad pair discards the whole
                // answer.
                if (temp <= 0 || temp > 64) {
                    return null;
                }
                
                // The power byte is scaled by 100, so 30 becomes 3000. This reverses the division
                // by 100 in buildSetReaderPower.
                ants[i] = new AntennaPower(frame.payload[offset], frame.payload[offset + 1] * 100);
                offset += 2;
            }
            return ants;
        }
        
        return null;
    }
    
    /**
     * Each antenna becomes one Parameter whose id is the antenna id and whose single byte is the
     * read power divided by 100, so 2750 becomes 27 by integer division. noLengthPrefix stays
     * true, so each pair takes two bytes on the wire. A null or empty array gives a frame with no
     * parameters.
     */
    public static Frame buildSetReaderPower(AntennaPower... antennaPowers) {
        Frame frame = Frame.create();
        frame.flags = 2;
        frame.code = Cmd.MID_CFG_READER_POWER.value();
        if (antennaPowers != null) {
            for (AntennaPower antennaPower : antennaPowers) {
                Parameter param = new Parameter();
                param.id = (byte)(antennaPower.getAntennaId() & 0xFF);
                param.value = new byte[1];
                param.value[0] = (byte)(antennaPower.getReadPower() / 100 & 0xFF);
                
                frame.addParam(param);
            }
        }
        
        return frame;
    }
    
    public static int[] parseIdList(Frame frame) {
        // Only code 6 is accepted. Byte 0 is skipped, bytes 1 and 2 hold a count, and one unsigned
        // byte per id follows. For example, a count of 2 followed by bytes 5 and 7 gives [5, 7]. A
        // payload too short for the header or for the counted ids gives null.
        if (6 == frame.code) {
            if (frame.payload.length < 3) {
                return null;
            }
            
            int length = ByteUtils.bytes2Short(frame.payload, 1, true);
            if (frame.payload.length < length + 3) {
                return null;
            }
            
            int[] temp = new int[length];
            int i = 0;
            int j = 0;
            // i and j advance together, so each id lands at the same index it had after the
            // three-byte header.
            while (i < length) {
                temp[j] = frame.payload[i + 3] & 0xFF;
                ++i;
                ++j;
            }
            
            return temp;
        }
        
        return null;
    }
    
    /**
     * A query with flags 2; the reply is read by parseFrequencyBand.
     */
    public static Frame buildQueryRfFreq() {
        Frame frame = Frame.create();
        frame.flags = 2;
        frame.code = Cmd.MID_QUERY_READER_RF_FREQ.value();
        return frame;
    }
    
    public static FrequencyBand parseFrequencyBand(Frame frame) throws ReaderException {
        // Unlike most parse methods here, a wrong code or an empty payload throws a
        // ReaderException instead of returning null.
        if (4 != frame.code) {
            throw new ReaderException("Command code " + frame.code + " mismatch");
        }
        
        if (frame.payload.length < 1) {
            throw new ReaderException("No frequency band in command");
        }
        // Only the first payload byte is used, and FrequencyBand.frequencyBand maps it to a band.
        return FrequencyBand.frequencyBand(frame.payload[0]);
    }
    
    public static Frame buildSetRfFrequency(FrequencyBand frequencyBand) {
        Frame frame = Frame.create();
        frame.flags = 2;
        frame.code = Cmd.MID_CFG_READER_RF_FREQ.value();
        frame.payload = new byte[1];
        // One payload byte holding the band's own value, the same byte position parseFrequencyBand
        // reads back.
        frame.payload[0] = frequencyBand.value();
        return frame;
    }
    
    public static List<FrequencyBand> parseFrequencyBands(Frame frame) {
        // A wrong code, or flags without bit value 1 or 4, gives null. A reply with the right code
        // but a payload that is not exactly 8 bytes gives an empty list instead.
        if (Cmd.MID_GET_SUPPORT_FREQUENCY_BAND.value() != frame.code || !hasTypeBit5(frame)) {
            return null;
        }

        List<FrequencyBand> bands = new ArrayList<FrequencyBand>();
        if (8 == frame.payload.length) {
            // The eight bytes form one 64-bit mask. Bit i, counted from the least significant bit,
            // selects the band whose id is i. For example, a mask of 0b1001 yields the bands with
            // ids 0 and 3. A set bit with no matching band adds nothing.
            long frequencyBytes = ByteUtils.byte2long(frame.payload, 0, true);
            int index = 0;
            while (index < 64) {
                if (1L == (frequencyBytes & 1L)) {
                    for (FrequencyBand frequency : FrequencyBand.values()) {
                        if (frequency.id == index) {
                            bands.add(frequency);
                            break;
                        }
                    }
                }
                // The unsigned shift keeps zeros coming in from the top, and the loop runs exactly
                // 64 times, once per bit.
                frequencyBytes >>>= 1;
                ++index;
            }
        }
        
        return bands;
    }
    
    public static Frame buildQueryRfidTemp() {
        Frame frame = Frame.create();
        frame.flags = 2;
        frame.code = Cmd.MID_QUERY_RFID_TEMP.value();
        return frame;
    }
    
    public static float parseRfidTemp(Frame frame) throws ReaderException {
        // Needs code 48 and exactly one payload byte. The byte is signed, so 0xFB gives -5.0; any
        // other shape throws.
        if (48 == frame.code && 1 == frame.payload.length) {
            return frame.payload[0];
        }
        throw new ReaderException("Failed to extract RFID temperature");
    }
    
    public static Frame buildQueryEpcBdParam() {
        Frame frame = Frame.create();
        frame.flags = 2;
        frame.code = Cmd.MID_QUERY_EPC_BD_PARAM.value();
        return frame;
    }
    
    public static InventoryParams parseInventoryParam(Frame frame) {
        // Only code 12 with exactly seven bytes is read. Byte 0 is the speed ordinal, byte 1 the
        // target, byte 2 the session, byte 3 the flag, and bytes 4 to 6 the three values of
        // TripleParam.
        if (12 != frame.code || 7 != frame.payload.length) {
            return null;
        }

        InventoryParams inventoryParams = new InventoryParams();
        try {
            // The speed byte is masked to 0..255 and used as an ordinal, so only 0 through 7 are
            // accepted.
            inventoryParams.add(new ParamHolder<InventoryParams.EpcBaseBandSpeed>(InventoryParams.EpcBaseBandSpeed.fromOrdinal(frame.payload[0] & 0xFF)));
            inventoryParams.add(new ParamHolder<InventoryParams.Session>(InventoryParams.Session.fromInt(frame.payload[2])));
            inventoryParams.add(new ParamHolder<InventoryParams.InventoryFlag>(InventoryParams.InventoryFlag.fromInt(frame.payload[3])));
        }
        catch(ReaderException e) {
            Log2.error(e);
            return null;
        }
        // The target byte is signed, so 0xFF arrives as -1, and setTarget stores it as 4.
        inventoryParams.add(new ParamHolder<InventoryParams.TargetParam>(new InventoryParams.TargetParam().setTarget(frame.payload[1])));
        // The three trailing bytes are stored signed, without masking.
        inventoryParams.add(new ParamHolder<InventoryParams.TripleParam>(new InventoryParams.TripleParam().setFirst(frame.payload[4]).setSecond(frame.payload[5]).setThird(frame.payload[6])));
        return inventoryParams;
    }
    
    /**
     * Turns each present item into one Parameter with ids 1 (speed), 2 (target), 3 (session), 4
     * (flag) and 5 (triple). Absent holders are skipped, and parameters follow the order of the
     * items list.
     */
    public static Frame buildInventoryParam(InventoryParams invParams) {
        Frame frame = Frame.create();
        frame.flags = 2;
        frame.code = Cmd.MID_CFG_EPC_BD_PARAM.value();
        for (ParamHolder<?> holder : invParams.items) {
            if (holder.getValue() instanceof InventoryParams.EpcBaseBandSpeed && holder.isPresent()) {
                InventoryParams.EpcBaseBandSpeed param = (InventoryParams.EpcBaseBandSpeed)holder.getValue();
                Parameter item = new Parameter();
                item.id = 1;
                item.value = new byte[1];
                // For every speed constant, getValue equals the constant's ordinal (0 through 7 in
                // declaration order). So the byte written here is the same ordinal
                // parseInventoryParam reads back with fromOrdinal.
                item.value[0] = param.getValue();
                frame.addParam(item);
            }
            else if (holder.getValue() instanceof InventoryParams.TargetParam && holder.isPresent()) {
                InventoryParams.TargetParam param = (InventoryParams.TargetParam)holder.getValue();
                Parameter item = new Parameter();
                item.id = 2;
                item.value = new byte[1];
                // A target that setTarget mapped from -1 is sent as 4.
                item.value[0] = (byte)(param.target & 0xFF);
                frame.addParam(item);
            }
            else if (holder.getValue() instanceof InventoryParams.Session && holder.isPresent()) {
                InventoryParams.Session param = (InventoryParams.Session)holder.getValue();
                Parameter item = new Parameter();
                item.id = 3;
                item.value = new byte[1];
                item.value[0] = param.getSession();
                frame.addParam(item);
            }
            else if (holder.getValue() instanceof InventoryParams.InventoryFlag && holder.isPresent()) {
                InventoryParams.InventoryFlag param = (InventoryParams.InventoryFlag)holder.getValue();
                Parameter item = new Parameter();
                item.id = 4;
                item.value = new byte[1];
                item.value[0] = param.getFlag();
                frame.addParam(item);
            }
            else if (holder.getValue() instanceof InventoryParams.TripleParam && holder.isPresent()) {
                InventoryParams.TripleParam param = (InventoryParams.TripleParam)holder.getValue();
                Parameter item = new Parameter();
                item.id = 5;
                // The triple is sent as three bytes, each keeping only the low 8 bits of its int.
                item.value = new byte[3];
                item.value[0] = (byte)(param.first & 0xFF);
                item.value[1] = (byte)(param.second & 0xFF);
                item.value[2] = (byte)(param.third & 0xFF);
                frame.addParam(item);
            }
        }
        
        return frame;
    }
    
    /**
     * The payload is one mode byte (0 for NOT_AUTO, 1 for AUTO). The channels go in parameter id
     * 1, which has a two-byte length prefix. For example, channels [3, 7] encode as id 1, length
     * 2, then bytes 3 and 7. A channel above 255 keeps only its low byte.
     */
    public static Frame buildSetFrequencyConfig(FrequencyConfig frequencyConfig) {
        Frame frame = Frame.create();
        frame.flags = 2;
        frame.code = Cmd.MID_CFG_READER_WORK_FREQ.value();
        frame.payload = new byte[1];
        frame.payload[0] = (byte)frequencyConfig.mode.getFreq();
        Parameter item = new Parameter();
        item.id = 1;
        item.noLengthPrefix = false;
        item.value = new byte[frequencyConfig.channels.size()];
        int i = 0;
        for (int channel : frequencyConfig.channels) {
            item.value[i++] = (byte)(channel & 0xFF);
        }
        // Adding to params directly has the same effect as addParam.
        frame.params.add(item);
        return frame;
    }
    
    public static Frame buildQueryReaderInfo() {
        Frame frame = Frame.create();
        // Uses flags 1 rather than the 2 used by most queries here; buildQueryBasebandVer and
        // buildRebootReader use 1 as well.
        frame.flags = 1;
        frame.code = Cmd.MID_QUERY_READER_INFO.value();
        return frame;
    }
    
    private static Parameter buildFilterParam(byte id, Filters.Filter filter) throws ReaderException {
        Parameter param = new Parameter();
        param.id = id;
        param.noLengthPrefix = false;
        // bank, bit offset (2 bytes), bit length, data
        param.value = new byte[(int)((filter.data.length() / 2.0f) + 0.9) + 4];
        param.value[0] = (byte)(filter.bank & 0xFF);
        // The bit pointer is shifted left by 4 in int arithmetic before the cast to short, so 32
        // is sent as 512. Only the low 16 bits of the shifted value reach the two bytes.
        byte[] bitPointerBytes = ByteUtils.short2byte((short)(filter.bitPointer << 4), true);
        System.arraycopy(bitPointerBytes, 0, param.value, 1, 2);
        // More than 62 hex digits throws. The check runs after the value array is allocated, but
        // nothing reaches the frame when it throws.
        if (filter.data.length() > 62) {
            throw new ReaderException("Filter data too long<" + filter.data.length() + ">");
        }
        // The bit length is the digit count times 4, so "ABC" gives 12. The 62-digit limit keeps
        // this at 248 or less, which fits in the byte.
        param.value[3] = (byte)((filter.data.length() << 2) & 0xFF);
        // An odd digit count gets a trailing 0 so the hex string converts to whole bytes. The
        // filter itself keeps its digits, so encoding it again counts the same bits.
        String data = filter.data;
        if ((data.length() & 1) > 0) {
            data = data + "0";
        }
        byte[] dataBytes = ByteUtils.hexStr2Bytes(data);
        // Copies half the padded digit count. For example, "ABC" becomes "ABC0", which is 2 bytes
        // placed at value[4] and value[5]. That fills the 6-byte value sized above exactly.
        System.arraycopy(dataBytes, 0, param.value, 4, data.length() >>> 1);
        return param;
    }
    
    public static Frame buildSetFilter(Filters filters) throws ReaderException {
        Frame frame = Frame.create();
        frame.flags = 2;
        frame.code = Cmd.MID_CFG_FILTER.value();
        // Each filter slot is sent only if present, with ids 1 to 3 matching the slot. addFilter
        // fills the slots in order, so the first filter added gets id 1.
        if (filters.filter1.isPresent()) {
            frame.addParam(buildFilterParam((byte)1, filters.filter1.getValue()));
        }
        if (filters.filter2.isPresent()) {
            frame.addParam(buildFilterParam((byte)2, filters.filter2.getValue()));
        }
        if (filters.filter3.isPresent()) {
            frame.addParam(buildFilterParam((byte)3, filters.filter3.getValue()));
        }
        return frame;
    }
    
    public static Frame buildReadTag(ReadParams readParam) {
        Frame frame = Frame.create();
        frame.flags = 2;
        frame.code = Cmd.MID_READ_EPC_TAG.value();
        frame.payload = new byte[2];
        // With no antenna the method returns null. The frame built so far is discarded.
        if (readParam.antennaIds.size() <= 0) {
            return null;
        }
        short ants = 0;
        // Antennas 1 to 8 set bit n-1 of payload[0]. Antennas 9 to 24 set bit n-9 of a 16-bit
        // mask. For example, antennas {1, 3, 10} give payload[0] = 5 and a mask of 2. Ids above 24
        // set nothing.
        for (int tag : readParam.antennaIds) {
            if (tag <= 8) {
                byte[] payload = frame.payload;
                payload[0] |= (byte)((1 << tag - 1) & 0xFF);
            }
            else if (tag <= 24) {
                ants = (short)(ants | (1 << tag - 9 & 0xFFFF));
            }
        }
        // The mask for antennas 9 to 24 goes in parameter 10, and only when at least one such
        // antenna was given.
        if (ants != 0) {
            Parameter item = new Parameter();
            item.id = 10;
            item.value = ByteUtils.short2byte(ants, true);
            frame.addParam(item);
        }
        // The second fixed byte is the memory bank, kept to its low 8 bits.
        frame.payload[1] = (byte)(readParam.memBank & 0xFF);
        // Items become parameters in list order, and absent holders are skipped. A holder whose
        // value is null also matches no branch, because instanceof is false for null.
        for (ParamHolder<?> holder : readParam.items) {
            if (holder.getValue() instanceof ReadParams.TagSelectParam && holder.isPresent()) {
                ReadParams.TagSelectParam param = (ReadParams.TagSelectParam)holder.getValue();
                Parameter item2 = new Parameter();
                item2.id = 2;
                item2.value = new byte[2];
                item2.value[0] = (byte)(param.flags & 0xFF);
                item2.value[1] = (byte)(param.length & 0xFF);
                frame.addParam(item2);
                // The select offset is sent as parameter 12 only when it is non-zero, so an offset
                // of 0 adds nothing to the frame.
                if (param.offset != 0) {
                    Parameter item3 = new Parameter();
                    item3.id = 12;
                    item3.value = new byte[2];
                    final byte[] short2byte = ByteUtils.short2byte((short)param.offset, true);
                    System.arraycopy(short2byte, 0, item3.value, 0, 2);
                    frame.addParam(item3);
                }
            }
            else if (holder.getValue() instanceof ReadParams.SpanParam && holder.isPresent()) {
                ReadParams.SpanParam param2 = (ReadParams.SpanParam)holder.getValue();
                Parameter item4 = new Parameter();
                item4.id = 3;
                item4.value = new byte[3];
                // The start takes two bytes and the end one byte, so an end above 255 keeps only
                // its low 8 bits.
                final byte[] short3byte = ByteUtils.short2byte((short)param2.start, true);
                System.arraycopy(short3byte, 0, item4.value, 0, 2);
                item4.value[2] = (byte)(param2.end & 0xFF);
                frame.addParam(item4);
            }
            else if (holder.getValue() instanceof ReadParams.WindowParam && holder.isPresent()) {
                ReadParams.WindowParam param3 = (ReadParams.WindowParam)holder.getValue();
                Parameter item5 = new Parameter();
                item5.id = 4;
                item5.value = new byte[3];
                final byte[] short4byte = ByteUtils.short2byte((short)param3.offset, true);
                System.arraycopy(short4byte, 0, item5.value, 0, 2);
                item5.value[2] = (byte)(param3.length & 0xFF);
                frame.addParam(item5);
            }
            else if (holder.getValue() instanceof ReadParams.ThresholdParam && holder.isPresent()) {
                ReadParams.ThresholdParam param4 = (ReadParams.ThresholdParam)holder.getValue();
                Parameter item6 = new Parameter();
                item6.id = 9;
                item6.value = new byte[3];
                final byte[] short5byte = ByteUtils.short2byte((short)param4.threshold, true);
                System.arraycopy(short5byte, 0, item6.value, 0, 2);
                item6.value[2] = (byte)(param4.level & 0xFF);
                frame.addParam(item6);
            }
            else if (holder.getValue() instanceof ReadParams.PasswordParam && holder.isPresent()) {
                ReadParams.PasswordParam param5 = (ReadParams.PasswordParam)holder.getValue();
                // A password that is not exactly four bytes makes the whole build return null,
                // even though earlier parameters were already added.
                if (4 != param5.password.length) {
                    return null;
                }
                Parameter item7 = new Parameter();
                item7.id = 5;
                item7.value = new byte[4];
                System.arraycopy(param5.password, 0, item7.value, 0, 4);
                frame.addParam(item7);
            }
            else if (holder.getValue() instanceof ReadParams.SevenByteParam && holder.isPresent()) {
                ReadParams.SevenByteParam param6 = (ReadParams.SevenByteParam)holder.getValue();
                Parameter item8 = new Parameter();
                item8.id = 10;
                // The value is ten bytes long. The first seven are copied from the fields, and the
                // last three stay zero.
                item8.value = new byte[10];
                item8.value[0] = param6.byte0;
                item8.value[1] = param6.byte1;
                item8.value[2] = param6.byte2;
                item8.value[3] = param6.byte3;
                item8.value[4] = param6.byte4;
                item8.value[5] = param6.byte5;
                item8.value[6] = param6.byte6;
                frame.addParam(item8);
            }
            else if (holder.getValue() instanceof ReadParams.ToggleOptionSix && holder.isPresent()) {
                // Each toggle sends a one-byte value of 1 only when enabled; a disabled toggle
                // adds nothing at all to the frame.
                if (((ReadParams.ToggleOptionSix)holder.getValue()).enabled) {
                    Parameter item9 = new Parameter();
                    item9.id = 6;
                    item9.value = new byte[1];
                    item9.value[0] = 1;
                    frame.addParam(item9);
                }
            }
            else if (holder.getValue() instanceof ReadParams.ToggleOptionSeven && holder.isPresent()) {
                if (((ReadParams.ToggleOptionSeven)holder.getValue()).enabled) {
                    Parameter item10 = new Parameter();
                    item10.id = 7;
                    item10.value = new byte[1];
                    item10.value[0] = 1;
                    frame.addParam(item10);
                }
            }
            else if (holder.getValue() instanceof ReadParams.ToggleOptionEight && holder.isPresent()) {
                if (((ReadParams.ToggleOptionEight)holder.getValue()).enabled) {
                    Parameter item11 = new Parameter();
                    item11.id = 8;
                    item11.value = new byte[1];
                    item11.value[0] = 1;
                    frame.addParam(item11);
                }
            }
            else if (holder.getValue() instanceof ReadParams.ToggleOptionEleven && holder.isPresent()) {
                if (((ReadParams.ToggleOptionEleven)holder.getValue()).enabled) {
                    Parameter item12 = new Parameter();
                    item12.id = 11;
                    item12.value = new byte[1];
                    item12.value[0] = 1;
                    frame.addParam(item12);
                }
            }
        }
        return frame;
    }
    
    /**
     * Returns null whenever parseTagData rejects the payload as short, truncated or holding an
     * unknown field id.
     */
    public static TagReadData parseTag(Frame frame, int bank, TagReadOption tagReadOption) {
        TagData tagData = parseTagData(frame, bank, tagReadOption);
        if (tagData != null) {
            return new TagReadData(tagData);
        }
        
        return null;
    }
    
    public static Frame buildWriteTag(WriteParams writeParams) throws ReaderException {
        Frame frame = Frame.create();
        frame.flags = 2;
        frame.code = Cmd.MID_WRITE_EPC_TAG.value();
        // Layout: antenna byte, bank, two-byte word offset, two-byte data length, then the data
        // itself. The six fixed bytes explain the + 6.
        frame.payload = new byte[writeParams.data.length + 6];
        short ants = 0;
        // Same antenna mapping as buildReadTag, except that the mask for antennas 9 to 24 goes in
        // parameter 4.
        for (int tag : writeParams.antennaIds) {
            if (tag <= 8) {
                byte[] payload = frame.payload;
                payload[0] |= (byte)((1 << tag - 1) & 0xFF);
            }
            else if (tag <= 24) {
                ants = (short)(ants | (1 << tag - 9 & 0xFFFF));
            }
        }
        if (ants != 0) {
            Parameter item = new Parameter();
            item.id = 4;
            item.value = ByteUtils.short2byte(ants, true);
            frame.addParam(item);
        }
        frame.payload[1] = (byte)(writeParams.bank & 0xFF);
        byte[] temp = ByteUtils.short2byte((short)writeParams.offset, true);
        System.arraycopy(temp, 0, frame.payload, 2, 2);
        // The length field gets data.length through a low-byte mask before the short conversion,
        // so the value written is data.length & 0xFF.
        temp = ByteUtils.short2byte((short)(writeParams.data.length & 0xFF), true);
        System.arraycopy(temp, 0, frame.payload, 4, 2);
        System.arraycopy(writeParams.data, 0, frame.payload, 6, writeParams.data.length);
        for (ParamHolder<?> holder : writeParams.items) {
            if (holder.getValue() instanceof WriteParams.WritePassword && holder.isPresent()) {
                WriteParams.WritePassword param = (WriteParams.WritePassword)holder.getValue();
                // A null password is skipped as if absent. A non-null password of the wrong length
                // fails the whole build with null.
                if (param.password == null) {
                    continue;
                }
                if (4 != param.password.length) {
                    return null;
                }
                Parameter item2 = new Parameter();
                item2.id = 2;
                item2.value = new byte[4];
                System.arraycopy(param.password, 0, item2.value, 0, param.password.length);
                frame.addParam(item2);
            }
            else if (holder.getValue() instanceof WriteParams.WriteMode && holder.isPresent()) {
                WriteParams.WriteMode param2 = (WriteParams.WriteMode)holder.getValue();
                Parameter item3 = new Parameter();
                item3.id = 3;
                item3.value = new byte[1];
                item3.value[0] = (byte)(param2.mode & 0xFF);
                frame.addParam(item3);
            }
            else if (holder.getValue() instanceof Filters) {
                frame.addParam(buildFilterParam((byte)1, ((Filters)holder.getValue()).filter1.getValue()));
            }
        }
        return frame;
    }
    
    public static Frame buildLockTag(LockParams lockParams) {
        Frame frame = Frame.create();
        frame.flags = 2;
        frame.code = Cmd.MID_LOCK_EPC_TAG.value();
        // Three fixed bytes: antenna byte, lock mask and lock action, each kept to its low 8 bits.
        // lockBankIndex and lockTypeIndex give the numbers for the Gen2 banks and lock types.
        frame.payload = new byte[3];
        short ants = 0;
        for (int tag : lockParams.antennaIds) {
            if (tag <= 8) {
                byte[] payload = frame.payload;
                payload[0] |= (byte)((1 << tag - 1) & 0xFF);
            }
            else if (tag <= 24) {
                ants = (short)(ants | (1 << tag - 9 & 0xFFFF));
            }
        }
        // The mask for antennas 9 to 24 uses parameter id 3 here.
        if (ants != 0) {
            Parameter item = new Parameter();
            item.id = 3;
            item.value = ByteUtils.short2byte(ants, true);
            frame.addParam(item);
        }
        frame.payload[1] = (byte)(lockParams.mask & 0xFF);
        frame.payload[2] = (byte)(lockParams.action & 0xFF);
        for (ParamHolder<?> holder : lockParams.items) {
            if (holder.getValue() instanceof LockParams.LockPassword && holder.isPresent()) {
                LockParams.LockPassword param = (LockParams.LockPassword)holder.getValue();
                // The access password must be exactly four bytes, or the build returns null; it is
                // sent as parameter 1.
                if (4 != param.password.length) {
                    return null;
                }
                Parameter item2 = new Parameter();
                item2.id = 1;
                item2.value = new byte[4];
                System.arraycopy(param.password, 0, item2.value, 0, 4);
                frame.addParam(item2);
            }
        }
        return frame;
    }
    
    public static Frame buildKillTag(KillParams killParams) {
        Frame frame = Frame.create();
        frame.flags = 2;
        frame.code = Cmd.MID_KILL_EPC_TAG.value();
        // Five fixed bytes: the antenna byte followed by the four-byte kill password.
        frame.payload = new byte[5];
        short ants = 0;
        for (int tag : killParams.antennaIds) {
            if (tag <= 8) {
                byte[] payload = frame.payload;
                payload[0] |= (byte)((1 << tag - 1) & 0xFF);
            }
            else if (tag <= 24) {
                ants = (short)(ants | (1 << tag - 9 & 0xFFFF));
            }
        }
        if (ants != 0) {
            Parameter item = new Parameter();
            item.id = 3;
            item.value = ByteUtils.short2byte(ants, true);
            frame.addParam(item);
        }
        // The password length is checked only after the antenna parameter was added. A wrong
        // length still discards the frame by returning null.
        if (4 != killParams.password.length) {
            return null;
        }
        System.arraycopy(killParams.password, 0, frame.payload, 1, killParams.password.length);
        // A filter error is logged and turned into a null result, not thrown, so callers see the
        // same null as for a bad password.
        try {
            for (ParamHolder<?> holder : killParams.items) {
                if (holder.getValue() instanceof Filters) {
                    frame.addParam(buildFilterParam((byte)1, ((Filters)holder.getValue()).filter1.getValue()));
                }
            }
        }
        catch(ReaderException e) {
            Log2.error(e);
            return null;
        }
        return frame;
    }
    
    public static Frame buildQueryBasebandVer() {
        Frame frame = Frame.create();
        frame.flags = 1;
        frame.code = Cmd.MID_QUERY_BASEBAND_VER.value();
        return frame;
    }
    
    public static String parseBasebandVersion(Frame frame) {
        // Same version formatting as parseVersion, but for command code 1.
        if (1 == frame.code) {
            return formatVersion(frame.payload);
        }
        
        return null;
    }
    
    /**
     * Flags 4. The payload is a 4-byte checksum value, a 2-byte data length, then the data; for
     * example, 100 bytes of data give a 106-byte payload. Null data gives a 6-byte payload with
     * length 0.
     */
    public static Frame buildSoftUpgrade(int crc, byte[] data) {
        int dataLength = 0;
        if (data != null) {
            dataLength = data.length;
        }
        
        Frame frame = Frame.create();
        frame.flags = 4;
        frame.code = Cmd.MID_SOFT_UPGRADE.value();
        frame.payload = new byte[6 + dataLength];
        System.arraycopy(ByteUtils.int2byte(crc, true), 0, frame.payload, 0, 4);
        System.arraycopy(ByteUtils.short2byte((short)dataLength, true), 0, frame.payload, 4, 2);
        if (data != null) {
            System.arraycopy(data, 0, frame.payload, 6, dataLength);
        }
        
        return frame;
    }
    
    /**
     * Identical layout to buildSoftUpgrade; only the command code differs.
     */
    public static Frame buildBdSoftUpgrade(int crc, byte[] data) {
        int dataLength = 0;
        if (data != null) {
            dataLength = data.length;
        }
        
        Frame frame = Frame.create();
        frame.flags = 4;
        frame.code = Cmd.MID_BD_SOFT_UPGRADE.value();
        frame.payload = new byte[6 + dataLength];
        System.arraycopy(ByteUtils.int2byte(crc, true), 0, frame.payload, 0, 4);
        System.arraycopy(ByteUtils.short2byte((short)dataLength, true), 0, frame.payload, 4, 2);
        if (data != null) {
            System.arraycopy(data, 0, frame.payload, 6, dataLength);
        }
        
        return frame;
    }
    
    public static Frame buildRebootReader() {
        Frame frame = Frame.create();
        frame.flags = 1;
        frame.code = Cmd.MID_REBOOT_READER.value();
        return frame;
    }
    
    public static Frame buildQueryWorkFreq() {
        Frame frame = Frame.create();
        frame.flags = 2;
        frame.code = Cmd.MID_QUERY_READER_WORK_FREQ.value();
        return frame;
    }
    
    public static Frame buildGetSupportFrequencyBand() {
        Frame frame = Frame.create();
        // Flags 5 set both bits that hasTypeBit5 tests, and parseFrequencyBands requires one of
        // them in the reply.
        frame.flags = 5;
        frame.code = Cmd.MID_GET_SUPPORT_FREQUENCY_BAND.value();
        return frame;
    }
    
    public static Frame buildStop() {
        Frame frame = Frame.create();
        frame.flags = 2;
        frame.code = Cmd.MID_STOP.value();
        return frame;
    }
    
    public static boolean hasExtendedFlag(Frame frame) {
        return (frame.flags & 16) != 0;
    }
    
    public static boolean hasTypeBit2(Frame frame) {
        return (frame.flags & 2) != 0;
    }
    
    public static ParsedFrame parseFrame(byte[] data, int offset, int leng, ParsedFrame parsedFrame, byte[] payload) {
        // Rejects a null buffer, an offset outside it, fewer than seven bytes (the smallest frame)
        // or a first byte other than 0xA5 (165 once masked).
        if (data == null || offset < 0 || offset >= data.length || leng < 7 || 165 != (data[offset] & 0xFF)) {
            return null;
        }
        // A length running past the buffer is cut to what is actually there, so the completeness
        // check below decides.
        if (offset + leng > data.length) {
            leng = data.length - offset;
        }
        int payloadLength = ByteUtils.bytes2Short(data, offset + 1, true);
        // The frame needs its stored length plus five bytes. If fewer are present, the result is
        // null rather than a partial frame.
        if (payloadLength + 5 > leng) {
            return null;
        }
        // This is the index of the first checksum byte: head, two length bytes, then the
        // stored-length bytes. For example, offset 0 and stored length 4 give 7.
        int crcEndOffset = payloadLength + offset + 3;
        // A caller-supplied ParsedFrame is reused, but it always receives a new Frame.
        if (parsedFrame == null) {
            parsedFrame = new ParsedFrame();
        }
        // Total bytes the frame occupies, so the caller can step past it in the buffer.
        parsedFrame.length = payloadLength + 5;
        parsedFrame.frame = Frame.create();
        parsedFrame.frame.flags = data[offset + 3];
        int index = offset + 4;
        parsedFrame.frame.code = data[index++];
        // When flag bit 0x40 is set, eight extra bytes sit between the code and the payload.
        if (parsedFrame.frame.hasHeader()) {
            System.arraycopy(data, index, parsedFrame.frame.extraBytes, 0, 8);
            index += parsedFrame.frame.extraBytes.length;
        }
        // Whatever remains before the checksum is payload. With stored length 4 and no extra
        // bytes, that is 7 - 5 = 2 bytes. The checksum bytes are not read here; findFrame is where
        // they are compared.
        payloadLength = crcEndOffset - index;
        // A caller buffer is reused when it is large enough. Because it may be longer than needed,
        // payloadLength, not payload.length, records how many bytes are valid.
        if (payload == null || payload.length < payloadLength) {
            parsedFrame.frame.payload = new byte[payloadLength];
        }
        else {
            parsedFrame.frame.payload = payload;
        }
        parsedFrame.frame.payloadLength = payloadLength;
        System.arraycopy(data, index, parsedFrame.frame.payload, 0, payloadLength);
        return parsedFrame;
    }
    
    public static ParsedFrame parseResponse(byte[] data) {
        // Treats the whole array as one frame starting at index 0, with fresh result objects.
        return parseFrame(data, 0, data.length, null, null);
    }
    
    private static String formatVersion(byte[] versionBytes) {
        // Inputs shorter than four bytes give null; bytes after the fourth are ignored.
        if (4 <= versionBytes.length) {
            StringBuilder sb = new StringBuilder();
            sb.append("V");
            for (int i = 0; i < 4; ++i) {
                // Zero bytes are skipped only while nothing but "V" has been written. Zeros after
                // the first non-zero byte are kept, so {0, 1, 0, 3} gives "V1.0.3". Bytes print
                // signed.
                if (versionBytes[i] != 0 || 1 != sb.length()) {
                    if (sb.length() > 1) {
                        sb.append(".");
                    }
                    
                    sb.append(versionBytes[i]);
                }
            }
            
            // Four zero bytes would leave just "V", so "V0" is returned instead.
            if (1 == sb.length()) {
                sb.append("0");
            }
            
            return sb.toString();
        }
        
        return null;
    }
    
    private static int readDefaultLength(byte[] payload, int offset) {
        // Passing -1 selects the length-prefixed form of readLength.
        return readLength(payload, offset, -1);
    }
    
    /**
     * For a field laid out as id byte, two-byte length, data, this returns the data length, or -1
     * when the header or the data runs past the buffer. For example, offset 10 and length 8 need
     * 21 bytes, so a 20-byte buffer gives -1.
     */
    private static int readLengthField(byte[] payload, int offset) {
        if (offset + 3 > payload.length) {
            return -1;
        }
        int length = ByteUtils.bytes2Short(payload, offset + 1, true);
        if (offset + 3 + length > payload.length) {
            return -1;
        }
        
        return length;
    }
    
    private static boolean isLengthValid(byte[] payload, int offset, int length) {
        // For a fixed-size field (id byte plus length bytes), the result is true only if the whole
        // field fits in the buffer.
        return readLength(payload, offset, length) >= 0;
    }
    
    private static int readLength(byte[] payload, int offset, int expectedLength) {
        // A negative expected length means the field carries its own length; otherwise the given
        // size is only checked against the buffer.
        return (expectedLength < 0) ? readLengthField(payload, offset) : validateLength(payload, offset, expectedLength);
    }
    
    private static int validateLength(byte[] payload, int offset, int length) {
        // The id byte plus the data must end within the buffer, or the result is -1.
        if (offset + 1 + length > payload.length) {
            return -1;
        }
        
        return length;
    }
    
    public static TagData parseTagData(Frame frame, int memBank, TagReadOption tagReadOption) {
        // Entry point that always builds a new TagData; the reuse path receives null here.
        return parseTagDataInto(frame, memBank, tagReadOption, null);
    }
    
    private static TagData parseTagDataInto(Frame frame, int memBank, TagReadOption tagReadOption, TagData reusableTag) {
        // Layout: two-byte EPC length, the EPC, a two-byte PC word, an antenna byte, then optional
        // id-tagged fields up to payloadLength. Even an empty EPC needs these five bytes.
        if (frame.payload == null || frame.payloadLength < 5) {
            return null;
        }
        int tempLength = ByteUtils.bytes2Short(frame.payload, 0, true);
        // The fixed part takes EPC length + 5 bytes, so a 12-byte EPC needs at least 17.
        if (frame.payloadLength < tempLength + 5) {
            return null;
        }
        TagData tag = reusableTag;
        if (tag == null) {
            tag = new TagData();
        }
        else {
            tag.reset();
        }
        tag.epc = new byte[tempLength];
        System.arraycopy(frame.payload, 2, tag.epc, 0, tempLength);
        tag.pc = ByteUtils.bytes2Short(frame.payload, tempLength + 2, true);
        int index = tempLength + 5;
        tag.antId = frame.payload[tempLength + 4];
        // The read count defaults to 1 and is replaced only by field 16.
        tag.count = 1;
        // Each field id decides its size. Variable fields (3, 4, 5, 12, 14) are id, two-byte
        // length, data; all others have a fixed size. An unknown id or a truncated field drops the
        // whole tag with null.
        while (index < frame.payloadLength) {
            final byte b = frame.payload[index];
            switch (b) {
                case 1: {
                    if (!isLengthValid(frame.payload, index, 2)) {
                        return null;
                    }
                    // A signed two-byte value in hundredths, so -6500 becomes -65.0.
                    tag.rssi = ByteUtils.bytes2Short(frame.payload, index + 1, true) / 100.0f;
                    index += 3;
                    break;
                }
                case 2: {
                    if (!isLengthValid(frame.payload, index, 1)) {
                        return null;
                    }
                    tag.errorCode = frame.payload[index + 1];
                    index += 2;
                    break;
                }
                case 3: {
                    tempLength = readDefaultLength(frame.payload, index);
                    if (tempLength < 0) {
                        return null;
                    }
                    tag.tidData = new byte[tempLength];
                    System.arraycopy(frame.payload, index + 3, tag.tidData, 0, tempLength);
                    // A variable field advances by its data length plus the three header bytes.
                    index += tempLength + 3;
                    break;
                }
                case 4: {
                    tempLength = readDefaultLength(frame.payload, index);
                    if (tempLength < 0) {
                        return null;
                    }
                    tag.user = new byte[tempLength];
                    System.arraycopy(frame.payload, index + 3, tag.user, 0, tempLength);
                    index += tempLength + 3;
                    break;
                }
                case 5: {
                    tempLength = readDefaultLength(frame.payload, index);
                    if (tempLength < 0) {
                        return null;
                    }
                    tag.reserved = new byte[tempLength];
                    System.arraycopy(frame.payload, index + 3, tag.reserved, 0, tempLength);
                    index += tempLength + 3;
                    break;
                }
                case 6: {
                    if (!isLengthValid(frame.payload, index, 1)) {
                        return null;
                    }
                    tag.subAntId = frame.payload[index + 1];
                    index += 2;
                    break;
                }
                case 16: {
                    if (!isLengthValid(frame.payload, index, 4)) {
                        return null;
                    }
                    // Overrides the default count of 1 with a four-byte value.
                    tag.count = ByteUtils.byte2int(frame.payload, index + 1, true);
                    index += 5;
                    break;
                }
                case 7: {
                    if (!isLengthValid(frame.payload, index, 8)) {
                        return null;
                    }
                    final long time = ByteUtils.byte2long(frame.payload, index + 1, true);
                    // low 32 bits are seconds, high 32 bits are microseconds
                    tag.time = (time >>> 32) / 1000L + (0xFFFFFFFFL & time) * 1000L;
                    index += 9;
                    break;
                }
                case 8: {
                    if (!isLengthValid(frame.payload, index, 4)) {
                        return null;
                    }
                    // Widened as unsigned, so an int of -1 becomes 4294967295.
                    tag.index = 0xFFFFFFFFL & ByteUtils.byte2int(frame.payload, index + 1, true);
                    index += 5;
                    break;
                }
                case 9: {
                    if (!isLengthValid(frame.payload, index, 4)) {
                        return null;
                    }
                    tag.frequency = ByteUtils.byte2int(frame.payload, index + 1, true);
                    index += 5;
                    break;
                }
                case 11: {
                    if (!isLengthValid(frame.payload, index, 8)) {
                        return null;
                    }
                    tag.EMSensorData = new byte[8];
                    System.arraycopy(frame.payload, index + 1, tag.EMSensorData, 0, 8);
                    index += 9;
                    break;
                }
                case 12: {
                    tempLength = readDefaultLength(frame.payload, index);
                    if (tempLength < 0) {
                        return null;
                    }
                    tag.epcData = new byte[tempLength];
                    System.arraycopy(frame.payload, index + 3, tag.epcData, 0, tempLength);
                    index += tempLength + 3;
                    break;
                }
                case 13: {
                    if (!isLengthValid(frame.payload, index, 10)) {
                        return null;
                    }
                    tag.G2V2AuthChallenge = new byte[10];
                    System.arraycopy(frame.payload, index + 1, tag.G2V2AuthChallenge, 0, 10);
                    index += 11;
                    break;
                }
                case 14: {
                    tempLength = readDefaultLength(frame.payload, index);
                    if (tempLength < 0) {
                        return null;
                    }
                    tag.G2V2AuthData = new byte[tempLength];
                    System.arraycopy(frame.payload, index + 3, tag.G2V2AuthData, 0, tempLength);
                    index += tempLength + 3;
                    break;
                }
                case 10: {
                    if (!isLengthValid(frame.payload, index, 1)) {
                        return null;
                    }
                    // The signed byte is a fraction of a full turn in 128ths, converted to
                    // radians. For example, 64 gives π and -64 gives -π, so the range runs from -π
                    // up to just below π.
                    tag.phase = frame.payload[index + 1] / 128.0 * 2.0 * 3.141592653589793;
                    index += 2;
                    break;
                }
                case 15: {
                    if (!isLengthValid(frame.payload, index, 2)) {
                        return null;
                    }
                    tag.CABSensorData = new byte[2];
                    System.arraycopy(frame.payload, index + 1, tag.CABSensorData, 0, 2);
                    index += 3;
                    break;
                }
                default:
                    return null;
            }
        }
        // A tag with a non-zero error code is returned before additionData is chosen.
        if (tag.errorCode != 0) {
            return tag;
        }
        // Bank 1 prefers the EPC bank data from field 12 and falls back to the EPC itself. Bank 0
        // maps to reserved, 3 to user, and every other bank number, 2 included, to the TID data.
        switch (memBank) {
            case 1: {
                tag.additionData = ((tag.epcData == null) ? tag.epc : tag.epcData);
                break;
            }
            case 0: {
                tag.additionData = tag.reserved;
                break;
            }
            case 3: {
                tag.additionData = tag.user;
                break;
            }
            default: {
                tag.additionData = tag.tidData;
                break;
            }
        }
        return tag;
    }
    
    public static boolean isResponseMatch(byte[] cmdBuf, byte[] resBuf) {
        // The response must be at least nine bytes, with its flag byte (index 3) exactly 16, and
        // its byte 8 equal to the command's code byte (index 4 of an encoded frame). With flags 16
        // there are no extra bytes, so byte 8 is the fourth payload byte.
        return resBuf.length >= 9 && 16 == resBuf[3] && resBuf[8] == cmdBuf[4];
    }
   
    
    /**
     * Pairs a decoded frame with its total size on the wire, so a scanner can advance past it.
     */
    static class ParsedFrame
    {
        Frame frame;
        int length;
    }
    
    /**
     * One command or reply. The fixed payload comes first, then each Parameter in the order it was
     * added; encode computes the length and the checksum.
     */
    static class Frame
    {
        public byte flags;
        public byte code;
        /**
         * Always eight bytes long. They are written and read only when flag bit 0x40 is set.
         */
        public byte[] extraBytes;
        public byte[] payload;
        /**
         * Set by parseFrame to the valid byte count. encode ignores it and uses payload.length.
         */
        public int payloadLength;
        public List<Parameter> params;
        
        public Frame() {
            extraBytes = new byte[8];
            payload = null;
            payloadLength = 0;
            params = new ArrayList<Parameter>();
        }
        
        public static Frame create() {
            return new Frame();
        }
        
        private boolean hasHeader() {
            return (flags & 0x40) != 0x0;
        }
        
        public void addParam(Parameter parameter) {
            params.add(parameter);
        }
        
        /**
         * Output: 0xA5 head, two length bytes, flags, code, the optional eight extra bytes,
         * payload, parameters, then a two-byte checksum.
         */
        public byte[] encode() {
            int parLeng = 0;
            for (Parameter parameter : params) {
                // A parameter without a prefix costs its id plus its value. One with a prefix adds
                // two length bytes.
                parLeng += (parameter.noLengthPrefix ? (parameter.value.length + 1) : (parameter.value.length + 3));
            }
            int length = (payload != null) ? payload.length : 0;
            // The + 2 counts the flags and code bytes. For example, no payload and one 1-byte
            // unprefixed parameter give 0 + 2 + 2 = 4, and a 9-byte frame.
            int pldLength = length + 2 + parLeng;
            if (hasHeader()) {
                pldLength += 8;
            }
            // The array adds the head, the two length bytes and the two checksum bytes to the
            // body.
            byte[] bytes = new byte[5 + pldLength];
            int offset = 0;
            bytes[offset++] = -91;
            final byte[] short1byte = ByteUtils.short2byte((short)(pldLength & 0xFFFF), true);
            System.arraycopy(short1byte, 0, bytes, offset, 2);
            offset += 2;
            bytes[offset++] = flags;
            bytes[offset++] = code;
            if (hasHeader()) {
                System.arraycopy(extraBytes, 0, bytes, offset, extraBytes.length);
                offset += extraBytes.length;
            }
            if (length > 0) {
                System.arraycopy(payload, 0, bytes, offset, length);
                offset += length;
            }
            for (Parameter parameter2 : params) {
                bytes[offset++] = parameter2.id;
                if (!parameter2.noLengthPrefix) {
                    // A parameter's length is written high byte first.
                    bytes[offset++] = (byte)(parameter2.value.length >>> 8 & 0xFF);
                    bytes[offset++] = (byte)(parameter2.value.length & 0xFF);
                }
                System.arraycopy(parameter2.value, 0, bytes, offset, parameter2.value.length);
                offset += parameter2.value.length;
            }
            // checksum covers everything after the frame head
            byte[] crcData = new byte[2 + pldLength];
            System.arraycopy(bytes, 1, crcData, 0, crcData.length);
            final int crc = Checksum.compute(crcData);
            // The checksum is stored high byte first, the order findFrame rebuilds before
            // comparing.
            bytes[offset++] = (byte)(crc >>> 8 & 0xFF);
            bytes[offset++] = (byte)(crc & 0xFF);
            return bytes;
        }
    }
    
    /**
     * A field inside a frame body. By default it goes out as its id followed by the raw value;
     * builders that need a length clear noLengthPrefix so two length bytes follow the id.
     */
    static class Parameter
    {
        public byte id;
        public byte[] value;
        public boolean noLengthPrefix = true;
    }
    
    /**
     * Up to three filters. The slot a filter lands in becomes its parameter id in buildSetFilter.
     */
    static class Filters
    {
        ParamHolder<Filter> filter1;
        ParamHolder<Filter> filter2;
        ParamHolder<Filter> filter3;
        
        public Filters() {
            filter1 = new ParamHolder<Filter>();
            filter2 = new ParamHolder<Filter>();
            filter3 = new ParamHolder<Filter>();
        }
        
        /**
         * Fills the first empty slot, in the order 1, 2, 3. Once all three are taken it returns
         * false and the filter is dropped.
         */
        public boolean addFilter(Filter filter) {
            if (!filter1.isPresent()) {
                filter1.setValue(filter);
                return true;
            }
            if (!filter2.isPresent()) {
                filter2.setValue(filter);
                return true;
            }
            if (!filter3.isPresent()) {
                filter3.setValue(filter);
                return true;
            }
            
            return false;
        }
        
        /**
         * data is a string of hex digits, at most 62 of them. bitPointer is shifted before it is
         * sent (see buildFilterParam).
         */
        static class Filter
        {
            String data;
            int bank;
            short bitPointer;
        }
    }
    
    static class InventoryParams
    {
        private final List<ParamHolder<?>> items;
        
        public InventoryParams() {
            items = new ArrayList<ParamHolder<?>>();
        }
        
        public void add(ParamHolder<?> paramHolder) {
            items.add(paramHolder);
        }
        
        /**
         * Returns the first item whose value is an instance of the class, even if its holder is
         * marked absent. If none matches it throws rather than returning null.
         */
        public <T> T get(Class<T> claz) throws ReaderException {
            for (ParamHolder<?> holder : items) {
                if (claz.isInstance(holder.getValue())) {
                    return claz.cast(holder.getValue());
                }
            }
            throw new ReaderException("No " + claz.getName());
        }
        
        static class TripleParam
        {
            int first;
            int second;
            int third;
            
            public TripleParam setFirst(int first) {
                this.first = first;
                return this;
            }
            
            public TripleParam setSecond(int second) {
                this.second = second;
                return this;
            }
            
            public TripleParam setThird(int third) {
                this.third = third;
                return this;
            }
        }
        
        static class TargetParam
        {
            int target;
            
            TargetParam setTarget(int target) {
                // -1 is stored as 4; buildInventoryParam then sends 4.
                if (-1 == target) {
                    this.target = 4;
                    return this;
                }
                this.target = target;
                return this;
            }
        }
        
        enum Session
        {
            SESSION_0(0), 
            SESSION_1(1), 
            SESSION_2(2), 
            SESSION_3(3);
            
            byte session;
            
            private Session(int session) {
                this.session = (byte)(session & 0xFF);
            }
            
            /**
             * Accepts 0 through 3; anything else throws, which parseInventoryParam turns into a
             * null result.
             */
            static Session fromInt(int session) throws ReaderException {
                switch (session) {
                    case 0: {
                        return Session.SESSION_0;
                    }
                    case 1: {
                        return Session.SESSION_1;
                    }
                    case 2: {
                        return Session.SESSION_2;
                    }
                    case 3: {
                        return Session.SESSION_3;
                    }
                    default: {
                        throw new ReaderException("Cannot transfer int(" + session + ") to Session");
                    }
                }
            }
            
            byte getSession() {
                return session;
            }
            
            /**
             * Maps each session number to the Gen2 session with the same number.
             */
            Gen2.Session toGen2Session() throws ReaderException {
                switch (session) {
                    case 0: {
                        return Gen2.Session.Session0;
                    }
                    case 1: {
                        return Gen2.Session.Session1;
                    }
                    case 2: {
                        return Gen2.Session.Session2;
                    }
                    case 3: {
                        return Gen2.Session.Session3;
                    }
                    default: {
                        throw new ReaderException("Failed to transfer Session(" + session + ") to Gen2.Session");
                    }
                }
            }
        }
        
        enum InventoryFlag
        {
            FLAG_A(0), 
            FLAG_B(1), 
            FLAG_AB(2);
            
            final byte flag;
            
            private InventoryFlag(int flag) {
                this.flag = (byte)(flag & 0xFF);
            }
            
            /**
             * Accepts 0 through 2 only; other values throw.
             */
            static InventoryFlag fromInt(int flag) throws ReaderException {
                switch (flag) {
                    case 0: {
                        return InventoryFlag.FLAG_A;
                    }
                    case 1: {
                        return InventoryFlag.FLAG_B;
                    }
                    case 2: {
                        return InventoryFlag.FLAG_AB;
                    }
                    default: {
                        throw new ReaderException("Cannot transfer int(" + flag + ") to InventoryFlag");
                    }
                }
            }
            
            byte getFlag() {
                return flag;
            }
        }
        
        /**
         * Each constant carries a 1-based index, a speed byte and a value byte. Both index - 1 and
         * value equal the constant's ordinal.
         */
        enum EpcBaseBandSpeed
        {
            SPEED_550K(1, 1, 0), 
            SPEED_250K(2, 3, 1), 
            SPEED_200K(3, 5, 2), 
            SPEED_150K(4, 7, 3), 
            SPEED_700K(5, 11, 4), 
            SPEED_300K(6, 12, 5), 
            SPEED_50K(7, 13, 6), 
            SPEED_400K(8, 15, 7);
            
            int index;
            byte speed;
            byte value;
            
            private EpcBaseBandSpeed(int index, int speed, int value) {
                this.index = index;
                this.speed = (byte)(speed & 0xFF);
                this.value = (byte)(value & 0xFF);
            }
            
            int getIndex() {
                return index;
            }
            
            byte getValue() {
                return value;
            }
            
            /**
             * Expects the 1-based position: 1 gives SPEED_550K, and 0 or anything above 8 throws.
             */
            static EpcBaseBandSpeed fromIndex(int index) throws ReaderException {
                if (index <= 0 || index > values().length) {
                    throw new ReaderException("Failed to get EPCBaseBandSpeed from index(" + index + ")");
                }
                return values()[index - 1];
            }
            
            /**
             * Expects the 0-based position: 0 gives SPEED_550K. parseInventoryParam uses this
             * form.
             */
            static EpcBaseBandSpeed fromOrdinal(int ordinal) throws ReaderException {
                if (ordinal < 0 || ordinal >= values().length) {
                    throw new ReaderException("Failed to transfer int(" + ordinal + ") to EPCBaseBandSpeed");
                }
                return values()[ordinal];
            }
        }
    }
    
    /**
     * The mode goes into the payload byte and the channels into a parameter, both in
     * buildSetFrequencyConfig.
     */
    static class FrequencyConfig
    {
        FrequencyMode mode;
        private final List<Integer> channels;
        
        public FrequencyConfig() {
            channels = new ArrayList<Integer>();
        }
        
        /**
         * Appends in array order and keeps duplicates; each entry becomes one byte in the frame.
         */
        public void addChannels(Integer[] array) {
            channels.addAll(Arrays.<Integer>asList(array));
        }
    }
    
    /**
     * Inputs for buildWriteTag. data is written as raw bytes, and items may hold a WritePassword,
     * a WriteMode or a Filters.
     */
    static class WriteParams
    {
        public int bank;
        public int offset;
        public byte[] data;
        public List<Integer> antennaIds;
        public List<ParamHolder<?>> items;
        
        public WriteParams() {
            antennaIds = new ArrayList<Integer>();
            items = new ArrayList<ParamHolder<?>>();
        }
        
        static class WritePassword
        {
            byte[] password;
        }
        
        static class WriteMode
        {
            int mode;
        }
    }
    
    /**
     * Inputs for buildReadTag. An empty antennaIds list makes that build return null.
     */
    static class ReadParams
    {
        public int memBank;
        public List<Integer> antennaIds;
        private final List<ParamHolder<?>> items;
        
        public ReadParams() {
            antennaIds = new ArrayList<Integer>();
            items = new ArrayList<ParamHolder<?>>();
        }
        
        public List<ParamHolder<?>> getItems() {
            return items;
        }
        
        /**
         * Returns the first present AntennaParam's id, or -1 when there is none, a value
         * isValidAntennaId also accepts.
         */
        public int getAntennaId() {
            for (ParamHolder<?> holder : items) {
                if (holder.isPresent() && holder.getValue() instanceof AntennaParam) {
                    return ((AntennaParam)holder.getValue()).antennaId;
                }
            }
            return -1;
        }
        
        /**
         * Refuses a holder when any existing item's value is an instance of the new value's class,
         * present or not. For example, a second PasswordParam returns false and is not added.
         */
        public boolean addUniqueItem(ParamHolder<?> holder) {
            Class<?> claz = holder.getValue().getClass();
            for (ParamHolder<?> param : items) {
                if (claz.isInstance(param.getValue())) {
                    return false;
                }
            }
            items.add(holder);
            return true;
        }
        
        static class PasswordParam
        {
            byte[] password;
        }
        
        static class ToggleOptionSix
        {
            boolean enabled;
        }
        
        static class ToggleOptionSeven
        {
            boolean enabled;
        }
        
        static class ToggleOptionEight
        {
            boolean enabled;
        }
        
        static class ToggleOptionEleven
        {
            boolean enabled;
        }
        
        static class SevenByteParam
        {
            byte byte0;
            byte byte1;
            byte byte2;
            byte byte3;
            byte byte4;
            byte byte5;
            byte byte6;
        }
        
        static class TagSelectParam
        {
            int offset;
            int length;
            int flags;
        }
        
        static class IntParam
        {
            int value;
        }
        
        static class AntennaParam
        {
            int antennaId;
        }
        
        static class ThresholdParam
        {
            int threshold;
            int level;
        }
        
        static class WindowParam
        {
            int offset;
            int length;
        }
        
        static class SpanParam
        {
            int start;
            int end;
        }
    }
    
    static class LockParams
    {
        int mask;
        int action;
        public List<Integer> antennaIds;
        public List<ParamHolder<?>> items;
        
        public LockParams() {
            antennaIds = new ArrayList<Integer>();
            items = new ArrayList<ParamHolder<?>>();
        }
        
        public static int lockBankIndex(Gen2.LockBank lockBank) throws ReaderException {
            // Maps KILL_PASSWORD, ACCESS_PASSWORD, EPC, TID and USER to 0 through 4 in that order;
            // any other bank throws.
            switch (lockBank) {
                case KILL_PASSWORD: {
                    return 0;
                }
                case ACCESS_PASSWORD: {
                    return 1;
                }
                case EPC: {
                    return 2;
                }
                case TID: {
                    return 3;
                }
                case USER: {
                    return 4;
                }
                default: {
                    throw new ReaderException("Failed to transfer Gen2.LockBank(" + lockBank.ordinal() + ") to int");
                }
            }
        }
        
        static class LockPassword
        {
            byte[] password;
        }
        
        public static int lockTypeIndex(Gen2.LockType lockType) throws ReaderException {
            // UNLOCK maps to 0, TEMPORARY_LOCK to 1 and PERMANENT_LOCK to 3; no lock type here
            // yields 2.
            switch (lockType) {
                case UNLOCK: {
                    return 0;
                }
                case TEMPORARY_LOCK: {
                    return 1;
                }
                case PERMANENT_LOCK: {
                    return 3;
                }
                default: {
                    throw new ReaderException("Failed to transfer Gen2.LockType(" + lockType.ordinal() + ") to int");
                }
            }
        }
    }
    
    /**
     * Inputs for buildKillTag. password must be exactly four bytes, and items may hold a Filters
     * whose first slot is sent.
     */
    static class KillParams
    {
        byte[] password;
        public List<Integer> antennaIds;
        public List<ParamHolder<?>> items;
        
        public KillParams() {
            antennaIds = new ArrayList<Integer>();
            items = new ArrayList<ParamHolder<?>>();
        }
        
        public void addItem(ParamHolder<?> paramHolder) {
            items.add(paramHolder);
        }
    }
    
    /**
     * Wraps an option with a present flag. The builders emit a parameter only for present holders,
     * with one exception: buildWriteTag and buildKillTag encode a Filters item without checking
     * the flag.
     */
    static class ParamHolder<T>
    {
        private T value;
        private boolean present;
        
        ParamHolder() {
            present = false;
            value = null;
        }
        
        /**
         * Starts absent, but setValue marks it present, so every holder made this way is present
         * even when given null.
         */
        ParamHolder(T value) {
            present = false;
            setValue(value);
        }
        
        /**
         * Marks the holder present even for a null value. Builders still skip such a holder,
         * because instanceof is false for null.
         */
        ParamHolder<T> setValue(T value) {
            this.value = value;
            present = true;
            return this;
        }
        
        boolean isPresent() {
            return present;
        }
        
        T getValue() {
            return value;
        }
    }
    
    /**
     * Sent as the single payload byte of the work-frequency command.
     */
    enum FrequencyMode
    {
        NOT_AUTO(0), 
        AUTO(1);
        
        final byte freq;
        
        private FrequencyMode(int freq) {
            this.freq = (byte)(freq & 0xFF);
        }
        
        byte getFreq() {
            return freq;
        }
    }
}
