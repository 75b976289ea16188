package pelbero.reader2;

import com.honeywell.rfidservice.RfidFirmwareUpdateListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.SneakyThrows;
import pelbero.reader.ReaderSession;
import rfid.comm.Connection;

/**
 * The handle of every module but MT100_ONEANTS: the serial SLR modules, run through their driver
 * (pelbero.reader.RfidReader2). Tags are read with the module's quick read; the driver has no tag
 * memory commands, so those operations are refused.
 */
public class RfidReaderAdapter extends RfidReader2 {
    private final EventDispatcher events = new EventDispatcher();
    private pelbero.reader.RfidReader2 driver;
    private Connection connection;
    private volatile boolean reading;
    private Thread readThread;

    @Override
    public void close() {
        stopReading();
    }

    @Override
    public EventDispatcher getEventSource() {
        return events;
    }

    @Override
    protected void configure(ModuleType moduleType, Connection paramStore) {
        connection = paramStore;
        driver = new pelbero.reader.RfidReader2(paramStore);
        clearParameters();
        registerParameter(ParamKey.REGION, RegionCode.class, null, true, new Converter() {
            @Override
            @SneakyThrows
            public Object read(Object value) {
                return driver.getRegion();
            }

            @Override
            @SneakyThrows
            public Object write(Object value) {
                driver.setRegion((RegionCode) value, false);
                return value;
            }
        });
        registerParameter(ParamKey.FREQUENCIES, int[].class, null, true, new Converter() {
            @Override
            @SneakyThrows
            public Object read(Object value) {
                return driver.getFrequencies();
            }

            @Override
            @SneakyThrows
            public Object write(Object value) {
                driver.setFrequencies((int[]) value, false);
                return value;
            }
        });
        registerParameter(ParamKey.READ_POWER, Integer.class, null, true, new PowerConverter(1));
        registerParameter(ParamKey.WRITE_POWER, Integer.class, null, true, new PowerConverter(2));
    }

    /** One antenna's read (1) or write (2) power, as the module reports antenna, read, write and maximum. */
    private class PowerConverter implements Converter {
        private final int index;

        PowerConverter(int index) {
            this.index = index;
        }

        @Override
        @SneakyThrows
        public Object read(Object value) {
            return (int) driver.getAntennaPower()[index];
        }

        @Override
        @SneakyThrows
        public Object write(Object value) {
            short[] powers = driver.getAntennaPower();
            powers[index] = ((Integer) value).shortValue();
            driver.setAntennaPower(new short[] {powers[1]}, new short[] {powers[2]}, new short[] {powers[3]}, false);
            return value;
        }
    }

    @Override
    @SneakyThrows
    protected void stop() {
        reading = false;
        if (readThread != null) {
            readThread.join();
        }
    }

    /** Reads on a thread of its own for timeout ms, or until stopped, and hands the tags on as events. */
    @Override
    protected void readFor(final int timeout) {
        reading = true;
        readThread = new Thread(new Runnable() {
            @Override
            public void run() {
                quickRead(timeout, true);
            }
        });
        readThread.start();
    }

    /** The tags a quick read of timeout ms finds, each once. */
    @Override
    protected TagRecord[] doInventory(long timeout) {
        reading = true;
        return quickRead(timeout, false);
    }

    @SneakyThrows
    private TagRecord[] quickRead(long timeout, boolean dispatch) {
        Map<String, TagRecord> found = new LinkedHashMap<>();
        ReaderSession.DataBuffer received = new ReaderSession.DataBuffer();
        long end = System.currentTimeMillis() + timeout;
        driver.startQuickRead((short) 0, (byte) 0, (short) 0, new ArrayList(), new ArrayList(), new ArrayList());
        long stopBy = 0; // once the stop is sent, the frames sent before its answer are read until then
        try {
            while (stopBy == 0 || System.currentTimeMillis() < stopBy) {
                Thread.sleep(20);
                if (stopBy == 0 && !(reading && System.currentTimeMillis() < end)) {
                    driver.stopQuickRead(true);
                    stopBy = System.currentTimeMillis() + received.timeout;
                }
                if (received.writeIndex == 0) {
                    received.startTime = System.currentTimeMillis();
                }
                received.writeIndex += connection.read(received.bytes, received.writeIndex,
                        received.bytes.length - received.writeIndex);
                pelbero.reader.RfidReader2.TagResponse response = driver.new TagResponse(received);
                TagRecord[] tags = new TagRecord[response.getTagCount()];
                for (int i = 0; i < tags.length; i++) {
                    pelbero.reader.RfidReader2.TagInfo tag = response.getTag(i);
                    tags[i] = new TagRecord(tag.getEpc(), tag.getCrc(), tag.getPc(), tag.getAntenna(), 1, tag.getRssi(), 0,
                            new Date(), 0);
                    found.putIfAbsent(tags[i].getEpc().getHex(), tags[i]);
                }
                if (dispatch && tags.length > 0) {
                    events.dispatch(new ReaderEvent(tags));
                }
                if (response.quickStopped) {
                    break;
                }
            }
        } finally {
            reading = false;
            if (stopBy == 0) {
                driver.stopQuickRead(true);
            }
        }
        return found.values().toArray(new TagRecord[0]);
    }

    @Override
    @SneakyThrows
    protected void doUpdateFirmware(String path, RfidFirmwareUpdateListener listener) {
        driver.flashFirmwareWithListener(path, events, config.moduleModel, listener);
    }

    @Override
    protected void doWriteTag(TagTarget tag, int data) throws RfidException {
        throw unsupported();
    }

    @Override
    @SneakyThrows
    protected void doLockTag(TagTarget tag, MemoryBank bank, int newPerms, short[] passwords) {
        throw unsupported();
    }

    @Override
    protected void doKillTag(TagTarget tag, FlagBase command) throws RfidException {
        throw unsupported();
    }

    @Override
    @SneakyThrows
    protected short[] doReadTagData(TagTarget tag, MemoryBank bank, int address, int count) {
        throw unsupported();
    }

    private static ErrorCodeException unsupported() {
        return new ErrorCodeException(RfidException.ErrorType.OPFAILED_EORROR, "Unsupported");
    }
}
