/*
 * Drives an RFID reader module over a Connection by building binary command frames, sending them
 * and checking the replies, and holds the small classes that encode request payloads and decode
 * reply payloads. Every frame built here is the 0xAA header, a data-length byte, a command code,
 * the data and a two-byte CRC from commandCrc. sendCommand and sendCommandWithData assemble the
 * frame and sendFrame writes it. receiveFrame then reads the reply by its length byte, checks its
 * CRC with responseCrc and turns a nonzero status byte into an exception through checkResponse.
 * The connection is assigned only in open, so open and then connect must precede any command.
 * InventoryResponse, Response and TagEntry share ProtocolControl to learn which metadata fields a
 * reply carries and how many bytes they take.
 */
package pelbero.reader2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;
import rfid.serial.SerialConnection;
import rfid.comm.Connection;
import rfid.comm.ParamStoreException;

public class Reader {

        /**
         * Set only by open and used by every read, write, timeout and close call in this class, so
         * those methods need open to have run first.
         */
        private Connection connection;
        /**
         * True only when open built its own SerialConnection; when the caller's connection object
         * is adopted as is, it stays false. isOpened reports it, and nothing here resets it on
         * disconnect.
         */
        boolean opened=false;
        /**
         * First byte of every outgoing frame; as a Java byte it holds -86, which is the same bit
         * pattern 0xAA on the wire.
         */
        private final byte frameHeader=(byte) 0xAA;
        /**
         * Shared receive area: receiveFrame overwrites it on every reply and hands callers a copy,
         * so a returned array stays valid after later commands. The largest reply a length byte
         * can announce is 255 + 6 = 261 bytes, well within 1000.
         */
        byte[] buffer = new byte[1000];
        /**
         * Value reported by getTimeout and saved by the reset probe in sendCommand and
         * sendCommandWithData; setTimeout writes only to the connection and leaves this field as
         * it is.
         */
        int timeoutMs = 4000;
        int port=8080;

        /**
         * Chosen by whichever TagOperation constructor was called, and switched on in
         * TagOperation.toBytes to pick the byte layout of the operation.
         */
        public enum OperationType
        {
            WriteEPC,
            WrtieBank,//数据块写入
            ReadBank,//数据块读取
            LockBank,//RESERVED,USER,EPC区域Lock
            KillTag;
        };
        /**
         * Its value is OR-ed into a write operation's filter byte: BlockWrite raises bit 0x80,
         * WordWrite leaves the byte unchanged.
         */
        public enum WriteMode
        {
            WordWrite(0),
            BlockWrite(0x80);
            int value;
            WriteMode(int v) {
                value=v;
            }
        };
        /**
         * Each value is the command code placed at byte 2 of a frame and echoed at byte 2 of the
         * reply, where checkResponse looks it up to pick the error table.
         */
        public enum Command
        {
            WriteFlash(0x01),
            ReadFlash(0x02),
            CheckFlash(0x03),
            ReadyWriteFlash(0x04),
            ClosePwdElarger(0x06),
            OpenPwdElarger(0x07),
            RFPwdSet(0x0F),
            FrequencySelect(0x10),
            CustomFrequencySelect(0x11),
            SetSession(0x13),
            SetAnt(0x14),
            GetAntSetVal(0x15),
            GetConnetedAnt(0x16),
            SingleTagInventry(0x21),
            MuliteTagInventry(0x22),
            WriteEPC(0x23),
            WriteTagMem(0x24),
            LockTag(0x25),
            KillTag(0x26),
            ReadTagMem(0x28),
            FetchTag(0x29),

            ModuleReset(0x0E),
            GetModulePwdElarger(0x40),
            GetRFPower(0x41),
            GetCurrentFrequency(0x42),
            GetCurrentSession(0x43),
            GetVersion(0x44),
            CarrytoProgram(0x45),
            SetIO(0x50),
            GetIOStatus(0x51);

            /**
             * Filled on the first fromCode call, when it is still empty; duplicate codes would
             * keep only the last constant, but every code listed here is distinct.
             */
            static Map<Integer, Command> codeMap=new HashMap<>();
            int value;
             Command(int v) {
                value=v;
            }
            private static void initCodeMap() {
                for (Command cc:
                        values()) {
                    codeMap.put(cc.value,cc);
                }
            }
            /**
             * Returns null for any code not listed, which checkResponse then treats as neither
             * ReadFlash nor WriteFlash.
             */
            public static Command fromCode(int v)
            {
                if(0==codeMap.size())
                    initCodeMap();
                return codeMap.get(v);
            }
        };
        //返回数据中的第四个字节为0表示成功
        public enum ResponseCode
        {
            /**
             * Values are compared with the status byte at index 3 of a reply. Because HIGH_RETURN
             * is 0xFF while the status is read as a signed byte, a lookup finds it only after
             * masking with 0xFF: the byte -1 masked gives 255 and maps to HIGH_RETURN, while
             * unmasked it gives null.
             */
            OK(0x00),
            NO_TAG_FOUND(0x01),//没有找到标签(寻标超时)
            OPTION_ERROR(0x02),//命令执行出错
            HIGH_RETURN(0xFF),
            TAG_UNSPPORTED_OR_POWER_LOW(0x20),
            OVER_MEMORY_OR_PC_ERROR(0x21),
            TAG_LOCKED(0x22),//标签已锁定，不能操作
            OPFAILED(0x30),
            ONLY_WRITED_PC(0x31),
            PASSWORD_ERROR_OR_TAG_NO_RESPONE(0x50);

            /**
             * Shared lookup table, filled lazily by fromCode the first time it is found empty.
             */
            static Map<Integer, ResponseCode> codeMap=new HashMap<>();

            int value;
            ResponseCode(int v)
            {
                value=v;
            }
            private static void initCodeMap()
            {
                for (ResponseCode c:values()
                     ) {
                    codeMap.put(c.value,c);
                }
            }
            /**
             * Returns null for codes not listed; CommandReply.getResultCode and checkResponse both
             * meet that null for unknown statuses.
             */
            public static ResponseCode fromCode(int v)
            {
                if(0==codeMap.size())
                    initCodeMap();
                return codeMap.get(v);
            }
        };
        //读Flash失败代码表
        public  enum ReadFlashError
        {
            /**
             * Consulted by checkResponse only for replies to ReadFlash; every code, listed or not,
             * ends as a PARAMS_EORROR exception there.
             */
            ADDRESS_ERROR(0x02),//地址错误
            READLENGTH_ERROR(0x03);

            static Map<Integer, ReadFlashError> codeMap=new HashMap<>();

            int value;
            ReadFlashError(int v)
            {
                value=v;
            }
            private static void initCodeMap()
            {
                for (ReadFlashError c:values()
                        ) {
                    codeMap.put(c.value,c);
                }
            }
            public static ReadFlashError fromCode(int v)
            {
                if(0==codeMap.size())
                    initCodeMap();
                return codeMap.get(v);
            }
        };

        /**
         * Consulted by checkResponse only for replies to WriteFlash: COMMAND_ERROR maps to a
         * communication error, ADDRESS_ERROR to a parameter error, WFLASH_ERROR to a
         * ConverterException and unknown codes to UNDEFINE_EORROR.
         */
        public enum WriteFlashError
        {
            COMMAND_ERROR(0x01),
            ADDRESS_ERROR(0x02),//地址错误
            WFLASH_ERROR(0x03);

            static Map<Integer, WriteFlashError> codeMap=new HashMap<>();

            int value;
            WriteFlashError(int v)
            {
                value=v;
            }
            private static void initCodeMap()
            {
                for (WriteFlashError c:values()
                        ) {
                    codeMap.put(c.value,c);
                }
            }
            public static WriteFlashError fromCode(int v)
            {
                if(0==codeMap.size())
                    initCodeMap();
                return codeMap.get(v);
            }
        };

        /**
         * Value is the one-byte region code that RegionSetting.toBytes sends and its byte
         * constructors read back; RegionSetting accepts only the four named regions from the
         * package-level region type and reports Custom as Unknown in getRegion.
         */
        public enum RegionCode
        {
            Custom(0),
            NA(1),
            Europe3(2),
            Korea(3),
            China(4);

            static Map<Integer, RegionCode> codeMap=new HashMap<>();

            int value;
            RegionCode(int v)
            {
                value=v;
            }
            private static void initCodeMap()
            {
                for (RegionCode c:values()
                        ) {
                    codeMap.put(c.value,c);
                }
            }
            public static RegionCode fromCode(int v)
            {
                if(0==codeMap.size())
                    initCodeMap();
                return codeMap.get(v);
            }
        };

        /**
         * Value is the filter byte written by SelectCommand and TagOperation; NoFilterBank, 0,
         * pairs with BankFilter.toBytes returning no bytes, so no filter section follows it.
         */
        public enum FilterBank
        {
            NoFilterBank(0),
            TagIDFilterBank(1),
            TIDFilterBank(2),
            USERFilterBank(3),
            EPCFilterBank(4);

            int value;
            FilterBank(int v)
            {
                value=v;
            }

        };
        /**
         * The values match the bits ProtocolControl.parseFlags tests: 0x08 frequency, 0x04
         * antenna, 0x02 RSSI and 0x01 read count.
         */
        public enum  MetadataFlag
        {
            MetadataFlag_TagReadCount(0x01),
            MetadataFlag_RSSI(0x02),
            MetadataFlag_AntenaID(0x04),
            MetadataFlag_Frequency(0x08);
            int value;
            MetadataFlag(int v) {
                value=v;
            }
        };
        
        
        //One CRC-16 (polynomial 0x1021) step over the 8 bits of value, most significant bit first
        private short crc16Step(short data, byte value)
        {
            // Only bits[0] is read after the reordering below, so vals[1] and bits[8..15] have no
            // effect on the result.
            byte[] vals= new byte[16];
            boolean[] bits=new boolean[16];
            // The mask walks 0x80, 0x40 down to 0x01 across the eight rounds, so the bits of value
            // enter the register most significant first.
            byte tmpValue=(byte)0x80;
            for(int i=0;i<8;i++)
            {
                vals[0]=(byte)((data&0xFF00)>>8);
                vals[1]=(byte)(data&0xFF);

                for (int j=0;j<8;j++)
                {
                    if(((vals[0]>>j)&0x01)==1)
                        bits[j]=true;
                    else
                        bits[j]=false;
                }
                for (int j=8;j<16;j++)
                {
                    if(((vals[1]>>(j-8))&0x01)==1)
                        bits[j]=true;
                    else
                        bits[j]=false;
                }
                // Reverses bits[0..7]; bits[0] then holds bit 7 of the high byte, which is bit 15
                // of data, the bit the left shift below is about to push out.
                for (int j=0;j<4;j++)
                {
                    boolean buffer;
                    buffer=bits[j];
                    bits[j]=bits[7-j];
                    bits[7-j]=buffer;
                }
                for (int j=8;j<12;j++)
                {
                    boolean buffer;
                    buffer=bits[j];
                    bits[j]=bits[23-j];
                    bits[23-j]=buffer;
                }
                // tmp2 keeps the outgoing bit 15 so the polynomial can still be applied after the
                // shift has discarded it.
                byte tmp2=(byte)(bits[0]?1:0);
                data=(short)(data<<1);
                byte tmp=(byte)(value & tmpValue);
                if(tmp!=(byte)0)
                {
                    // The shift cleared bit 0, so adding 1 places the current bit of value there
                    // without any carry.
                    data+=1;
                }
                if(tmp2!=(byte)0)
                {
                    // Feedback is applied only when the bit shifted out was 1.
                    data ^= 0x1021;
                }

                // A byte right shift sign-extends, so the 0x7F mask is needed: 0x80 held as -128
                // shifts to -64, whose low bits 0xC0 become 0x40 after the mask.
                tmpValue=(byte)((tmpValue>>1)&0x7F);
            }
            return data;
        }

        private byte[] commandCrc(byte[] frame)
        {

            // The register starts at 0xFFFF and takes the length byte and the command byte before
            // any data; the header byte at index 0 is not covered.
            short data=(short)0xFFFF;
            data = crc16Step(data,frame[1]);
            data = crc16Step(data,frame[2]);
            if(frame[1]!=0) {
                // frame.length - 5 is the data length, since a frame is header, length, command,
                // data and two CRC bytes; for the 25-byte network frame this covers indices 3 to
                // 22. With a length byte of 0 the loop is skipped, and a 5-byte frame has no data
                // anyway.
                for (int i = 0; i < frame.length - 5; i++) {
                    data = crc16Step(data, frame[i + 3]);
                }
            }
            byte[] data2 = new byte[2];
            // High byte first, matching positions length-2 and length-1 where callers place the
            // two bytes.
            data2[0] = (byte)((data & 0xFF00) >> 8);
            data2[1] = (byte) (data & 0xFF);
            return data2;
        }

        /**
         * Unboxes in list order; a null element raises NullPointerException on unboxing.
         */
        public static byte[] ByteToByteArray(List<Byte> ByteList)
        {
            byte[] bs=new byte[ByteList.size()];
            int count=0;
            for (byte item:ByteList
                 ) {
                bs[count]=item;
                count++;
            }
            return bs;
        }

        /**
         * Boxes each byte so arrays can be appended to the Byte lists that SelectCommand,
         * TagOperation and ProtocolHeader build.
         */
        private Byte[] ByteToByteObjectArray(byte[] b)
        {
            Byte[] result = new Byte[b.length];
            for(int i = 0 ; i < b.length; i++)
            {
                result[i] =Byte.valueOf(b[i]);
            }
            return result;
        }

        /**
         * Unboxes in list order; a null element raises NullPointerException on unboxing.
         */
        public static int[] ToIntArray(List<Integer> ListInt)
        {
            int[] ints=new int[ListInt.size()];
            int count=0;
            for (int item:ListInt
                    ) {
                ints[count]=item;
                count++;
            }
            return ints;
        }

        private byte[] responseCrc(byte[] frame)
        {
            // Expects the received frame without its two trailing CRC bytes.
            short data=(short)0xFFFF;
            data = crc16Step(data,frame[1]);
            data = crc16Step(data,frame[2]);
            // Covers every byte after the command byte, that is the status byte and the data.
            // Example: a reply with length byte 2 is 8 bytes long, receiveFrame passes 6 of them,
            // and the loop feeds indices 3, 4 and 5.
            for (int i=0;i<frame.length-3;i++) {
                data = crc16Step(data,frame[i+3]);
            }
            byte[] data2 = new byte[2];
            data2[0] = (byte)((data & 0xFF00) >> 8);
            data2[1] = (byte) (data & 0xFF);
            return data2;
        }
        /**
         * Little-endian: bytes[0] is the lowest byte, so {0x01, 0, 0, 0} gives 1. An array of any
         * length other than four raises PARAMS_EORROR.
         */
        private int bytesToInt(byte[] bytes) throws  ErrorCodeException
        {
            if(bytes.length!=4) throw new ErrorCodeException(RfidException.ErrorType.PARAMS_EORROR,"ReverseToInt");
            return ((bytes[3] & 0xFF) << 24) | ((bytes[2] & 0xFF) << 16)
                    | ((bytes[1] & 0xFF) << 8) | (bytes[0] & 0xFF);
        }
        /**
         * Big-endian, unlike bytesToInt: {0x01, 0x02} gives 0x0102, 258, and values from 0x8000 up
         * come out negative. An array of any length other than two raises PARAMS_EORROR.
         */
        private short bytesToShort(byte[] bytes) throws  ErrorCodeException
        {
            if(bytes.length!=2) throw new ErrorCodeException(RfidException.ErrorType.PARAMS_EORROR,"ReverseToShort");
            return (short)(((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF));
        }

        /**
         * Writes the frame and returns the reply from receiveFrame, whose CRC and status have
         * already been checked.
         */
        private byte[] sendFrame(byte[] frame) throws ParamStoreException, ConverterException,ErrorCodeException{
            try {
                connection.write(frame, 0, frame.length);
                return receiveFrame(frame[2]);
            }
            catch (RfidException exception)
            {
                // Only an exception with code 0 and the empty-literal description reaches the
                // single resend path below; any other is rethrown unchanged.
                if(exception.getDescription()!="" || exception.getCode()!=0)
                {
                    throw  exception;
                }
                // Pause before resending; an interrupt is only printed and the resend goes ahead
                // anyway.
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Closes and then writes again on the same connection object; an RfidException
                // here is only printed, and the reply is still awaited below.
                try {
                    connection.close();
                    connection.write(frame, 0, frame.length);
                }
                catch (RfidException regainException)
                {
                    regainException.printStackTrace();
                }

                return receiveFrame(frame[2]);
            }
        }
        private byte[] receiveFrame(byte command) throws ParamStoreException, ConverterException,ErrorCodeException {
            // The first two bytes are the header and the length byte. The total size is length +
            // 6: header, length, command, status and two CRC bytes plus the data. A length of 5
            // therefore means 11 bytes, and 9 more are read.
            connection.read(buffer,0,2);
            int byteSize=((int)(buffer[1] & 0xFF))+6;
            connection.read(buffer,2,byteSize-2);
            byte[] byteValue=new byte[byteSize];
            // Copied out of the shared buffer so the returned array survives the next command.
            System.arraycopy(buffer,0,byteValue,0,byteSize);
            byte[] responseFrame;
            responseFrame=new byte[byteValue.length-2];
            System.arraycopy(byteValue,0,responseFrame,0,byteValue.length-2);
            // The CRC is computed over everything but the last two bytes and compared with those
            // two bytes as received.
            byte[] receiveResult= responseCrc(responseFrame);
            int crcInfo1=ByteUtils2.readShort(byteValue,byteSize-2);
            int crcInfo2=ByteUtils2.readShort(receiveResult,0);
            // Only a reply with a matching CRC gets its status checked; checkResponse throws for
            // every status other than OK, so a returned array always carries status 0.
            if(crcInfo1==crcInfo2)
            {
                checkResponse(byteValue);
                return byteValue;
            }
            else {
                // On a mismatch the method waits 1.5 s and closes the connection before raising
                // COMMUNICATION_DATA_EORROR.
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                connection.close();
                throw new ErrorCodeException(RfidException.ErrorType.COMMUNICATION_DATA_EORROR, "");
            }
        }
        @SneakyThrows
        void open(ModuleType t, Connection port)
        {
            if (!port.getPortName().toLowerCase().contains(""))
            {

                try
                {
                    connection = new SerialConnection(port.getPortName());
                }
                catch (Exception ex)
                {
                    // Any failure while constructing the serial connection is rethrown as a
                    // PARAMS_EORROR ParamStoreException carrying the original message.
                    throw new ParamStoreException(RfidException.ErrorType.PARAMS_EORROR, ex.getMessage());
                }
                opened = true;
            }
            else
            {
                // The caller's connection object is used as given, without its timeouts being set
                // or it being opened; connect does both.
                connection = port;
                opened = false;
            }

        }

        public boolean isOpened()
        {
            return opened;
        }

        /**
         * Write and read timeouts of 4500 ms and 115200 baud are set before the port is opened.
         * Any RfidException from opening is rethrown as PORT_OP_EORROR with the same description.
         */
        @SneakyThrows
        public void connect() {
        connection.setWriteTimeout(4500);
        connection.setReadTimeout(4500);
        connection.setBaudRate(115200);
            try {
                connection.open();
            } catch (RfidException e) {
                throw new RfidException(RfidException.ErrorType.PORT_OP_EORROR,e.getDescription());
            }
        }

        /**
         * Closes the connection; sendCommand and sendCommandWithData also call this during their
         * reset probe.
         */
        public void disconnect()
        {
            connection.close();
        }

        /**
         * Reports timeoutMs, which starts at 4000 ms.
         */
        public int getTimeout()
        {
            return timeoutMs;
        }

        /**
         * Changes only the connection's read timeout; the write timeout and timeoutMs are left as
         * they are.
         */
        public void setTimeout(int timeout)
        {
            connection.setReadTimeout(timeout);
        }

        //帧: 头, 长度20, 命令0x17, IP(4), 第二地址(4), 第三地址(4), MAC(6), 端口(2), CRC(2)
        public void setNetworkSettings(DeviceInfo settings) throws ParamStoreException
        {
            byte[] frame = new byte[25];
            frame[0] = frameHeader;
            frame[1] = 20;
            frame[2] = 23;
            // The DeviceInfo getters are reused as carriers: getFirmware supplies the IP, getDate
            // the second address, getModel the third and getSerialNumber the six MAC parts, each
            // split on dots. Every part goes through Integer.parseInt and a byte cast, so 255 is
            // sent as 0xFF and 256 as 0x00. Too few parts throw ArrayIndexOutOfBoundsException,
            // and a non-number throws NumberFormatException.
            String[] ip = settings.getFirmware().split("\\.");
            System.arraycopy(new byte[]{(byte) Integer.parseInt(ip[0]), (byte) Integer.parseInt(ip[1]), (byte) Integer.parseInt(ip[2]),
                    (byte) Integer.parseInt(ip[3])}, 0, frame, 3, 4);
            String[] mask = settings.getDate().split("\\.");
            System.arraycopy(new byte[]{(byte) Integer.parseInt(mask[0]), (byte) Integer.parseInt(mask[1]), (byte) Integer.parseInt(mask[2]),
                    (byte) Integer.parseInt(mask[3])}, 0, frame, 7, 4);
            String[] gateway = settings.getModel().split("\\.");
            byte[] gatewayBytes = {(byte) Integer.parseInt(gateway[0]), (byte) Integer.parseInt(gateway[1]), (byte) Integer.parseInt(gateway[2]),
                    (byte) Integer.parseInt(gateway[3])};
            System.arraycopy(gatewayBytes, 0, frame, 11, 4);
            String[] mac = settings.getSerialNumber().split("\\.");
            byte[] macBytes = {(byte) Integer.parseInt(mac[0]), (byte) Integer.parseInt(mac[1]), (byte) Integer.parseInt(mac[2]),
                    (byte) Integer.parseInt(mac[3]), (byte) Integer.parseInt(mac[4]), (byte) Integer.parseInt(mac[5])};
            System.arraycopy(macBytes, 0, frame, 15, 6);
            // The port bytes come from ByteUtils2.toTwoBytes and fill indices 21 and 22, just
            // before the CRC.
            System.arraycopy(ByteUtils2.toTwoBytes(settings.getPort()), 0, frame, 21, 2);
            System.arraycopy(commandCrc(frame), 0, frame, 23, 2);
            // Written directly, not through sendFrame, so no reply is read or checked here; the 4
            // s sleep follows, and an interrupt is only printed.
            connection.write(frame, 0, 25);
            try {
                Thread.sleep(4000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        /**
         * Reads a fixed 25-byte reply and requires its status byte, index 3, to be 0. Fields are
         * read in reply order (IP 4-7, second address 8-11, third address 12-15, MAC 16-21, port
         * 22-23) but passed to DeviceInfo as ip, mac, mask, gateway, port.
         */
        public DeviceInfo getNetworkSettings() throws ParamStoreException, ErrorCodeException
        {
            connection.write(new byte[0], 0, 5);
            byte[] reply = new byte[25];
            connection.read(reply, 0, 25);
            if (reply[3] != 0) {
                throw new ErrorCodeException(RfidException.ErrorType.COMMUNICATION_DATA_EORROR, "index 3 not 0");
            }
            String mac = "";
            String ip = "";
            for (int i = 0; i < 4; i++) {
                // Each byte is masked to 0..255 and written in decimal, so 0xC0 becomes 192; the
                // trailing dot is trimmed afterwards by substring.
                ip = ip + (reply[i + 4] & 0xFF) + ".";
            }
            ip = ip.substring(0, ip.length() - 1);
            String mask = "";
            for (int i = 0; i < 4; i++) {
                mask = mask + (reply[i + 8] & 0xFF) + ".";
            }
            mask = mask.substring(0, mask.length() - 1);
            String gateway = "";
            for (int i = 0; i < 4; i++) {
                gateway = gateway + (reply[i + 12] & 0xFF) + ".";
            }
            gateway = gateway.substring(0, gateway.length() - 1);
            for (int i = 0; i < 6; i++) {
                mac = mac + (reply[i + 16] & 0xFF) + ".";
            }
            mac = mac.substring(0, mac.length() - 1);
            // Big-endian: bytes 0x1F and 0x90 give 31 * 256 + 144 = 8080.
            int port = (reply[22] & 0xFF) * 256 + (reply[23] & 0xFF);
            return new DeviceInfo(ip, mac, mask, gateway, port);
        }

        @SneakyThrows
        public byte[] sendCommand(Command command)
        {
            byte[] frame = new byte[5];
            frame[0] = frameHeader;
            frame[1] = 0;
            frame[2] = (byte)command.value;
            // With length 0 the CRC covers only the length and command bytes.
            byte[] cliCRC = commandCrc(frame);
            frame[3] = cliCRC[0];
            frame[4] = cliCRC[1];
            try {
                return sendFrame(frame);
            }
            catch (ParamStoreException exception)
            {
                // Only a ParamStoreException whose description is the need_reset literal starts
                // the probe; any other goes straight to the final throw.
                if (exception.getDescription() == "need_reset") {
                    int timeout=getTimeout();
                    // The probe runs with a 1500 ms read timeout; the old value is taken from
                    // getTimeout so it can be written back.
                    setTimeout(1500);
                    // Up to two rounds; each writes a query, reads a 7-byte answer and decides
                    // from its byte 4.
                    for (int i=0;i<2;i++)
                    {
                        try {
                            connection.write(new byte[0], 0, 5);
                            byte[] byteIn = new byte[7];
                            connection.read(byteIn, 0, 7);
                            setTimeout(timeout);
                            // A zero byte 4 rethrows the original need_reset exception. Being a
                            // ParamStoreException, it is taken by the catch below, which
                            // disconnects and, with the description still need_reset, moves on to
                            // the next round. The final throw after the loop then raises it.
                            if(byteIn[4] == 0) throw exception;
                            setTimeout(timeout);
                            throw new ErrorCodeException(RfidException.ErrorType.COMMUNICATION_DATA_EORROR, "LAST_CMD_COMUNICATION");
                        }
                        catch (ParamStoreException ex)
                        {
                            // Any ParamStoreException in a round disconnects; one without the
                            // need_reset description is rethrown at once, after the timeout is
                            // restored.
                            disconnect();
                            if (ex.getDescription() != "need_reset")
                            {
                                setTimeout(timeout);
                                throw  ex;
                            }
                        }
                    }
                }
                // Reached when the exception was not need_reset or when both rounds ended on
                // need_reset; either way the original exception is raised.
                throw  exception;
            }
        }

        /// <summary>
        /// 发送命令的同时发送数据，实现一条命令的读写。
        /// </summary>
        /// <param name="command">命令字</param>
        /// <param name="data">数据部分</param>
        /// <returns>模块响应数据</returns>
        public byte[] sendCommandWithData(Command command, byte[] data) throws ParamStoreException, ConverterException,ErrorCodeException {
            // The frame is 5 + n bytes for n data bytes, with the data at index 3. Example: 3 data
            // bytes give an 8-byte frame, with the CRC over indices 1 to 5 placed at 6 and 7.
            byte[] frame = new byte[5 + data.length];
            frame[0] = frameHeader;
            // The length is cast to a byte, so n must stay at most 255 for the module to see the
            // true length.
            frame[1] = (byte)data.length;
            frame[2] = (byte)command.value;
            for (int i = 0; i < data.length; i++)
            {
                frame[i + 3] = data[i];
            }
            byte[] cliCRC = commandCrc(frame);
            frame[frame.length - 2] = cliCRC[0];
            frame[frame.length - 1] = cliCRC[1];

            // The need_reset handling below follows the same steps as sendCommand; only the
            // ErrorCodeException for a nonzero byte 4 carries an empty message here.
            try
            {
                return sendFrame(frame);
            }
            catch (ParamStoreException ex)
            {
                if (ex.getDescription() == "need_reset")
                {
                    int timeout = getTimeout();
                    setTimeout( 1500);
                    int cnt = 0;
                    while (cnt++ < 2)
                    {
                        try
                        {
                            connection.write(new byte[0], 0, 5);
                            byte[] buf = new byte[7];
                            connection.read(buf, 0, 7);
                            setTimeout(timeout);

                            if (buf[4] == 0)
                            {
                                throw ex;
                            }
                            else
                            {
                                setTimeout(timeout);
                                throw new ErrorCodeException(RfidException.ErrorType.COMMUNICATION_DATA_EORROR, "");
                            }
                        }
                        catch (ParamStoreException reset_ex)
                        {
                            disconnect();
                            if (reset_ex.getDescription() != "need_reset")
                            {
                                setTimeout(timeout);
                                throw   reset_ex;
                            }
                        }
                    }
                }
                throw  ex;
            }
        }

        /**
         * Delegates to the connection's clear.
         */
        public void flushBuffers()
        {
            connection.clear();
        }

        /**
         * Splits a reply frame laid out as receiveFrame returns it: byte 0 header, byte 1 length,
         * byte 2 command, byte 3 status, then the payload bytes and two CRC bytes. Fields stay at
         * their defaults until parse is called, and resultCode starts at -1.
         */
        public class CommandReply {
            private int address;
            private int length;
            private int flag;

            public byte[] getData() {
                return data;
            }

            public int getLength() {
                return length;
            }

            /**
             * Returns the lone payload byte of a one-byte reply and 0 after an empty one; a longer
             * reply leaves the value from any earlier parse, which is initially 0.
             */
            public byte getFlag() {
                return flag0;
            }

            private byte[] data;
            private byte flag0;
            private boolean single;
            //返回的状态码
            private int resultCode = -1;
            private byte[] crc;


            public CommandReply() {

            }

            /**
             * Looks up the status as stored, a signed byte, so 0xFF held as -1 yields null rather
             * than HIGH_RETURN, and the initial -1 before parse also yields null.
             */
            public ResponseCode getResultCode() {
                return ResponseCode.fromCode(resultCode);
            }

            public void parse(byte[] resultFrame) {
                crc = new byte[2];
                address = resultFrame[0];
                // Masked so lengths 128 to 255 stay positive and take the multi-byte branch.
                length = resultFrame[1] & 0xFF;
                flag = resultFrame[2];
                resultCode = resultFrame[3];

                // A single payload byte is kept both as flag0 and as a one-element data array; a
                // length of 0 leaves data null, so callers of getData must handle null.
                if (length == 0x01) {
                    flag0 = resultFrame[4];
                    data = new byte[1];
                    data[0] = flag0;
                    single = true;
                } else if (length > 1) {
                    data = new byte[length];
                    System.arraycopy(resultFrame,4,data,0, length);
                    single= false;
                } else {
                    flag0 = 0;
                    data = null;
                }
                // The CRC is taken from the frame's last two bytes, whatever the length byte says.
                crc[0] = resultFrame[resultFrame.length - 2];
                crc[1] = resultFrame[resultFrame.length - 1];
            }
        }

        /**
         * Returns normally only for status 0; any other status throws, with the error table chosen
         * by the echoed command code.
         */
        private void checkResponse(byte[] data) throws ConverterException,ErrorCodeException {
            byte errorCode = data[3];
            byte index = data[1];
            byte cmdCode = data[2];
            // Unmasked lookup: a status of 0x80 or above reads negative and finds nothing, which
            // still differs from OK and so still throws.
            if(ResponseCode.fromCode(errorCode) != ResponseCode.OK)
            {
                // Command.fromCode gets the signed command byte; all listed codes are below 0x80,
                // so they match directly.
                if(Command.fromCode(cmdCode)== Command.ReadFlash)
                {
                    if (ReadFlashError.fromCode(errorCode) == null) throw new ErrorCodeException(RfidException.ErrorType.PARAMS_EORROR, errorCode);
                    switch (ReadFlashError.fromCode(errorCode)) {
                        case ADDRESS_ERROR:
                            throw new ErrorCodeException(RfidException.ErrorType.PARAMS_EORROR, errorCode);
                        case READLENGTH_ERROR:
                            throw new ErrorCodeException(RfidException.ErrorType.PARAMS_EORROR, errorCode);
                        default:
                            throw new ErrorCodeException(RfidException.ErrorType.PARAMS_EORROR, errorCode);
                    }
                }
                else if (Command.fromCode(cmdCode)== Command.WriteFlash)
                {
                    // Unknown write-flash codes become UNDEFINE_EORROR, unlike the read-flash
                    // table, where they become PARAMS_EORROR.
                    if (WriteFlashError.fromCode(errorCode) == null) throw new ErrorCodeException(RfidException.ErrorType.UNDEFINE_EORROR, errorCode);
                    switch (WriteFlashError.fromCode(errorCode)) {
                        case ADDRESS_ERROR:
                            throw new ErrorCodeException(RfidException.ErrorType.PARAMS_EORROR, errorCode);
                        case COMMAND_ERROR:
                            throw new ErrorCodeException(RfidException.ErrorType.COMMUNICATION_DATA_EORROR, errorCode);
                        case WFLASH_ERROR:
                            throw new ConverterException(RfidException.ErrorType.OPFAILED_EORROR, errorCode);
                        default:
                            throw new ErrorCodeException(RfidException.ErrorType.UNDEFINE_EORROR, errorCode);
                    }
                }
                else
                {
                    // Here the status is masked to 0..255, so 0xFF reaches HIGH_RETURN and raises
                    // a ConverterException with HARDWAREALERT_EORROR; codes missing from the table
                    // give UNDEFINE_EORROR.
                    if (ResponseCode.fromCode(errorCode&0xFF) == null) throw new ErrorCodeException(RfidException.ErrorType.UNDEFINE_EORROR, errorCode);
                    switch (ResponseCode.fromCode(errorCode&0xFF))
                    {
                        case PASSWORD_ERROR_OR_TAG_NO_RESPONE:
                            throw new ErrorCodeException(RfidException.ErrorType.OPFAILED_EORROR, errorCode);
                        case NO_TAG_FOUND:
                            throw new ErrorCodeException(RfidException.ErrorType.OPFAILED_EORROR, errorCode);
                        case TAG_UNSPPORTED_OR_POWER_LOW:
                            throw new ErrorCodeException(RfidException.ErrorType.OPFAILED_EORROR, errorCode);
                        case OVER_MEMORY_OR_PC_ERROR:
                            throw new ErrorCodeException(RfidException.ErrorType.OPFAILED_EORROR, errorCode);
                        case TAG_LOCKED:
                            throw new ErrorCodeException(RfidException.ErrorType.TAG_EORROR, errorCode);
                        case OPFAILED:
                            throw new ErrorCodeException(RfidException.ErrorType.OPFAILED_EORROR, errorCode);
                        case ONLY_WRITED_PC:
                            throw new ErrorCodeException(RfidException.ErrorType.OPFAILED_EORROR, errorCode);
                        case HIGH_RETURN:
                            throw new ConverterException(RfidException.ErrorType.HARDWAREALERT_EORROR, errorCode);
                        case OPTION_ERROR:
                            throw new ErrorCodeException(RfidException.ErrorType.PARAMS_EORROR, errorCode);

                        default:
                            throw new ErrorCodeException(RfidException.ErrorType.UNDEFINE_EORROR, errorCode);

                    }
                }
            }
        }

        /**
         * Raw metadata bytes of one tag. TagEntry and Response fill only the fields the metadata
         * flags announce, in the order read count (2 bytes), RSSI, antenna id, frequency (4
         * bytes).
         */
        public class TagFields {
            public byte[] readCountBytes;

            public byte rssi;
            public byte antennaId;

            public byte[] frequencyBytes;

            public TagFields() {
            }
        }

        /**
         * One tag decoded from an inventory reply; getAntennaId and getRssi widen signed bytes, so
         * a byte 0xC8 reads as -56.
         */
        public class TagEntry {
            byte[] pc;

            byte[] epc;

            byte[] crc;

            public int getAntennaId() {
                return metadata.antennaId;
            }


            public byte[] getEpc() {
                return epc;
            }

            public int getFrequency() {
                return frequency;
            }

            public int getRssi() {
                return metadata.rssi;
            }

            public int getReadCount() {
                return readCount;
            }

            int readCount;

            TagFields metadata;

            int frequency;

            int length;
            /**
             * tagFrame holds PC (2 bytes), EPC (length - 4 bytes) and CRC (2 bytes), so a length
             * of 16 gives 12 EPC bytes at 2..13 and the CRC at 14..15. metadata must hold at least
             * pc.getMetadataLength() bytes.
             */
            public TagEntry(byte[] tagFrame,int length, byte[] metadata,ProtocolControl pc) throws ErrorCodeException {
                this.metadata = new TagFields();
                this.length=length-4;
                this.pc=new byte[2];
                System.arraycopy(tagFrame,0,this.pc,0,2);
                epc=new byte[this.length];
                System.arraycopy(tagFrame,2,epc,0,this.length);
                crc=new byte[2];
                System.arraycopy(tagFrame,this.length+2,crc,0,2);

                int i=0;
                // i advances past each present field so later fields are found at the right
                // offset; with read count and RSSI present, the antenna id sits at index 3.
                if(pc.hasReadCount())
                {
                    this.metadata.readCountBytes=new byte[2];
                    System.arraycopy(metadata,0,this.metadata.readCountBytes,0,2);
                    // The read count is big-endian through bytesToShort, while the frequency below
                    // is little-endian through bytesToInt.
                    readCount=bytesToShort(this.metadata.readCountBytes);
                    i+=2;
                }
                if(pc.hasRssi())
                {
                    this.metadata.rssi=metadata[i];
                    i++;
                }
                if(pc.hasAntennaId())
                {
                    this.metadata.antennaId=metadata[i];
                    i++;
                }
                if(pc.hasFrequency())
                {
                    this.metadata.frequencyBytes=new byte[4];
                    System.arraycopy(metadata,i,this.metadata.frequencyBytes,0,4);
                    frequency=bytesToInt(this.metadata.frequencyBytes);
                }
            }
        }

        /**
         * Decodes a four-byte header: byte 0 type, bytes 1-2 a big-endian address, byte 3 count,
         * taken as a signed byte so 0x80 and above come out negative.
         */
        public class FrameHeader {
            byte type;
            short address;
            int count;

            public FrameHeader(byte[] headFrame) {
                type = headFrame[0];
                byte[] tmp = new byte[2];
                System.arraycopy(headFrame,1,tmp, 0, 2);
                address = (short)(((tmp[0] & 0xFF) << 8) | (tmp[1] & 0xFF));
                count = headFrame[3] ;
            }

            public int getCount() {
                return count;
            }
        }

        /**
         * Decodes an inventory frame: bytes 0-1 metadata flags, byte 2 nonzero when more tags
         * remain, byte 3 tag count. Then, for each tag, come its metadata, a two-byte big-endian
         * length and that many tag bytes.
         */
        public class InventoryResponse
        {
            boolean hasMore;

            public int getTagCount()
            {
                return tags.length;
            }
            /**
             * Returns null rather than an empty array when there are no tags; each record is
             * stamped with the current time at the moment of this call.
             */
            public TagRecord[] getTags()
            {
                if (tags.length > 0)
                {
                    TagRecord[] tagRecords = new TagRecord[tags.length];
                    for (int i = 0; i < tags.length; i++)
                    {
                        TagEntry tag = tags[i];
                        tagRecords[i] = new TagRecord(tag.getEpc(), tag.crc, tag.pc, tag.getAntennaId(),tag.getReadCount(),tag.getRssi(),tag.getFrequency(),new Date(),0);
                    }
                    return  tagRecords;
                }
                else
                    return null;
            }
            ProtocolControl flags;
            TagEntry[] tags;


            public InventoryResponse(byte[] inventoryResponseFrame) throws RfidException{
                try {
                    byte[] tmpBuffer = new byte[2];
                    System.arraycopy(inventoryResponseFrame, 0, tmpBuffer, 0, 2);
                    flags = new ProtocolControl(tmpBuffer);
                    if (inventoryResponseFrame[2] == 0) {
                        hasMore = false;
                    } else {
                        hasMore = true;
                    }
                    byte count = inventoryResponseFrame[3];
                    // The count is a signed byte: 0x80 and above are negative, the array creation
                    // then fails, and the catch below turns that into an RfidException.
                    tags = new TagEntry[count];
                    if (count > 0) {
                        int offset = 4;
                        byte[] tmp = null;
                        for (int i = 0; i < tags.length; i++) {
                            // Example: flags 0x000F give 8 metadata bytes, so for a first tag of
                            // length 16 its bytes start at 4 + 8 + 2 = 14 and the next tag's
                            // metadata starts at 30.
                            byte[] metadata = new byte[flags.getMetadataLength()];
                            System.arraycopy(inventoryResponseFrame, offset, metadata, 0, flags.getMetadataLength());
                            offset = offset + flags.getMetadataLength();

                            tmp = new byte[2];
                            System.arraycopy(inventoryResponseFrame, offset, tmp, 0, 2);
                            offset = offset + 2;
                            int tagLen = bytesToShort(tmp);
                            byte[] tagFrame = new byte[tagLen];
                            System.arraycopy(inventoryResponseFrame, offset, tagFrame, 0, tagLen);
                            tags[i] = new TagEntry(tagFrame, tagLen, metadata, flags);
                            offset = offset + tagLen;
                        }
                    }
                }
                catch (Exception exception)
                {
                    // Any failure, such as a frame shorter than its counts claim, is rethrown as
                    // UNDEFINE_EORROR with the original message, so callers see one exception
                    // type.
                    throw new RfidException(RfidException.ErrorType.UNDEFINE_EORROR,exception.getMessage());
                }
            }
        }

        /**
         * Holds a region and its frequency list, converting between this class's RegionCode and
         * the package-level pelbero.reader2.RegionCode.
         */
        public class RegionSetting
        {
            RegionCode regionCode;
            /**
             * Accepts only China, Europe3, Korea and NA; any other value throws PARAMS_EORROR.
             */
            public RegionSetting(pelbero.reader2.RegionCode region) throws ErrorCodeException {
                switch (region)
                {
                    case China: {regionCode=RegionCode.China;break;}
                    case Europe3: {regionCode= RegionCode.Europe3;break;}
                    case Korea: {regionCode=RegionCode.Korea;break;}
                    case NA: {regionCode=RegionCode.NA;break;}
                    default:
                        throw new ErrorCodeException(RfidException.ErrorType.PARAMS_EORROR,"R902Region Unsupported");
                }
            }

            /**
             * Set only by the byte-array constructor; when present it takes precedence over the
             * built-in tables in getFrequencies.
             */
            int[] frequencies;

            private int[] koreaFrequencies={
            };
            /**
             * Only this table has entries; the China, Korea and NA tables are empty, so
             * getFrequencies returns a zero-length array for those regions.
             */
            private int[] europeFrequencies = {
                    865700,866300,866900,867500
            };
            private int[] naFrequencies = {
            };
            private int[] chinaFrequencies={
            };

            public int[] getFrequencies() {
                if (frequencies != null) return frequencies;
                // A null regionCode, which fromCode gives for an unknown byte, makes this switch
                // throw NullPointerException; Custom falls through and returns the still-null
                // frequencies.
                switch (regionCode)
                {
                    case China: {return  chinaFrequencies;}
                    case Europe3: {return  europeFrequencies;}
                    case Korea: {return koreaFrequencies;}
                    case NA: {return naFrequencies;}
                }
                return frequencies;
            }

            public RegionCode getRegionCode() {
                return regionCode;
            }

            public byte[] toBytes()
            {
                byte[] bytes=new byte[1];
                bytes[0]=(byte)regionCode.value;
                return bytes;
            }
            
            /**
             * Custom maps to Unknown; a null regionCode throws NullPointerException in the switch.
             */
            public pelbero.reader2.RegionCode getRegion()
            {
                switch (regionCode)
                {
                    case China: {return pelbero.reader2.RegionCode.China;}
                    case Europe3: {return  pelbero.reader2.RegionCode.Europe3;}
                    case Korea: {return pelbero.reader2.RegionCode.Korea;}
                    case NA: {return pelbero.reader2.RegionCode.NA;}
                    default:
                        return pelbero.reader2.RegionCode.Unknown;
                }
            }
            /**
             * Stores null for a byte that is not in RegionCode.
             */
            public RegionSetting(byte regionCode) {
                this.regionCode = RegionCode.fromCode(regionCode);
            }
            /**
             * Layout: byte 0 region, byte 1 count, then count big-endian two-byte values, each
             * multiplied by 50. Example: 0x43 0x94 is 17300, giving 865000. A count of 0, or a
             * negative count byte, leaves frequencies null.
             */
            public RegionSetting(byte[] bytes) throws ErrorCodeException {
                regionCode = RegionCode.fromCode(bytes[0]);
                if (bytes[1] > 0) {
                    frequencies = new int[bytes[1]];
                    byte[] tmp;
                    for (int i = 0; i < frequencies.length; i++) {
                        tmp = new byte[2];
                        System.arraycopy(bytes, 2 + i * 2, tmp, 0, 2);
                        frequencies[i] = bytesToShort(tmp) * 50;
                    }
                }
            }
        }

        /**
         * The int form is scaled by 100 with integer division, so 2650 is stored as 26 and
         * getPower returns 2600. The byte form stores its argument unscaled, and toBytes sends the
         * stored value in one byte.
         */
        public  class PowerSetting
        {
            public int getPower() {
                return power*100;
            }

            int power;
            public PowerSetting(int power) {
                this.power = power/100;
            }

            public byte[] toBytes()
            {
                byte[] bytes=new byte[1];
                bytes[0] = (byte)power;
                return bytes;
            }
            public PowerSetting(byte power)
            {
                this.power=power;
            }
        }

        public class IntValue
        {
            int value;
            byte[] bytes;
            /**
             * Big-endian four bytes: 0x01020304 gives 01 02 03 04; the byte casts keep the right
             * bits for negative values too.
             */
            public IntValue(int value) {
                this.value = value;
                bytes = new byte[4];
                bytes[0] = (byte)((value & 0xFF000000) >> 24);
                bytes[1] = (byte)((value & 0x00FF0000) >> 16);
                bytes[2] = (byte)((value & 0x0000FF00) >> 8);
                bytes[3] = (byte)(value & 0x000000FF);
            }

            public byte[] toBytes()
            {
                return bytes;
            }
        }

        public class TagIdList
        {
            int[] ids;
            public TagIdList(int[] ids) {
                this.ids = ids;
            }

            /**
             * A count byte, then each id as four big-endian bytes; two ids give 9 bytes, and more
             * than 255 ids wrap the count byte.
             */
            public byte[] toBytes()
            {
                byte[] result=new byte[ids.length*4 + 1];
                result[0] = (byte)ids.length;
                for (int i = 0; i < ids.length; i++)
                {
                    int inner = ids[i];
                    result[i * 4 + 1] = (byte)((inner & 0xFF000000) >> 24);
                    result[i * 4 + 2] = (byte)((inner & 0x00FF0000) >> 16);
                    result[i * 4 + 3] = (byte)((inner & 0x0000FF00) >> 8);
                    result[i * 4 + 4] = (byte)(inner & 0x000000FF);
                }
                return result;
            }
        }

        public class BitMask
        {
            int[] bits;
            public BitMask(int[] bits) {
                this.bits = bits;
            }

            /**
             * Positions are 1-based, and since minus binds tighter than shift the shift count is
             * bits[i] - 1. Values 1..8 set bits 0..7 of byte 0, values 9..16 set bits 0..7 of byte
             * 1, and values above 16 are ignored. Example: {1, 9, 16} gives 0x01, 0x81.
             */
            public byte[] toBytes()
            {
                byte[] bytes=new byte[2];
                for (int i = 0; i < bits.length; i++)
                {
                    if (bits[i] <= 8)
                        bytes[0] |= 1 << bits[i] - 1;
                    else if (bits[i] > 8 && bits[i] <= 16)
                        bytes[1] |= 1 << bits[i] - 8 - 1;
                }
                return bytes;
            }
        }

        /**
         * Encodes a select request: the pointer as two big-endian bytes, the filter bank code, two
         * zero bytes, then the BankFilter bytes when a filter was given.
         */
        public class SelectCommand {
            BankFilter bank;
            int pointer;
            int bankCode;
            ProtocolControl mask;

            /**
             * A null filter gives bank code 0 and no trailing filter bytes. Example: pointer 0x20
             * with an EPC filter starts 00 20 04 00 00.
             */
            public SelectCommand(int pointer, BankFilter bank) {
                this.pointer = pointer;
                this.bank = bank;
                if (bank == null) {
                    bankCode = FilterBank.NoFilterBank.value;
                } else {
                    bankCode = bank.getBank().value;
                }
                mask = null;
            }

            public byte[] toBytes() throws ErrorCodeException {
                ArrayList<Byte> byteList = new ArrayList<>();
                Byte[] bs = new Byte[]{
                        (byte) ((pointer & 0xFF00) >> 8),
                        (byte) ((pointer & 0x00FF)),
                        (byte)bankCode,
                        0,
                        0};
                byteList.addAll(Arrays.asList(bs));
                if (mask != null) {
                    byteList.addAll(Arrays.asList(ByteToByteObjectArray(bank.toBytes())));
                }
                if (bank != null)
                {
                    byteList.addAll(Arrays.asList(ByteToByteObjectArray(bank.toBytes())));
                }
                return ByteToByteArray(byteList);
            }

        }

        /**
         * One tag memory operation; the constructor used sets type, which decides the layout
         * toBytes emits. Every layout appends payload, so it must not be null.
         */
        public class TagOperation
        {
            /**
             * Read operation; pwd is kept as payload and sent right after the word count.
             */
            public TagOperation(int option, MemoryBank memoryBank, int address, int len, BankFilter filter, ProtocolControl protocolControl, byte[] pwd) {
                type = OperationType.ReadBank;
                this.memoryBank = memoryBank;
                this.address = address;
                this.wordCount = len;
                this.opWord = option;
                if (filter == null) {
                    filterCode = FilterBank.NoFilterBank.value;
                } else {
                    filterCode = filter.getBank().value;
                }
                this.filter = filter;
                this.protocolControl = protocolControl;
                this.payload = pwd;
            }

            public TagOperation(int option,MemoryBank bank,int address,byte[] data, BankFilter filter, ProtocolControl protocolControl,byte[] pwd, WriteMode mode) {
                type = OperationType.WrtieBank;
                this.opWord = option;
                this.address = address;
                this.memoryBank = bank;
                if (filter == null) {
                    filterCode = FilterBank.NoFilterBank.value;
                } else {
                    filterCode = filter.getBank().value;
                }
                // mode.value is cast to a byte before the OR, so 0x80 becomes -128. filterCode 4
                // therefore turns into 0xFFFFFF84, and the byte cast in toBytes sends 0x84.
                filterCode |= (byte)mode.value;
                this.filter = filter;
                this.protocolControl = protocolControl;
                this.payload = pwd;
                writeWords=data;
                writeWordLength=data.length;
            }
            /**
             * Lock operation: membank is sent as the first two-byte value and accessibility as the
             * second.
             */
            public  TagOperation(int option, BankFilter filter, byte[] pwd, short membank,short accessibility) {
                type=OperationType.LockBank;
                this.opWord =option;
                if (filter == null) {
                    filterCode = FilterBank.NoFilterBank.value;
                } else {
                    filterCode = filter.getBank().value;
                }
                this.filter=filter;
                payload=pwd;
                lockPayload=membank;
                lockMask=accessibility;
            }
            public TagOperation(int option, BankFilter filter, byte[] pwd) {
                type = OperationType.KillTag;
                this.opWord = option;
                if (filter == null) {
                    filterCode = FilterBank.NoFilterBank.value;
                } else {
                    filterCode = filter.getBank().value;
                }
                this.filter = filter;
                payload = pwd;
            }

            OperationType type;
            int opWord;
            int filterCode;
            BankFilter filter;
            byte[] payload;

            short lockPayload;
            short lockMask;
            
            byte[] writeWords;
            int writeWordLength;
            
            
            MemoryBank memoryBank;
            int address;
            int wordCount;
            
            ProtocolControl protocolControl;

            /**
             * Common prefix for every type: opWord as two big-endian bytes, the filter byte, then
             * two zero bytes.
             */
            public byte[] toBytes() throws ErrorCodeException {

                Byte[] bytes;
                List list = new ArrayList<Byte>();

                bytes = new Byte[] {
                        (byte)((opWord & 0xFF00) >> 8),
                        (byte)(opWord & 0xFF)};
                list.addAll(java.util.Arrays.asList(bytes));
                list.add((byte)filterCode);
                bytes = new Byte[] { 0, 0 };
                list.addAll(java.util.Arrays.asList(bytes));

                switch (type) {
                    case ReadBank:
                        if (protocolControl != null) {
                            list.addAll(java.util.Arrays.asList(
                                    ByteToByteObjectArray(protocolControl.toBytes())));
                        }
                        // The bank byte is the MemoryBank constant's ordinal, its position in
                        // declaration order, so reordering that enum changes the bytes sent.
                        list.add((byte)memoryBank.ordinal());
                        bytes = new Byte[] {
                                (byte)((address & 0xFF000000) >> 24),
                                (byte)((address & 0x00FF0000) >> 16),
                                (byte)((address & 0x0000FF00) >> 8),
                                (byte)(address & 0x000000FF) };
                        list.addAll(java.util.Arrays.asList(bytes));
                        // The word count goes out as one byte, so values above 255 wrap.
                        list.add(((byte)wordCount));
                        list.addAll(java.util.Arrays.asList(
                                ByteToByteObjectArray(payload)));
                        if (filter != null)
                        {
                            list.addAll(java.util.Arrays.asList(
                                    ByteToByteObjectArray(filter.toBytes())));
                        }
                        break;
                    case WriteEPC:

                        if (protocolControl != null) {
                            list.addAll(java.util.Arrays.asList(
                                    protocolControl.toByteObjects()));
                        }
                        list.add ((byte)(writeWords.length / 2));
                        list.addAll(java.util.Arrays.asList(
                                ByteToByteObjectArray(writeWords)));
                        list.addAll(java.util.Arrays.asList(
                                ByteToByteObjectArray(payload)));
                        if (filter != null)
                            list.addAll(java.util.Arrays.asList(
                                    ByteToByteObjectArray(filter.toBytes())));
                        break;
                    // Password, then the two lock values big-endian, then the filter.
                    case LockBank:
                        list.addAll(java.util.Arrays.asList(
                                ByteToByteObjectArray(payload)));
                        list.addAll(java.util.Arrays.asList(
                                new Byte[] {(byte)((lockPayload & 0xFF00) >> 8), (byte)(lockPayload & 0xFF) }));
                        list.addAll(java.util.Arrays.asList(
                                new Byte[] {(byte)((lockMask & 0xFF00) >> 8), (byte)(lockMask & 0xFF) }));
                        if (filter != null)
                        {
                            list.addAll(java.util.Arrays.asList(
                                    ByteToByteObjectArray(filter.toBytes())));
                        }
                        break;
                    case WrtieBank:


                        if (protocolControl != null) {

                            list.addAll(java.util.Arrays.asList(
                                    protocolControl.toByteObjects()));
                        }
                        // The word count is writeWords.length / 2, rounded down for an odd byte
                        // count, while all data bytes are still appended; unlike a read, the bank
                        // and address follow the data.
                        list.add ((byte)(writeWords.length / 2));
                        list.addAll(java.util.Arrays.asList(
                                ByteToByteObjectArray(writeWords)));
                        list.add((byte)(memoryBank.ordinal()));
                        bytes = new Byte[] {
                                (byte)((address & 0xFF000000) >> 24),
                                (byte)((address & 0x00FF0000) >> 16),
                                (byte)((address & 0x0000FF00) >> 8),
                                (byte)(address & 0x000000FF)};
                        list.addAll(java.util.Arrays.asList(bytes));
                        list.addAll(java.util.Arrays.asList(
                                ByteToByteObjectArray(payload)));
                        if (filter != null)
                        {
                            list.addAll(java.util.Arrays.asList(
                                    ByteToByteObjectArray(filter.toBytes())));
                        }
                        break;
                    case KillTag:
                        list.addAll(java.util.Arrays.asList(
                                ByteToByteObjectArray(payload)));
                        // For a kill, the password is followed by one zero byte before the filter.
                        list.add((byte)0);
                        if (filter != null)
                            list.addAll(java.util.Arrays.asList(
                                    ByteToByteObjectArray(filter.toBytes())));
                        break;
                }
                return ByteToByteArray(list);
            }
        }
        /**
         * Decodes a tag access reply. Byte 0 marks metadata when it is 0xFF, byte 2 is a flag byte
         * and bytes 3-4 are a big-endian PC value. When flag bit 0x10 is set, bytes 5-6 hold the
         * metadata flags and the metadata follows them; the rest is payload.
         */
        public class Response
        {
            TagFields metadataFields;
            ProtocolControl metadataFlags;
            byte[] metadataBytes;
            /**
             * Holds the read count, but the frequency overwrites it when both are present.
             */
            int extraValue;

            short pc;
            byte[] header;
            int flagByte;
            byte[] payload;
            boolean hasMetadata;
            
            /**
             * Packs the payload big-endian into 16-bit words; an odd last byte fills the high
             * half. Example: 12 34 56 gives 0x1234 and 0x5600.
             */
            public short[] getWords()
            {
                short[] words;
                if (payload.length % 2 == 0)
                {
                    words = new short[payload.length / 2];
                }
                else
                {
                    words = new short[payload.length / 2 + 1];
                }
                for (int i = 0; i < payload.length; i = i + 2)
                {
                    words[i / 2] = (short)(payload[i] & 0xFF);
                    words[i / 2] =(short)(words[i / 2] << 8);
                    if (i < payload.length - 1)
                        words[i / 2] = (short) (words[i / 2] | (payload[i + 1] & 0xFF));
                }
                return words;
            }

            public Response(byte[] resultByteArray) throws RfidException {
                try {
                    // Each received frame and then its payload are printed as hex to standard
                    // output.
                    System.out.println("Revd:");

                    String log = "";
                    for (int i = 0; i < resultByteArray.length; i++) {
                        log += ByteUtils2.toHex(resultByteArray[i]) + " ";
                    }
                    System.out.println(log);
                    header = new byte[2];
                    System.arraycopy(resultByteArray, 0, header, 0, 2);
                    int headerWord = header[0] & 0xFF;
                    if (headerWord == 0xFF) {
                        hasMetadata = true;
                    } else {
                        hasMetadata = false;
                    }
                    flagByte = resultByteArray[2];
                    byte[] tmp = new byte[2];
                    System.arraycopy(resultByteArray, 3, tmp, 0, 2);
                    pc = bytesToShort(tmp);
                    int index = 5;
                    // Example: flags 0x0003 announce read count and RSSI, 3 bytes in all, so the
                    // payload starts at 5 + 2 + 3 = 10.
                    if ((flagByte & 0x10) != 0) {
                        tmp = new byte[2];
                        System.arraycopy(resultByteArray, 5, tmp, 0, 2);
                        metadataFlags = new ProtocolControl(tmp);
                        metadataBytes = new byte[metadataFlags.getMetadataLength()];
                        System.arraycopy(resultByteArray, 7, metadataBytes, 0, metadataFlags.getMetadataLength());
                        int metadataIndex = 0;
                        metadataFields = new TagFields();
                        if (metadataFlags.hasReadCount()) {
                            metadataFields.readCountBytes = new byte[2];
                            System.arraycopy(metadataBytes, metadataIndex, metadataFields.readCountBytes, 0, 2);
                            extraValue = bytesToShort(metadataFields.readCountBytes);
                            metadataIndex += 2;
                        }
                        if (metadataFlags.hasRssi()) {
                            metadataFields.rssi = metadataBytes[metadataIndex];
                            metadataIndex++;
                        }
                        if (metadataFlags.hasAntennaId()) {
                            metadataFields.antennaId = metadataBytes[metadataIndex];
                            metadataIndex++;
                        }
                        if (metadataFlags.hasFrequency()) {
                            metadataFields.frequencyBytes = new byte[4];
                            System.arraycopy(metadataBytes, metadataIndex, metadataFields.frequencyBytes, 0, 4);
                            extraValue = bytesToInt(metadataFields.frequencyBytes);
                            metadataIndex += 4;
                        }
                        index += 2;
                    }
                    // Without flag bit 0x10, metadataBytes stays null and the payload starts at
                    // index 5.
                    if (metadataBytes != null)
                    {
                        index += metadataBytes.length;
                    }

                    payload = new byte[resultByteArray.length - index];
                    System.arraycopy(resultByteArray, index, payload, 0, resultByteArray.length - index);
                    System.out.println("Revd:");
                    log = "";
                    for (int i = 0; i < payload.length; i++) {
                        log = log + ByteUtils2.toHex(payload[i]) + " ";
                    }
                    System.out.println(log);
                }
                catch (Exception ex)
                {
                    System.out.println(ex.getMessage());
                    throw new RfidException(RfidException.ErrorType.UNDEFINE_EORROR,ex.getMessage());
                }
            }
        }
        public class BankFilter {
            FilterBank bank;
            int pointer;
            int bitCount;
            byte[] mask;
            /**
             * A null tagData gives NoFilterBank and leaves pointer, bitCount and mask unset, which
             * toBytes and toFilter never read for that bank. A set done flag or the RESERVED bank
             * throws PARAMS_EORROR.
             */
            public BankFilter(TagData2 tagData) throws ErrorCodeException {
                if (tagData == null) {
                    bank=FilterBank.NoFilterBank;
                    return;
                } else if (tagData.done) {
                    throw new ErrorCodeException(RfidException.ErrorType.PARAMS_EORROR, "invert unsupported");
                }
                switch ((MemoryBank) tagData.getBank()
                ) {
                    case RESERVED:
                        throw new ErrorCodeException(RfidException.ErrorType.PARAMS_EORROR, "RESERVED unsupported");
                    case EPC:
                        bank = FilterBank.EPCFilterBank;
                        break;
                    case TID:
                        bank = FilterBank.TIDFilterBank;
                        break;
                    case USER:
                        bank = FilterBank.USERFilterBank;
                        break;
                }
                pointer = tagData.getPointer();
                bitCount = tagData.getLength();
                this.mask=tagData.getData();
            }

            public FilterBank getBank() {
                return bank;
            }

            /**
             * Layout: the pointer as four big-endian bytes, bitCount as one byte, then
             * ceil(bitCount / 8) mask bytes, at least one. Example: 12 bits give 2 mask bytes and
             * 7 bytes in all; 0 bits give one mask byte and 6 bytes.
             */
            public byte[] toBytes() throws ErrorCodeException {
                if (this.bank == FilterBank.NoFilterBank) {
                    return new byte[0];
                }
                int len;

                if (bitCount % 8 == 0) {
                    len = bitCount / 8;
                } else {
                    len = bitCount / 8 + 1;
                }
                if(len == 0)
                {
                    len++;
                }
                byte[] data = new byte[len + 5];

                // The mask must hold at least that many bytes; any extra bytes are not sent.
                if (mask.length < len) {
                    throw new ErrorCodeException(RfidException.ErrorType.PARAMS_EORROR, "filter data lengh error");
                }
                int tmpPointer = pointer;
                data[0] = (byte)((tmpPointer & 0xFF000000) >> 24);
                data[1] = (byte)((tmpPointer & 0x00FF0000) >> 16);
                data[2] = (byte)((tmpPointer & 0x0000FF00) >> 8);
                data[3] = (byte)((tmpPointer & 0x000000FF));
                data[4] = (byte)bitCount;

                for (int i = 0; i < len; i++) {
                    data[i + 5] = (byte) (mask[i]);
                }
                return data;
            }

            /**
             * Maps the filter bank back to a memory bank. EPC is the starting value, so
             * EPCFilterBank needs no case, and NoFilterBank yields null.
             */
            public TagData2 toFilter() {
                MemoryBank b = MemoryBank.EPC;

                switch (bank) {
                    case NoFilterBank:
                        return null;
                    case TIDFilterBank:
                        b = MemoryBank.TID ;
                        break;
                    case USERFilterBank:
                        b = MemoryBank.USER;
                        break;

                }
                return new TagData2(b, pointer, mask,bitCount);
            }
        }

        /**
         * Encodes the protocol-control flags as two big-endian bytes followed by one zero byte.
         */
        public class ProtocolHeader
        {
            ProtocolControl pc;
            public ProtocolHeader(int pc)
            {
                this.pc=new ProtocolControl(pc);
            }
            public byte[] toBytes()
            {
                List list = new ArrayList<Byte>();

                list.addAll(java.util.Arrays.asList(pc.toByteObjects()));
                list.add((byte)0);
                return ByteToByteArray(list);
            }
        }


        /**
         * Reads the low four bits of flags: 0x8 frequency (4 bytes), 0x4 antenna id (1), 0x2 RSSI
         * (1), 0x1 read count (2). metadataLength is their sum, so 0x0F gives 8 and 0x06 gives 2;
         * higher bits are ignored here but kept by toBytes.
         */
        public class ProtocolControl
        {
            int flags;
            public ProtocolControl(int flags)
            {
                this.flags=flags;
                parseFlags();
            }

            /**
             * Takes a two-byte big-endian value; any other length throws PARAMS_EORROR through
             * bytesToShort.
             */
            public ProtocolControl(byte[] buff) throws ErrorCodeException {
                int f=bytesToShort(buff);
                flags=f;
                this.parseFlags();
            }

            private void parseFlags()
            {
                metadataLength=0;
                //解析PC
                for (int i = 0;i < 4;i++)
                {
                    // Shift binds tighter than &, so this is (0x8 >> i) & flags, testing 0x8, 0x4,
                    // 0x2 and 0x1 in turn. The metadata in frames is laid out in the reverse
                    // order, read count first.
                    int cur = (0x8)>>(i) & flags;
                    switch (i)
                    {
                        case 0:

                            if (cur>0)
                            {
                                hasFrequency=true;
                                metadataLength += 4;
                            }
                            else
                                hasFrequency=false;
                            break;


                        case 1:

                            if (cur>0)
                            {
                                hasAntennaId=true;
                                metadataLength += 1;
                            }
                            else hasAntennaId=false;
                            break;


                        case 2:

                            if (cur>0)
                            {
                                hasRssi=true;
                                metadataLength += 1;
                            }
                            else hasRssi=false;
                            break;


                        case 3:
                            if (cur>0)
                            {
                                hasReadCount=true;
                                metadataLength += 2;
                            }
                            else hasReadCount=false;
                            break;
                    }
                }
            }

            boolean hasReadCount;
            boolean hasRssi;
            boolean hasAntennaId;
            boolean hasFrequency;

            public boolean hasAntennaId() {
                return hasAntennaId;
            }

            public boolean hasFrequency() {
                return hasFrequency;
            }

            public int getMetadataLength() {
                return metadataLength;
            }

            int metadataLength;
            public boolean hasRssi() {
                return hasRssi;
            }

            public boolean hasReadCount() {
                return hasReadCount;
            }

            /**
             * High byte first, the same order the byte-array constructor reads.
             */
            public byte[] toBytes()
            {
                byte[] bs=new byte[2];
                bs[1]=(byte)(flags & 0x00FF);
                bs[0]=(byte)((flags & 0xFF00) >> 8);
                return bs;
            }

            public Byte[] toByteObjects()
            {
                return ByteToByteObjectArray(this.toBytes());
            }
        }

}
