/*
 * Abstract base for reader handles. open reads the communication mode and module model from a
 * Connection, builds a ReaderConfig builder, and maps mainboard, model and antenna count to a
 * ModuleType. create then picks the concrete subclass, configures it and subscribes the static
 * handlers to its event source. Tag arrays and other objects from any reader fan out through
 * static listener sets shared by all instances. Public tag and parameter operations delegate to
 * abstract do-methods or to a per-instance map of named parameters. paramStore, portName and
 * moduleType are static, so each open or create overwrites them for every handle.
 */
package pelbero.reader2;

import com.honeywell.rfidservice.RfidFirmwareUpdateListener;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;
import rfid.ble.BleRfidReader;
import rfid.comm.Connection;
import rfid.comm.InitMode;
import rfid.comm.ParamStoreException;
import scan.rfid.ScanReader;
import rfid.protocol.ScanTiming;

public abstract class RfidReader2
{
    // Static event handlers and listener lists
    static ReaderEventListener eventHandler;
    /**
     * Shared by every reader. LinkedHashSet keeps registration order and drops duplicates, and the
     * synchronized wrapper guards add and toArray.
     */
    protected static Set tagListeners;
    protected static Set objectListeners;
    static ObjectListener objectHandler;

    /**
     * Written by each successful create, so it holds only the most recent reader's value.
     */
    static String portName;
    static ModuleType moduleType;

    /**
     * Static even though open assigns it through a handle, so every handle sees the last store
     * passed to open. create alone never sets it.
     */
    private static Connection paramStore;


    /**
     * Maps lower-cased parameter names to ParameterEntry. It is null until registerParameter first
     * runs, and again after clearParameters.
     */
    Map params;
    ReaderConfig.ReaderConfigBuilder config;
    /**
     * Set by open to the slot ordinal plus one.
     */
    int antennaCount;

    TimestampRing failureWindow;
    TimestampRing longWindow;
    TimestampRing commandWindow;

    static {
        eventHandler = new ReaderEventListener() {
            @Override
            public void onEvent(ReaderEvent event) {
                // The class check is exact: only TagRecord[] sources reach the tag listeners, and
                // any other event source is dropped.
                if (event.getSource().getClass() == TagRecord[].class) {
                    RfidReader2.notifyTags((TagRecord[]) event.getSource());
                }
            }
        };
        tagListeners = Collections.synchronizedSet(new LinkedHashSet());
        objectListeners = Collections.synchronizedSet(new LinkedHashSet());
        // Every object, whatever its type, goes to all object listeners.
        objectHandler = new ObjectListener() {
            @Override
            public void onObject(Object source) {
                RfidReader2.notifyObjects(source);
            }
        };
    }

    public RfidReader2() {
        // Slot counts and time spans are 3 in 60 seconds, 2 in 3600 seconds and 10 in 60 seconds.
        failureWindow = new TimestampRing(3, 60);
        longWindow = new TimestampRing(2, 3600);
        commandWindow = new TimestampRing(10, 60);
    }

    /**
     * SneakyThrows lets the checked exceptions rethrown below escape although create declares
     * none. The module type alone picks the subclass: MT100_ONEANTS gets UhfReader, every other
     * type gets RfidReaderAdapter.
     */
    @SneakyThrows
    public static RfidReader2 create(String port, ModuleType type, Connection device) {
        RfidReader2 handle;
        if (type == ModuleType.MT100_ONEANTS) {
            handle = new UhfReader();
        } else {
            handle = new RfidReaderAdapter();
        }

        // portName and moduleType change only after configure succeeds. A ParamStoreException or
        // RfidException from configure or from listener registration closes the half-built handle
        // before being rethrown; other exceptions leave it open.
        try {
            handle.configure(type, device);
            portName = port;
            moduleType = type;
            handle.getEventSource().addEventListener(eventHandler);
            handle.getEventSource().addObjectListener(objectHandler);
            return handle;
        } catch (ParamStoreException e) {
            handle.close();
            throw e;
        } catch (RfidException e) {
            handle.close();
            throw e;
        }
    }

    // Resolves the module type from the mainboard, the module model and the antenna count.
    public static RfidReader2 open(AntennaSlot index, Connection paramStore) throws RfidException {
        ReaderConfig.ReaderConfigBuilder config;
        ModuleType moduleType;
        String port;
        ReaderConfig.ModuleModel model;

        // Placeholder type used by the Init and Update paths until the mapping below replaces it.
        moduleType = ModuleType.M5E_NA7_ONEANTS;
        port = paramStore.getPortName();
        config = new ReaderConfig.ReaderConfigBuilder();
        // COMM_MODE must be present as an Integer, or the unboxing throws NullPointerException.
        // Init builds a fresh config on the serial mainboard, so only the serial branch below can
        // follow it.
        if (((Integer) paramStore.getParam(ParamKey.COMM_MODE)).intValue() == InitMode.Init.getValue()) {
            config.mainboardType = ReaderConfig.MainboardType.MAINBOARD_SERIAL;
            config.moduleType = moduleType;
            config.moduleModel = (ReaderConfig.ModuleModel) paramStore.getParam(ParamKey.MODULE_MODEL);
        }

        else if (((Integer) paramStore.getParam(ParamKey.COMM_MODE)).intValue() == InitMode.Update.getValue()) {
            config = ReaderConfig.loadForUpdate(paramStore);
            config.moduleType = moduleType;
        }

        else {
            config = ReaderConfig.load(paramStore);
        }
        // The extra settings default to false and 0, and take the stored values only when the
        // store holds them.
        config.extraFlag = false;
        config.extraValue = 0;
        if (paramStore.getParam(ParamKey.EXTRA_FLAG) != null)
            config.extraFlag = (Boolean) paramStore.getParam(ParamKey.EXTRA_FLAG);
        if (paramStore.getParam(ParamKey.EXTRA_VALUE) != null)
            config.extraValue = (Integer) paramStore.getParam(ParamKey.EXTRA_VALUE);

        // The config is stored before its module type is resolved; the final type is written into
        // the same builder afterwards.
        paramStore.setParam(ParamKey.READER_CONFIG, config);
        if (config.mainboardType == ReaderConfig.MainboardType.MAINBOARD_ARM7 || config.mainboardType == ReaderConfig.MainboardType.MAINBOARD_WIFI) {
            model = config.moduleModel;
            if (model == ReaderConfig.ModuleModel.MODOULE_M5E) {
                // The ordinal plus one is the antenna count. The third slot, ordinal 2, means
                // three antennas, which the ARM7 or WIFI M5E branch doesn't accept, so it throws.
                if (index.ordinal() + 1 == 2 || index.ordinal() + 1 == 1) {
                    moduleType = ModuleType.M5E_A7_TWOANTS;
                } else if (index.ordinal() + 1 == 4) {
                    moduleType = ModuleType.M5E_A7_FOURANTS;
                } else {
                    throw new ErrorCodeException(RfidException.ErrorType.PARAMS_EORROR, "Error params");
                }
            } else {
                if (model != ReaderConfig.ModuleModel.MODOULE_M6E) {
                    throw new ErrorCodeException(RfidException.ErrorType.PARAMS_EORROR, "Error params");
                }
                if (index.ordinal() + 1 == 4 || index.ordinal() + 1 == 1) {
                    moduleType = ModuleType.M6E_A7_FOURANTS;
                } else {
                    throw new ErrorCodeException(RfidException.ErrorType.PARAMS_EORROR, "Error params");
                }
            }
        } else if (config.mainboardType == ReaderConfig.MainboardType.MAINBOARD_SERIAL) {
            model = config.moduleModel;
            if (model == ReaderConfig.ModuleModel.MODOULE_M5E) {
                if (index.ordinal() + 1 == 2 || index.ordinal() + 1 == 1) {
                    moduleType = ModuleType.M5E_NA7_TWOANTS;
                } else if (index.ordinal() + 1 == 4) {
                    moduleType = ModuleType.M5E_NA7_FOURANTS;
                } else if (index.ordinal() + 1 == 3) {
                    moduleType = ModuleType.M5E_NA7_THREEANTS;
                } else {
                    throw new ErrorCodeException(RfidException.ErrorType.PARAMS_EORROR, "Error params");
                }
            } else if (model == ReaderConfig.ModuleModel.MODOULE_M5E_C) {
                if (index.ordinal() + 1 == 1) {
                    moduleType = ModuleType.M5E_NA7_ONEANTS;
                } else {
                    throw new ErrorCodeException(RfidException.ErrorType.PARAMS_EORROR, "Error params");
                }
            } else if (model == ReaderConfig.ModuleModel.MODOULE_M6E) {
                if (index.ordinal() + 1 == 4 || index.ordinal() + 1 == 1) {
                    moduleType = ModuleType.M6E_A7_FOURANTS;
                } else {
                    throw new ErrorCodeException(RfidException.ErrorType.PARAMS_EORROR, "Error params");
                }
            } else if (model == ReaderConfig.ModuleModel.MODOULE_R902_M1S) {
                if (index.ordinal() + 1 == 1) {
                    moduleType = ModuleType.MT100_ONEANTS;
                } else {
                    throw new ErrorCodeException(RfidException.ErrorType.PARAMS_EORROR, "Error params");
                }
            } else if (model == ReaderConfig.ModuleModel.MODOULE_R902_M2S) {
                if (index.ordinal() + 1 == 1) {
                    moduleType = ModuleType.MT200_TWOANTS;
                } else {
                    throw new ErrorCodeException(RfidException.ErrorType.UNDEFINE_EORROR, "NO the module");
                }
            } else if (model == ReaderConfig.ModuleModel.MODOULE_SLR1100
                    || model == ReaderConfig.ModuleModel.MODOULE_SLR1200
                    || model == ReaderConfig.ModuleModel.MODOULE_SLR3000
                    || model == ReaderConfig.ModuleModel.MODOULE_SLR5100
                    || model == ReaderConfig.ModuleModel.MODOULE_SLR5200
                    || model == ReaderConfig.ModuleModel.MODOULE_SLR5300
                    || model == ReaderConfig.ModuleModel.MODOULE_SLR3200
                    || model == ReaderConfig.ModuleModel.MODOULE_SLR3100)
            {
                // All eight SLR models share the M5E_NA7 types for one, two or four antennas;
                // three antennas throw.
                if (index.ordinal() + 1 == 1) {
                    moduleType = ModuleType.M5E_NA7_ONEANTS;
                } else if (index.ordinal() + 1 == 2) {
                    moduleType = ModuleType.M5E_NA7_TWOANTS;
                } else if (index.ordinal() + 1 == 4) {
                    moduleType = ModuleType.M5E_NA7_FOURANTS;
                } else {
                    throw new ErrorCodeException(RfidException.ErrorType.UNDEFINE_EORROR, "NO the moduel");
                }
            } else {
                throw new ErrorCodeException(RfidException.ErrorType.UNDEFINE_EORROR, "NO the module");
            }
        } else {
            throw new ErrorCodeException(RfidException.ErrorType.UNDEFINE_EORROR, "NO the module");
        }

        // create fixes the subclass and registers the listeners. The handle then gets the store,
        // the final config and the antenna count.
        RfidReader2 handle = create(port, moduleType, paramStore);
        handle.paramStore = paramStore;
        config.moduleType = moduleType;
        handle.config = config;
        handle.antennaCount = index.ordinal() + 1;
        return handle;
    }

    static void notifyObjects(Object source) {
        // Iterates over a toArray snapshot, so listeners can add or remove listeners during
        // dispatch without ConcurrentModificationException. An exception from one listener stops
        // delivery to the rest.
        Iterator iter = Arrays.asList(objectListeners.toArray()).iterator();

        while (iter.hasNext()) {
            ((ObjectListener) iter.next()).onObject(source);
        }
    }

    static void notifyTags(TagRecord[] tags) {
        // Same snapshot rule. Every entry must be a TagListener, or the cast throws
        // ClassCastException.
        Iterator iter = Arrays.asList(tagListeners.toArray()).iterator();
        while (iter.hasNext()) {
            ((TagListener) iter.next()).onTags(tags);
        }
    }

    /**
     * The int timeout widens to the long that doInventory takes.
     */
    public TagRecord[] inventory(int timeout) throws RfidException {
        return doInventory(timeout);
    }

    public abstract void close();

    public Connection getParamStore() {
        return paramStore;
    }

    public abstract EventDispatcher getEventSource();

    protected abstract void configure(ModuleType moduleType, Connection paramStore) throws ParamStoreException, RfidException;

    protected abstract void stop() throws RfidException;

    protected abstract void readFor(int timeout) throws RfidException;

    protected abstract TagRecord[] doInventory(long timeout) throws RfidException;

    /**
     * After this, every read or write of a named parameter fails with No parameter named until
     * registerParameter runs again.
     */
    void clearParameters() {
        this.params = null;
    }

    // Sends the raw unlock command through whichever transport backs the parameter store.
    public void unlockModule() {

        byte[] command = new byte[]{(byte) 255, (byte) 15, (byte) 170, (byte) 77, (byte) 111, (byte) 100, (byte) 117, (byte) 108,
                (byte) 101, (byte) 116, (byte) 101, (byte) 99, (byte) 104, (byte) 170, (byte) 75, (byte) 0, (byte) 245, (byte) 187,
                (byte) 248, (byte) 58};

        // The class comparison is exact, so a subclass of either transport, or any other
        // Connection, sends nothing. A null store throws NullPointerException.
        if (paramStore.getClass().equals(BleRfidReader.class)) {
            ((BleRfidReader) paramStore).writeWithUuids(command, ScanTiming.SERVICE_UUID, ScanTiming.COMMAND_UUID);
        } else if (paramStore.getClass().equals(ScanReader.class)) {
            ((ScanReader) paramStore).sendCommand(command);
        }
    }

    /**
     * Returns 0 on success, or the exception's code. An exception without a code also gives 0, the
     * same as success.
     */
    public int stopReading() {
        try {
            stop();
            return 0;
        } catch (RfidException e) {
            return e.getCode();
        }
    }

    /**
     * Same result rule as stopReading.
     */
    public int readForMillis(int timeout) {
        try {
            readFor(timeout);
            return 0;
        } catch (RfidException e) {
            return e.getCode();
        }
    }

    // Retries once before giving up.
    public Object getParameter(String paramName) throws RfidException {
        // On the first failure, 0 + 1 <= 2, so attempt becomes 2 and the read repeats. On the
        // second failure, 3 <= 2 is false, so that exception is thrown after two attempts in all.
        int attempt = 0;
        Object reading = null;

        while (true) {
            try {
                reading = readParameter(paramName);
                return reading;
            } catch (RfidException e) {
                if (attempt + 1 <= 2) {
                    attempt += 2;
                    continue;
                }
                throw e;
            }
        }
    }

    public void updateFirmware(String updatefile, RfidFirmwareUpdateListener listener) throws RfidException {
        // The firmware update proceeds only when the stored COMM_MODE equals the Update mode. Any
        // other mode throws before doUpdateFirmware runs.
        if (((Integer) paramStore.getParam(ParamKey.COMM_MODE)).intValue() != InitMode.Update.getValue()) {
            throw new RfidException(RfidException.ErrorType.COMMUNICATION_DATA_EORROR, "Communication mode must be Update");
        }

        doUpdateFirmware(updatefile, listener);
    }

    void registerParameter(String paramName, Class paramType, Object value, boolean writable, Converter converter) {
        ParameterEntry p;

        // A null initial value skips the type check; any other value must be an instance of
        // paramType.
        if (value != null && !paramType.isInstance(value))
            throw new IllegalArgumentException("Wrong type for parameter initial value");

        p = new ParameterEntry(paramName, paramType, value, writable, converter);
        if (this.params == null) {
            this.params = new HashMap();
        }
        // Lower-casing makes names case-insensitive, so registering Power after power replaces the
        // earlier entry.
        this.params.put(paramName.toLowerCase(), p);
    }

    // Retries once before giving up.
    @SneakyThrows
    public void setParameter(String paramName, Object value) {
        // Same two-attempt trace as getParameter. SneakyThrows lets the final RfidException escape
        // although setParameter declares none.
        int attempt = 0;
        while (true) {
            try {
                writeParameter(paramName, value);
                return;
            } catch (RfidException e) {
                if (attempt + 1 <= 2) {
                    attempt += 2;
                    continue;
                }
                throw e;
            }
        }
    }

    public void killTag(TagTarget tag, int killPassword) throws RfidException {
        doWriteTag(tag, killPassword);
    }

    protected abstract void doUpdateFirmware(String paramString, RfidFirmwareUpdateListener listener) throws RfidException;

    public void writeTag(TagTarget tag, MemoryBank bank, int wordAddress, short[] words) {
        doLockTag(tag, bank, wordAddress, words);
    }

    protected abstract void doWriteTag(TagTarget tag, int paramInt) throws RfidException;

    protected abstract void doLockTag(TagTarget tag, MemoryBank bank, int newPerms, short[] passwords);

    public void lockTag(TagTarget tag, FlagBase command) throws RfidException {
        doKillTag(tag, command);
    }


    protected abstract void doKillTag(TagTarget tag, FlagBase command) throws RfidException;

    /**
     * The set is static, so a listener added through one reader hears tags from every reader.
     * Adding it twice has no effect.
     */
    public void addTagListener(TagListener listener) {
        tagListeners.add(listener);
    }

    public short[] readTagData(TagTarget tag, MemoryBank bank, int pointer, int count) {
        return doReadTagData(tag, bank, pointer, count);
    }

    protected abstract short[] doReadTagData(TagTarget tag, MemoryBank bank, int i, int count);

    protected Object readParameter(String paramName) throws RfidException {
        ParameterEntry p = this.params == null ? null : (ParameterEntry) this.params.get(paramName.toLowerCase());

        if (p == null)
            throw new RfidException("No parameter named '" + paramName + "'.");

        // The converter's result replaces the stored value, so each read passes the previous
        // read's result back into the converter.
        if (p.converter != null) {
            p.value = p.converter.read(p.value);
        }
        return p.value;

    }

    @SneakyThrows
    protected void writeParameter(String paramName, Object value) throws RfidException {
        // Checks run in order: missing name, read-only entry, then wrong type. null passes the
        // type check and is handed to the converter or stored as it is.
        ParameterEntry p = this.params == null ? null : (ParameterEntry) this.params.get(paramName.toLowerCase());
        if (p == null)
            throw new RfidException("No parameter named '" + paramName + "'.");
        if (!p.writable)
            throw new RfidException("Parameter '" + paramName + "' is read-only.");
        if (value != null && !p.type.isInstance(value)) {
            throw new RfidException("Wrong type " + value.getClass().getName() + " for parameter '" + paramName + "'.");
        }

        Converter converter = p.converter;
        // The stored value is the converter's write result, not the caller's value.
        p.value = (converter != null) ? converter.write(value) : value;
    }

    /**
     * read maps the stored value to the value that is returned and kept; write maps a caller's
     * value to the value kept.
     */
    interface Converter {
        Object read(Object param1Object) throws ParamStoreException, ErrorCodeException;

        Object write(Object param1Object) throws ParamStoreException, ConverterException, ErrorCodeException;
    }

    /**
     * Inner class holding a fixed-length Calendar array, a position starting at 0, and a span in
     * seconds stored in capacity.
     */
    class TimestampRing {
        Calendar[] timestamps;
        int index;
        int capacity;

        public TimestampRing(int num, int seconds) {
            this.timestamps = new Calendar[num];
            this.index = 0;
            this.capacity = seconds;
        }
    }

    /**
     * One registered parameter. writeParameter checks values against type, and converter, when
     * set, transforms values on read and write.
     */
    class ParameterEntry {
        String name;
        Class type;
        Object value;
        boolean writable;
        Converter converter;

        ParameterEntry(String paramName, Class paramType, Object entryValue, boolean isWritable, Converter conv) {
            this.name = paramName;
            this.type = paramType;
            this.value = entryValue;
            this.writable = isWritable;
            this.converter = conv;
        }
    }

    /**
     * write always throws OPFAILED_EORROR, so a writable parameter using this converter still
     * fails every write.
     */
    abstract class BaseConverter implements Converter {
        @Override
        public Object write(Object param) throws ErrorCodeException {
            throw new ErrorCodeException(RfidException.ErrorType.OPFAILED_EORROR, "Unsupported");
        }
    }
}
