package com.honeywell.rfidservice.rfid;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import pelbero.reader2.ParamKey;
import pelbero.reader2.RegionCode;
import pelbero.reader2.RfidException;
import pelbero.reader2.RfidReader2;
import pelbero.reader2.TagListener;
import pelbero.reader2.TagRecord;

/**
 * The reader API over a serial module's handle (pelbero.reader2.RfidReader2) opened on the sled's
 * link: inventory and tag events, region, frequencies and antenna power through the handle's
 * parameters, and tag locating. The handle works with one antenna and the regions its module
 * names; tag memory, sessions, Q, target and profile are not offered by the sled's modules and are
 * refused.
 */
public class RfidReaderImpl extends AbstractRfidReader {
    private static final Region[] REGIONS = {Region.NA, Region.China, Region.Europe, Region.Korea, Region.India};
    private static final RegionCode[] CODES = {RegionCode.NA, RegionCode.China, RegionCode.Europe3, RegionCode.Korea,
            RegionCode.IN};

    private final RfidReader2 reader;
    private volatile boolean released;
    private volatile ReadTagListener tagReadListener;
    private final List<OnTagReadListener> tagReadListeners = new ArrayList<>();
    private volatile String locateEpc = "";

    /** Reads the module's region first, so a module that does not answer fails here. */
    public RfidReaderImpl(RfidReader2 reader, Context context) throws RfidException {
        super(context);
        this.reader = reader;
        reader.getParameter(ParamKey.REGION);
        reader.addTagListener(new TagListener() {
            @Override
            public void onTags(TagRecord[] tags) {
                if (!released) {
                    dispatch(toData(tags));
                }
            }
        });
    }

    private static TagReadData[] toData(TagRecord[] tags) {
        TagReadData[] data = new TagReadData[tags.length];
        for (int i = 0; i < tags.length; i++) {
            data[i] = new TagReadData(tags[i]);
        }
        return data;
    }

    /** In locate mode only the located tag is passed on, and its RSSI told to the tag listener. */
    private void dispatch(TagReadData[] tags) {
        ReadTagListener listener = tagReadListener;
        String epc = locateEpc;
        if (!epc.isEmpty()) {
            List<TagReadData> located = new ArrayList<>();
            for (TagReadData tag : tags) {
                if (epc.equals(tag.getEpcHexStr())) {
                    located.add(tag);
                    if (listener != null) {
                        listener.onLocateTagRead(tag.getRssi());
                    }
                }
            }
            tags = located.toArray(new TagReadData[0]);
        } else if (listener != null && tags.length > 0) {
            listener.onInventoryTag();
        }
        synchronized (tagReadListeners) {
            for (OnTagReadListener l : new ArrayList<>(tagReadListeners)) {
                l.onTagRead(tags);
            }
        }
    }

    private Object get(String key) throws RfidReaderException {
        try {
            return reader.getParameter(key);
        } catch (RfidException e) {
            throw failure(e);
        }
    }

    private void set(String key, Object value) throws RfidReaderException {
        try {
            reader.setParameter(key, value);
        } catch (Exception e) { // the handle throws its RfidException undeclared
            throw failure(e);
        }
    }

    private static RfidReaderException failure(Exception e) {
        return new RfidReaderException(e instanceof RfidException && e.getMessage() == null
                ? ((RfidException) e).describe() : e.getMessage());
    }

    private static RfidReaderException unsupported() {
        return new RfidReaderException("Not support");
    }

    @Override
    void applyRegion(Region region) throws RfidReaderException {
        for (int i = 0; i < REGIONS.length; i++) {
            if (REGIONS[i] == region) {
                set(ParamKey.REGION, CODES[i]);
                return;
            }
        }
        throw unsupported();
    }

    @Override
    void applyFrequencies(List<Integer> freqTable, boolean apply) throws RfidReaderException {
        set(ParamKey.FREQUENCIES, freqTable.stream().mapToInt(Integer::intValue).toArray());
    }

    @Override
    public void release() {
        released = true;
        reader.close();
    }

    @Override
    public String getHardwareVersion() throws RfidReaderException {
        return String.valueOf(get(ParamKey.VERSION));
    }

    @Override
    public String getSoftwareVersion() throws RfidReaderException {
        return String.valueOf(get(ParamKey.VERSION));
    }

    @Override
    public float getTemperature() throws RfidReaderException {
        return ((Number) get(ParamKey.TEMPERATURE)).floatValue();
    }

    /** Reads until stopRead. */
    @Override
    public boolean read() {
        return reader.readForMillis(Integer.MAX_VALUE) == 0;
    }

    @Override
    public boolean read(TagAdditionData additionData) {
        return additionData == TagAdditionData.NONE && read();
    }

    @Override
    public boolean read(TagReadOption option) {
        return read();
    }

    @Override
    public boolean read(TagAdditionData additionData, TagReadOption option) {
        return read(additionData);
    }

    @Override
    public boolean stopRead() {
        return reader.stopReading() == 0;
    }

    @Override
    public void killTag(String epc, String password) throws RfidReaderException {
        throw unsupported();
    }

    @Override
    public void setTagReadListener(ReadTagListener listener) {
        tagReadListener = listener;
    }

    @Override
    public void removeTagReadListener(ReadTagListener listener) {
        if (tagReadListener == listener) {
            tagReadListener = null;
        }
    }

    @Override
    public void setOnTagReadListener(OnTagReadListener listener) {
        synchronized (tagReadListeners) {
            tagReadListeners.add(listener);
        }
    }

    @Override
    public void removeOnTagReadListener(OnTagReadListener listener) {
        synchronized (tagReadListeners) {
            tagReadListeners.remove(listener);
        }
    }

    @Override
    public Region getRegion() throws RfidReaderException {
        Object code = get(ParamKey.REGION);
        for (int i = 0; i < CODES.length; i++) {
            if (CODES[i] == code) {
                return REGIONS[i];
            }
        }
        return Region.Unknown;
    }

    @Override
    public void setRegion(Region region) throws RfidReaderException {
        applyRegion(region);
    }

    @Override
    public void setRegion(String region) throws RfidReaderException {
        applyRegion(Region.get(region));
    }

    @Override
    public Region[] getAllRegions() {
        return REGIONS.clone();
    }

    @Override
    public Region[] getSupportRegions() {
        return REGIONS.clone();
    }

    @Override
    public Gen2.Session getSession() throws RfidReaderException {
        throw unsupported();
    }

    @Override
    public void setSession(Gen2.Session session) throws RfidReaderException {
        throw unsupported();
    }

    @Override
    public boolean setQ(int q) {
        return false;
    }

    @Override
    public boolean setTarget(int target) {
        return false;
    }

    @Override
    public int getProfile() throws RfidReaderException {
        throw unsupported();
    }

    @Override
    public void setProfile(int profile) throws RfidReaderException {
        throw unsupported();
    }

    @Override
    public AntennaPower[] getAntennaPower() throws RfidReaderException {
        return new AntennaPower[] {new AntennaPower(1, (Integer) get(ParamKey.READ_POWER), (Integer) get(ParamKey.WRITE_POWER))};
    }

    @Override
    public void setAntennaPower(AntennaPower[] powers) throws RfidReaderException {
        for (AntennaPower power : powers) {
            if (power.antennaId == 1) {
                set(ParamKey.READ_POWER, power.readPower);
                set(ParamKey.WRITE_POWER, power.writePower);
            }
        }
    }

    @Override
    public int[] getEntireFreqHopTable(Region region) {
        return filterFrequencyTableForRegion(region, RegionFreqTable.get(region));
    }

    @Override
    public int[] getFreqHopTable() throws RfidReaderException {
        return filterFrequencyTable((int[]) get(ParamKey.FREQUENCIES));
    }

    @Override
    public void setFreqHopTable(List<Integer> freqs) throws RfidReaderException {
        applyFrequencies(filterFrequencyList(freqs), true);
    }

    /** A non-empty EPC starts locating that tag; null or empty stops it. */
    @Override
    public void setLocateEPC(String epc) {
        epc = epc == null ? "" : epc;
        ReadTagListener listener = tagReadListener;
        if (listener != null) {
            if (epc.isEmpty()) {
                listener.onStopLocateTag();
            } else {
                listener.onStartLocateTag();
            }
        }
        locateEpc = epc;
    }

    @Override
    public String getLocateEPC() {
        return locateEpc;
    }

    @Override
    public boolean readWithMaskEPC(String epc, int offset) {
        return false;
    }

    @Override
    public boolean readWithMaskEPC(String epc, int offset, TagAdditionData additionData) {
        return false;
    }

    @Override
    public String readTagData(String epc, int bank, int start, int count, String password) throws RfidReaderException {
        throw unsupported();
    }

    @Override
    public void writeTagData(String epc, int bank, int start, String password, String data) throws RfidReaderException {
        throw unsupported();
    }

    @Override
    public void lockTag(String epc, Gen2.LockBank lockBank, Gen2.LockType lockType, String password)
            throws RfidReaderException {
        throw unsupported();
    }

    @Override
    public TagReadData[] syncRead(int timeout) {
        try {
            return toData(reader.inventory(timeout));
        } catch (RfidException e) {
            return new TagReadData[0];
        }
    }

    @Override
    public TagReadData[] syncRead(TagAdditionData additionData, int timeout) {
        return additionData == TagAdditionData.NONE ? syncRead(timeout) : new TagReadData[0];
    }
}
