/*
 * Builds an AbstractRfidReader2 whose engine either opens its own link from a context and address
 * string or talks through a supplied Connection wrapped in ReaderChannel. ReaderChannel runs one
 * polling thread that reads bytes from the Connection and hands them to its CommListeners, and it
 * reports each write to those listeners too. writeFreqTable packs the chosen frequencies into a
 * bitmap after the device number and sends it when the Connection is a BLE reader or a ScanReader.
 * Instances come from ReaderBuilder, which prefers a Connection over an address.
 */
package com.honeywell.rfidservice.rfid;

import android.content.Context;

import com.honeywell.rfidservice.DeviceConfig;
import com.honeywell.rfidservice.utils.ByteUtils;

import java.util.List;

import app.channel.AbstractChannel;
import app.channel.ChannelListener;
import rfid.comm.Connection;
import rfid.comm.InitMode;
import rfid.comm.ParamStoreException;
import app.listener.CommListener;
import app.log.Log2;
import pelbero.reader2.ParamKey;
import app.rfid.ReaderException;
import app.rfid.RfidReader2;
import scan.rfid.ScanReader;

public class BleRfidReader extends AbstractRfidReader2 {

    /**
     * Turns on extra per-listener debug logging in the polling thread.
     */
    static boolean verbose = false;
    /**
     * Holds the ReaderChannel when built from a Connection and is null when built from an address,
     * so the Connection-specific checks below are skipped in the address case.
     */
    private final ChannelListener channel;
    /**
     * Time of the last flash write that was not throttled. writeFreqTable drops calls that come
     * within 50 ms of it.
     */
    private long lastWriteTime = 0;

    /**
     * The first element of the params array chooses how buildConfig reads the rest: CONTEXT_MAC
     * expects a Context and then an address String, and INF_COMMUNICATION expects a Connection.
     */
    enum ConstructorType {
        CONTEXT_MAC,

        INF_COMMUNICATION
    }

    @Override
    protected RfidReader2 buildConfig(Object... params) {
        // The casts rely on the argument order set by the private constructors; any other order
        // throws ClassCastException.
        switch ((ConstructorType) params[0]) {
            case CONTEXT_MAC:
                RfidReader2.Builder builder = new RfidReader2.Builder()
                        .withAddress((String) params[2])
                        .withContext((Context) params[1]);

                return builder.build();

            case INF_COMMUNICATION:
                ReaderChannel reader = new ReaderChannel();
                reader.setReader((Connection) params[1]);
                // Hands the channel back through the base class state slot, because this runs
                // inside the super constructor before channel can be assigned.
                setState(reader);
                RfidReader2.Builder bulder = new RfidReader2.Builder()
                        .withCommunicator(reader);

                return bulder.build();
        }
        // Reached only for a constant with no case; the base class then falls back to its
        // do-nothing engine.
        return null;
    }

    @Override
    public boolean startInventory(String epcPrefix, final ProgressCallback prog, boolean fastMode) {
        // A Connection whose INIT_MODE parameter is not InitMode.Update makes inventory return
        // false without calling the engine. Address-based readers skip this check.
        if (channel != null && channel instanceof  ReaderChannel) {
            Integer mode = (Integer) ((ReaderChannel) channel).getReader().getParam(ParamKey.INIT_MODE);
            if (mode != InitMode.Update.getValue()) {
                return false;
            }
        }
        return super.startInventory(epcPrefix, prog, fastMode);
    }

    static class ReaderChannel extends AbstractChannel {

        private Connection reader;
        private Thread readerThread;
        private volatile boolean running = false;
        /**
         * How long the poll thread sleeps after a pass that read nothing: 10 ms in fast mode and
         * 50 ms otherwise.
         */
        private long pollIntervalMs = 50;

        @Override
        public void release() {
            // Stops and joins the poll thread before dropping the Connection, then clears the
            // listeners under the same monitor the dispatch loop uses.
            stopReading();
            reader = null;
            synchronized (this) {
                listeners.clear();
            }
        }

        @Override
        public void stopReading() {
            // Does nothing when not running. Clearing the flag first lets the loop exit, then the
            // stop parameter is sent and the thread gets up to 2 s to finish.
            if (running) {
                running = false;
                try {
                    try {
                        reader.setParam("command_stop_revd", 0);
                    } catch (ParamStoreException e) {
                        Log2.logError(e);
                    }
                    readerThread.join(2000);
                } catch (InterruptedException e) {
                    Log2.logError(e);
                }
            }
        }

        @Override
        public void startReading() {

            final int MIN_BUFFER_SIZE = 64;

            // One poll thread at a time: a second one would hand on the bytes out of order.
            if (running) {
                return;
            }
            running = true;

            readerThread = new Thread(new Runnable() {

                @Override
                public void run() {
                    byte[] buf = new byte[MIN_BUFFER_SIZE];
                    long starvingTs = 0;

                    while (running) {
                        try {
                            // Shrink the buffer back after 2 s without data, otherwise
                            // halve or double it to follow the amount available.
                            int cnt = reader.available();
                            // Shrinks the buffer only after more than 2000 ms of back-to-back
                            // empty polls; any data resets the timer.
                            if (cnt == 0) {
                                if (0 == starvingTs) {
                                    starvingTs = System.currentTimeMillis();
                                } else {
                                    if (System.currentTimeMillis() - starvingTs > 2000) {
                                        if (MIN_BUFFER_SIZE != buf.length) {
                                            buf = new byte[MIN_BUFFER_SIZE];
                                        }
                                    }
                                }
                            } else if (cnt > 0) {
                                starvingTs = 0;
                                // Resizes by one step per pass. For example, a 64-byte buffer with
                                // 200 available grows to 128; with 300 available next time it
                                // grows to 256; later, 20 available halves it to 128. The buffer
                                // can therefore be smaller than the count for a while.
                                if (cnt < (buf.length >> 1)) {
                                    if (buf.length > MIN_BUFFER_SIZE) {
                                        buf = new byte[buf.length >> 1];
                                        starvingTs = 0;
                                    }
                                }
                                else if (cnt > (buf.length << 1)) {
                                    buf = new byte[buf.length << 1];
                                    starvingTs = 0;
                                }
                            }

                            // A positive result is taken as the number of valid bytes at the start
                            // of buf.
                            int bytesWrite = reader.read(buf, 0, 0);
                            if (bytesWrite > 0) {
                                Log2.d("HonBleReader", "Read: " + ByteUtils.bytes2HexStr_v3(buf, 0, bytesWrite, " "));
                                // The same buf array is reused on the next pass, so a listener
                                // that keeps the bytes must copy them inside onReceived.
                                synchronized (ReaderChannel.this) {
                                    if (BleRfidReader.verbose) {
                                        Log2.d("HonBleReader", "Listener size: " + listeners.size());
                                    }
                                    for (CommListener listener : listeners) {
                                        if (BleRfidReader.verbose) {
                                            Log2.d("HonBleReader", "Listener " + listener + " handling recv data");
                                        }
                                        listener.onReceived(buf, bytesWrite);
                                    }
                                }
                            }
                            else {
                                try {
                                    // Sleeps only after an empty read. An interrupt is logged and
                                    // the loop goes on; only clearing running stops it.
                                    Thread.sleep(pollIntervalMs);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }

                        } catch (ParamStoreException e) {
                            // A failed poll is printed and the loop retries at once, without
                            // sleeping.
                            e.printStackTrace();
                        }
                    }
                }
            });

            readerThread.start();
        }

        @Override
        public void writeData(byte[] pkey) throws ReaderException {
            try {
                // A result of 0 counts as success and listeners get notifyData. Any other value
                // sends them the bytes with a write-failure note, and the call itself does not
                // throw.
                int n = reader.write(pkey, 0, pkey.length);
                Log2.d("HonBleReader", "Write: " + ByteUtils.bytes2HexStr_v3(pkey, " "));
                if (n != 0){
                    synchronized (this) {
                        for (CommListener listener : listeners) {
                            listener.notifyStringData(pkey, "Write failure");
                        }
                    }
                } else {
                    synchronized (this) {
                        for (CommListener listener : listeners) {
                            listener.notifyData(pkey);
                        }
                    }
                }
            } catch (ParamStoreException e) {
                Log2.logError(e);
                // Connection failures reach the engine as ReaderException with the same message.
                throw new ReaderException(e.getMessage());
            }
        }

        @Override
        public void setFastPolling(boolean fast) {
            if (fast) {
                pollIntervalMs = 10;
            }
            else {
                pollIntervalMs = 50;
            }
        }

        @Override
        public int getStatus() {
            // A local copy keeps a concurrent release from nulling the field between the check and
            // the call. -1 means there is no Connection.
            Connection reader = this.reader;
            return null == reader ? -1 : reader.getStatus();
        }

        private Connection getReader() {
            return reader;
        }

        public void setReader(Connection reader) {
            this.reader = reader;
        }
    }

    @Override
    protected void writeFreqTable(final List<Integer> freqTable) {
        Log2.d("HonBleReader", "======== writeFreqsToFlash() ========");

        long now = System.currentTimeMillis();
        // Drops a call that comes within 50 ms of the last accepted one. For example,
        // applyFrequencies followed at once by another flash write sends only the first table.
        if (now - lastWriteTime < 50)
            return;
        lastWriteTime = now;

        int[] freqs = getModelFreqTable(engine.getReaderModel());

        // Rounds up to whole bytes: 50 frequencies give 50>>>3 = 6, plus 1 for the remainder 50&7
        // = 2, so 7 bitmap bytes and an 8-byte buffer.
        int n = freqs.length >>> 3;
        if ((freqs.length & 7) != 0)
            n += 1;

        // First byte holds the device number, followed by one bit per supported frequency.
        byte[] buf = new byte[1 + n];
        // Only the low 8 bits of the device number are stored.
        buf[0] = (byte) DeviceConfig.deviceNumber;

        for (int i = 0; i < freqs.length; ++i) {
            int freq = freqs[i];
            boolean found = false;
            for (Integer freqInTable : freqTable) {
                if (freqInTable == freq) {
                    found = true;
                    break;
                }
            }
            // Bit i of the model table goes to byte 1 + i/8 at bit i%8, least significant first.
            // For example, i = 10 sets 0x04 in buf[2].
            int idx = 1 + (i >>> 3);
            int pos = i & 7;
            if (found) {
                Log2.d("HonBleReader", "Found freq: " + freq + "    array idx : " + idx + "    byte offset : " + pos);
                buf[idx] = (byte) (buf[idx] | (0x01 << pos));
            }
        }

        // Bytes are sent only over the Bluetooth link or ScanReader. Any other connection, or none,
        // results in just the log line below.
        if (null != channel && channel instanceof ReaderChannel ) {
            Connection reader = ((ReaderChannel)channel).getReader();
            if (reader instanceof rfid.ble.BleRfidReader){
                ((rfid.ble.BleRfidReader) reader).sendBytes(buf);
            } else if (reader instanceof ScanReader){
                ((ScanReader) reader).writeRaw(buf);
            }
        }

        // The buffer is logged in every case, whether or not it was sent.
        Log2.logBytes("HonBleReader", buf);
    }

    private BleRfidReader(Context context, String address) {
        super(context, ConstructorType.CONTEXT_MAC, context, address);
        this.channel = null;
    }

    private BleRfidReader(Context context, Connection readerChannel) {
        super(context, ConstructorType.INF_COMMUNICATION, readerChannel);
        // Takes the channel that buildConfig parked in the state slot, then clears the slot so it
        // holds no reference.
        this.channel = (ChannelListener) getState();
        setState(null);
    }

    public static class ReaderBuilder {
        private Context    context;
        private Connection reader;
        private String mac;

        public ReaderBuilder setContext(Context context) {
            this.context = context;
            return this;
        }

        public ReaderBuilder setReader(Connection reader) {
            this.reader = reader;
            return this;
        }

        public ReaderBuilder setMac(String mac) {
            this.mac = mac;
            return this;
        }

        /**
         * A Connection wins when both are set. Otherwise the address path is used, even if mac was
         * never set.
         */
        public AbstractRfidReader2 build() {
            if (null != reader) {
                return new BleRfidReader(context, reader);
            } else {
                return new BleRfidReader(context, mac);
            }
        }
    }

    /**
     * No extra resources; the base class release already disconnects and releases the engine.
     */
    @Override
    protected void releaseResources() {
    }
}
