/*
 * Turns the scanner session into a byte-stream reader connection. Bytes pushed through
 * readCallback are appended to a shared buffer; read drains raw bytes from its front, while the
 * query methods send a command and wait for a framed reply through takeFrame. Each query runs
 * inside runAtLevel, which raises lockLevel to 2 so raw reads give up and a second query returns
 * its fallback instead of competing for the same bytes. open must succeed before any data arrives,
 * and a successful probeRfid enables setBuzzer and device-side trigger changes. receiveBuffer
 * doubles as the monitor that guards lockLevel and levelStack.
 */
package scan.rfid;

import android.content.Context;

import com.honeywell.aidc.UnsupportedPropertyException;
import com.honeywell.rfidservice.TriggerMode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import scan.device.DeviceInfo;
import scan.device.ScanCallback;
import rfid.comm.Connection;
import rfid.comm.ParamStoreException;
import rfid.comm.ReaderUtil;
import rfid.protocol.ScanTiming;

public class ScanReader implements Connection {
    private boolean rfidDetected;
    /**
     * Set only when probeRfid gets a reply; it gates setBuzzer and whether setTriggerMode sends
     * its command to the device.
     */
    private boolean responseReceived;
    private Context appContext;
    private ScannerConnection reader;
    private boolean started;
    /**
     * Raw map filled by setParam and read back by getParam; nothing in this class acts on the
     * stored values.
     */
    private Map settings;
    /**
     * Wait limit in milliseconds for both takeFrame and readBytes; it stays at 1000 because
     * setReadTimeout ignores its argument.
     */
    private int timeoutMs;
    /**
     * Boxed bytes appended by readCallback and consumed from the front; also the monitor that
     * guards lockLevel and levelStack.
     */
    private final List receiveBuffer;
    /**
     * 1 means idle. runAtLevel raises it to 2 while a command waits for its reply, which makes
     * readBytes return 0; takeFrame itself stops only above 2.
     */
    private int lockLevel;
    /**
     * Saved levels that runAtLevel restores from; it starts out holding the initial level 1.
     */
    private final List levelStack;
    private final DataListener readCallback;

    public ScanReader(Context context) {
        this.started = false;
        this.settings = new HashMap();
        this.timeoutMs = 1000;
        this.receiveBuffer = new ArrayList();
        this.lockLevel = 1;
        this.levelStack = new ArrayList();
        // Runs on whatever thread the session delivers data on, and copies only the first length
        // bytes, so any bytes past length in the array are ignored.
        this.readCallback = new DataListener() {
            @Override
            public void onData(byte[] data, int length) {
                synchronized (receiveBuffer) {
                    for (int i = 0; i < length; ++i) {
                        receiveBuffer.add(data[i]);
                    }
                }
            }
        };

        this.appContext = context.getApplicationContext();
        this.reader = new ScannerConnection(context);
        levelStack.add(lockLevel);
    }

    /**
     * Polls every 5 ms, for up to timeoutMs, for a frame made of FF FF 40, a status byte, the
     * payload and a closing FF FF. It returns the payload, or an empty array on timeout, interrupt
     * or a lockLevel above 2. Example: FF FF 40 00 12 34 FF FF gives j = 6 and the payload {0x12,
     * 0x34}, and all eight bytes are removed.
     */
    private Byte[] takeFrame() {
        Byte[] frame = new Byte[0];

        long timeStart = System.currentTimeMillis();
        // i is the candidate frame start and survives across polls, so rejected bytes are not
        // rescanned; they are also never removed from the buffer.
        int i = 0;

        // At least seven bytes from i must be present before a frame is looked for.
        int FRAME_PREFIX = 7;

        while (System.currentTimeMillis() - timeStart < (long) timeoutMs) {

            try {
                Thread.sleep(5);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                return frame;
            }

            synchronized (receiveBuffer) {

                int bufferLen = receiveBuffer.size();

                if (lockLevel > 2) {
                    return frame;
                }

                if ((bufferLen - i) < FRAME_PREFIX) {
                    continue;
                }
                if (((Byte) receiveBuffer.get(i)) != (byte) 0xFF) {
                    i++;
                    continue;
                }
                // A second byte that is not FF cannot begin a header either, so both bytes are
                // skipped.
                if (((Byte) receiveBuffer.get(i + 1)) != (byte) 0xFF) {
                    i += 2;
                    continue;
                }
                // Only one step is taken here because i+1 and i+2 may still be the FF FF of a real
                // header.
                if (((Byte) receiveBuffer.get(i + 2)) != (byte) 0x40) {
                    i++;
                    continue;
                }

                // Searches for the FF FF terminator starting just after the status byte; if none
                // has arrived yet, the outer loop keeps waiting with i unchanged.
                for (int j = i + 4; j < (bufferLen - 1); j++) {
                    if (((Byte) receiveBuffer.get(j)) != (byte) 0xFF || ((Byte) receiveBuffer.get(j + 1)) != (byte) 0xFF) {
                        continue;
                    }

                    // A nonzero status byte still consumes the frame but returns it empty, which
                    // callers treat as no reply, so RetryTask resends the command.
                    if (((Byte) receiveBuffer.get(i + 3)) == 0) {
                        frame = new Byte[j - i - 4];
                        for (int k = 0; k < frame.length; ++k) {
                            frame[k] = (Byte) receiveBuffer.get(i + 4 + k);
                        }
                    }
                    // clear whole frame from buffer
                    receiveBuffer.subList(i, j + 2).clear();
                    return frame;
                }
            }
        }
        return frame;
    }

    /**
     * Copies up to isSpace bytes from the front of the buffer into buffer at offset, removes them
     * and returns the count. It waits up to timeoutMs for isSpace bytes, but gives up at once
     * while a runAtLevel command holds the buffer. An isSpace of 0 takes whatever is there now
     * without waiting; a negative isSpace, or an offset past the end, returns 0.
     */
    private int readBytes(byte[] buffer, int offset, int isSpace) {

        if (isSpace < 0 || offset >= buffer.length) {
            return 0;
        }

        int sleepPeriod = 5;
        long startTime = System.currentTimeMillis();

        Byte[] channelArray;
        while (System.currentTimeMillis() - startTime < (long) this.timeoutMs) {

            synchronized (this.receiveBuffer) {
                if (this.receiveBuffer.size() >= isSpace || this.lockLevel > 1) {
                    break;
                }

                // Polls faster, every 2 ms, once more than half the wanted bytes have arrived, for
                // example more than 5 of 10.
                sleepPeriod = this.receiveBuffer.size() > isSpace >> 1 ? 2 : 5;
            }

            try {
                Thread.sleep((long) sleepPeriod);
            } catch (InterruptedException ex) {
                // An interrupt is only printed, and the loop keeps waiting until the timeout.
                ex.printStackTrace();
            }
        }

        synchronized (this.receiveBuffer) {

            if (this.receiveBuffer.size() == 0 || this.lockLevel > 1) {
                return 0;
            }

            // Worked case: asking for 10 bytes with 4 buffered gives 4. With offset 18 in a
            // 20-byte array that is then cut to 2, leaving the other 2 bytes queued.
            if (isSpace == 0 || this.receiveBuffer.size() < isSpace) {
                isSpace = this.receiveBuffer.size();
            }

            if (isSpace > buffer.length - offset) {
                isSpace = buffer.length - offset;
            }

            // toArray keeps list order, so the first isSpace entries are the oldest bytes.
            channelArray = (Byte[]) this.receiveBuffer.toArray(new Byte[isSpace]);
            for (int i = 0; i < isSpace; ++i) {
                buffer[offset + i] = channelArray[i].byteValue();
            }
            this.receiveBuffer.subList(0, isSpace).clear();
        }

        return isSpace;
    }

    /**
     * Runs the task up to three times and returns the first result that differs from expected,
     * comparing arrays by content; when expected is null, it returns the first non-null result.
     * After three matching results it returns expected. attempts is never reset, so one instance
     * retries only three times in total, and each query here builds a new one.
     */
    private class RetryTask implements Task {
        private final Task task;
        private final Object expected;
        private int attempts;

        RetryTask(Task task, Object expected) {
            this.attempts = 0;
            this.task = task;
            this.expected = expected;
        }

        @Override
        public Object run() {
            for (; this.attempts < 3; ++this.attempts) {
                Object result = this.task.run();
                if (this.expected != null) {
                    if (this.expected instanceof Object[]) {
                        if (!Arrays.equals((Object[]) this.expected, (Object[]) result)) {
                            return result;
                        }
                    } else if (!this.expected.equals(result)) {
                        return result;
                    }
                } else if (result != null) {
                    return result;
                }
            }
            return this.expected;
        }
    }

    private interface Task {
        Object run();
    }

    // ==== implements Connection

    /**
     * Check whether the device is present
     */
    public boolean isDevicePresent() {
        // Rescans the USB device list on each call.
        return reader.isUsbPresent();
    }

    @Override
    public void setBaudRate(int arg0) {
    }

    @Override
    public Object getDispatcher() {
        return null;
    }

    @Override
    public int available() {
        // Always 0, however many bytes are buffered, so callers learn about data only through
        // read.
        return 0;
    }

    @Override
    public boolean isEnabled() {
        return reader.isScanning();
    }

    @Override
    public int reset() {
        return 0;
    }

    @Override
    public boolean open() throws ParamStoreException {

        if (started) {
            return true;
        }

        started = reader.openManager();
        if (started) {
            reader.setDataListener(this.readCallback);
        }
        return started;
    }

    @Override
    public void clear() {
        synchronized (receiveBuffer) {
            long startTime = System.currentTimeMillis();
            while (System.currentTimeMillis() - startTime < 500) {
                receiveBuffer.clear();
            }
        }
    }

    @Override
    public int getType() {
        return ReaderUtil.getType(this);
    }

    @Override
    public void close() {
        if (started) {
            reader.disconnect();
            started = false;
        }
    }

    @Override
    public boolean isReady() {
        return reader.isReady();
    }

    @Override
    public void setReadTimeout(int arg0) {
    }

    /**
     * Passes its second argument on as the buffer offset and its third as the wanted byte count,
     * so the wait is always timeoutMs.
     */
    @Override
    public int read(byte[] buffer, int isSpace, int timeout) {
        return readBytes(buffer, isSpace, timeout);
    }

    @Override
    public void setWriteTimeout(int arg0) {
    }

    @Override
    public String getPortName() {
        return reader.getPortName();
    }

    // ==== methods

    public void closeReader() {
        started = false;
        reader.disconnect();
    }

    /**
     * Returns false on either send failure, including when no session is connected yet.
     */
    public boolean sendInit() {
        byte[] bytes = CommandBytes.init();
        try {
            reader.sendData(bytes);
            return true;
        } catch (UnsupportedPropertyException ex) {
            ex.printStackTrace();
        } catch (IOException e) {}
        return false;
    }

    public DeviceInfo getDeviceInfo() {
        return reader.findUsbDevice();
    }

    /**
     * Runs inside runAtLevel(2), so if another command already holds the buffer it returns 0
     * without sending anything. The result is the sum of the payload bytes as signed values:
     * {0x01, 0x02} gives 3, a byte 0xFF counts as -1, and no reply gives 0.
     */
    public int queryChecksum() {

        final byte[] command = CommandBytes.queryChecksum();

        // With timeoutMs at 1000, three empty replies take about three seconds before the empty
        // fallback is returned.
        Byte[] results = (Byte[]) runAtLevel(2, new RetryTask(new Task() {
            @Override
            public Byte[] run() {
                try {
                    reader.sendData(command);
                } catch (UnsupportedPropertyException ex) {
                    ex.printStackTrace();
                } catch (IOException ignored) { }
                return takeFrame();
            }
        }, new Byte[0]), new Byte[0]);

        int checksum = 0;
        for (Byte b : results) {
            checksum += b;
        }

        return checksum;
    }

    /**
     * Uses the same send, retry and signed byte sum as queryChecksum, returned as decimal text; no
     * reply gives "0".
     */
    public String queryStatusText() {

        final byte[] command = CommandBytes.queryStatus();

        Byte[] results = (Byte[]) runAtLevel(2, new RetryTask(new Task() {
            @Override
            public Byte[] run() {
                try {
                    reader.sendData(command);
                } catch (UnsupportedPropertyException ex) {
                    ex.printStackTrace();
                } catch (IOException ignored) { }
                return takeFrame();
            }
        }, new Byte[0]), new Byte[0]);

        int state = 0;
        for (Byte b : results) {
            state += b;
        }

        return String.valueOf(state);
    }

    /**
     * Returns the empty string when another command holds the buffer, or when all three tries
     * convert to the empty string.
     */
    public String readTagId() {
        final byte[] command = CommandBytes.readTagId();

        return (String) runAtLevel(2, new RetryTask(new Task() {
            @Override
            public String run() {
                try {
                    reader.sendData(command);
                } catch (UnsupportedPropertyException ex) {
                    ex.printStackTrace();
                } catch (IOException ignored) { }
                return ScanTiming.toText(takeFrame());
            }
        }, ""), "");
    }

    /**
     * Same send, retry and fallback pattern as readTagId, using the barcode command.
     */
    public String readBarcode() {
        final byte[] command = CommandBytes.readBarcode();

        return (String) runAtLevel(2, new RetryTask(new Task() {
            @Override
            public String run() {
                try {
                    reader.sendData(command);
                } catch (UnsupportedPropertyException ex) {
                    ex.printStackTrace();
                } catch (IOException ignored) { }
                return ScanTiming.toText(takeFrame());
            }
        }, ""), "");
    }

    /**
     * Same send, retry and fallback pattern as readTagId, using the serial command.
     */
    public String readSerial() {
        final byte[] command = CommandBytes.readSerial();

        return (String) runAtLevel(2, new RetryTask(new Task() {
            @Override
            public String run() {
                try {
                    reader.sendData(command);
                } catch (UnsupportedPropertyException ex) {
                    ex.printStackTrace();
                } catch (IOException ignored) { }
                return ScanTiming.toText(takeFrame());
            }
        }, ""), "");
    }

    /**
     * With no reply it returns RFID without touching the session. Otherwise a payload sum of 1
     * means RFID and any other sum means BARCODE, and that mode is applied to the session before
     * it is returned.
     */
    public TriggerMode readTriggerMode() {

        final byte[] command = CommandBytes.readTriggerMode();

        Byte[] results = (Byte[]) runAtLevel(2, new RetryTask(new Task() {
            @Override
            public Byte[] run() {
                try {
                    reader.sendData(command);
                } catch (UnsupportedPropertyException ex) {
                    ex.printStackTrace();
                } catch (IOException ignored) { }
                return takeFrame();
            }
        }, new Byte[0]), new Byte[0]);

        if (results.length == 0) {
            return TriggerMode.RFID;
        }

        int mode = 0;
        for (Byte b : results) {
            mode += b;
        }
        this.reader.applyTrigger(mode == 1 ? TriggerMode.RFID : TriggerMode.BARCODE);
        return mode == 1 ? TriggerMode.RFID : TriggerMode.BARCODE;
    }

    /**
     * RFID is sent as 1 and any other mode as 0. An IOException on send returns before the session
     * is told; an UnsupportedPropertyException is only printed, and the session is still told the
     * mode.
     */
    public void setTriggerMode(TriggerMode triggerMode) {
        // send command to the reader only after it answered the probe
        if (responseReceived) {

            byte[] command = CommandBytes.triggerMode(triggerMode == TriggerMode.RFID ? 1 : 0);
            try {
                reader.sendData(command);
            } catch (UnsupportedPropertyException ex) {
                ex.printStackTrace();
            } catch (IOException ignored) {
                return;
            }
        }
        this.reader.notifyTrigger(triggerMode);
    }

    /**
     * ScannerConnection drops the registration while no session exists.
     */
    public void registerListener(String appName, ScanCallback callback) {
        reader.registerCallback(appName, callback);
    }

    /**
     * @param data   bytes to send
     * @param offset offset of the first byte in data
     * @param count  sending count of bytes
     */
    @Override
    public int write(byte[] data, int offset, int count) {
        // Returns 0 on success rather than the byte count, and -1 on an IOException. An offset and
        // count outside data make System.arraycopy throw, and a negative count fails when the
        // array is allocated.
        byte[] buffer = new byte[count];
        System.arraycopy(data, offset, buffer, 0, count);
        try {
            this.reader.sendData(buffer);
        } catch (UnsupportedPropertyException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            return -1;
        }

        return 0;
    }

    public void writeRaw(byte[] data) {
        try {
            this.reader.sendData(data);
        } catch (UnsupportedPropertyException ex) {
            ex.printStackTrace();
        } catch (IOException ignored) { }
    }

    public void sendCommand(byte[] command) {
        try {
            reader.sendData(command);
        } catch (UnsupportedPropertyException ex) {
            ex.printStackTrace();
        } catch (IOException ignored) { }
    }

    /**
     * Clears both flags first, so a failed probe also blocks setBuzzer and device-side trigger
     * changes until a later probe succeeds. No reply, or another command holding the buffer,
     * throws ReaderException; otherwise a payload sum of 1 means RFID is present.
     */
    public boolean probeRfid() throws ReaderException {

        responseReceived = false;
        rfidDetected = false;

        final byte[] command = CommandBytes.probeRfid();

        Byte[] results = (Byte[]) runAtLevel(2, new RetryTask(new Task() {
            @Override
            public Byte[] run() {
                try {
                    reader.sendData(command);
                } catch (UnsupportedPropertyException ex) {
                    ex.printStackTrace();
                } catch (IOException ignored) { }
                return takeFrame();
            }
        }, new Byte[0]), new Byte[0]);

        if (results.length == 0) {
            throw new ReaderException();
        }
        int availability = 0;
        for (Byte b : results) {
            availability += b;
        }

        responseReceived = true;
        rfidDetected = availability == 1;
        return availability == 1;
    }

    /**
     * Requires a probe reply first. An IOException becomes a ReaderException, but an
     * UnsupportedPropertyException is only printed and the call returns normally.
     */
    public void setBuzzer(boolean enable) throws ReaderException {

        if (!responseReceived) {
            throw new ReaderException();
        }

        byte[] command = CommandBytes.buzzer(enable);
        try {
            reader.sendData(command);
        } catch (UnsupportedPropertyException ex) {
            ex.printStackTrace();
        } catch (IOException ignored) {
            throw new ReaderException();
        }
    }

    public void setScanParams(boolean isPerformed, int interval, int period) {
        // Each int is cast to a byte, keeping only its low 8 bits: an interval of 200 is sent as
        // -56 and 300 as 44.
        byte[] command = CommandBytes.scanParams((byte) (isPerformed ? 1 : 0), (byte) interval, (byte) period);
        try {
            reader.sendData(command);
        } catch (UnsupportedPropertyException ex) {
            ex.printStackTrace();
        } catch (IOException ignored) { }
    }

    /**
     * Runs task with lockLevel raised to level, or returns fallback at once if the current level
     * is already at or above it, so two commands never wait on the buffer together. The task runs
     * outside the lock, so the data callback can keep filling the buffer. Afterwards the entry at
     * the front of levelStack is taken and restored only if lockLevel still equals level.
     */
    private Object runAtLevel(int level, Task task, Object fallback) {

        synchronized (receiveBuffer) {
            if (this.lockLevel >= level) {
                return fallback;
            }
            levelStack.add(this.lockLevel);
            lockLevel = level;
        }
        Object result = task.run();

        synchronized (receiveBuffer) {

            int previousLevel = (int) levelStack.remove(0);
            if (lockLevel == level) {
                lockLevel = previousLevel;
            }
        }

        return result;
    }

    /**
     * Stores a setting under the given key
     */
    @Override
    public boolean setParam(String index, Object value) {
        // Always reports success; HashMap accepts a null key or value.
        settings.put(index, value);
        return true;
    }

    @Override
    public int getStatus() {
        // -1 when no session exists.
        return reader.getState();
    }

    @Override
    public Object getParam(String index) {
        // A missing key and a key stored with null both give null.
        if (settings.containsKey(index)) {
            return settings.get(index);
        }
        return null;
    }
}
