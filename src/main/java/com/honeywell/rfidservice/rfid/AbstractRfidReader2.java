/*
 * Adapts an RfidReader2 engine to the AbstractRfidReader API. Most methods forward to the engine
 * and turn a false result or a ReaderException into an RfidReaderException. Subclasses supply the
 * engine through buildConfig, which runs inside this constructor, and free their own resources in
 * releaseResources at the end of release. Tag batches from the engine reach one internal listener.
 * In locate mode it narrows each batch to the tag matching locateEpc and reports that tag's RSSI
 * to the single ReadTagListener, then it passes the batch to every registered OnTagReadListener.
 * Region and frequency setters also push a filtered hop table to writeFreqTable and keep
 * DeviceConfig.deviceNumber in step.
 */
package com.honeywell.rfidservice.rfid;

import android.content.Context;

import com.honeywell.rfidservice.DeviceConfig;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.channel.ChannelDefaults;
import app.channel.ChannelListener;
import app.listener.CommListener;
import app.listener.TagFilter;
import app.log.Log2;
import app.rfid.ReaderException;
import app.rfid.ReaderModel;
import app.rfid.RfidReader2;

public abstract class AbstractRfidReader2 extends AbstractRfidReader {

    /**
     * Assigned once in the constructor, either from buildConfig or from a fallback engine whose
     * channel ignores every call, so it is never null after construction.
     */
    protected final RfidReader2 engine;
    protected final WeakReference<Context> contextRef2;

    /**
     * Scratch slot for subclasses: buildConfig runs before a subclass's own fields can be
     * assigned, so it can park an object here and the subclass constructor can read it back
     * afterwards.
     */
    private Object state = null;
    private ReadTagListener tagReadListener;

    /**
     * Kept equal to !locateEpc.isEmpty(); only setLocateEPC changes the two fields, and it sets
     * both together.
     */
    private boolean locateMode = false;
    private String locateEpc = "";

    protected AbstractRfidReader2(Context context, Object... params) {
        super(context);

        contextRef2 = new WeakReference<>(context);
        // Called from this super constructor, so a subclass's buildConfig must rely only on params
        // and not on its own instance fields.
        RfidReader2 config = buildConfig(params);

        // A null config, for example from a constructor type that buildConfig does not handle,
        // still yields a working engine, so no method here has to check engine for null.
        if (null == config) {
            // fall back to an engine whose channel does nothing
            config = (new RfidReader2.Builder())
                    .withCommunicator(new ChannelListener() {
                        @Override
                        public int getStatus() {
                            // A channel with no link reports whatever ChannelDefaults gives for
                            // it; every other call is ignored.
                            return ChannelDefaults.getStatus(this);
                        }

                        @Override
                        public void startReading() {
                        }

                        @Override
                        public void stopReading() {
                        }

                        @Override
                        public void writeData(byte[] data) {
                        }

                        @Override
                        public void release() {

                        }

                        @Override
                        public void setFastPolling(boolean enable) {

                        }

                        @Override
                        public void addListener(CommListener listener) {

                        }

                        @Override
                        public void removeListener(CommListener listener) {

                        }
                    })
                    .build();
        }
        engine = config;
        // Field initializers run before the constructor body, so internalTagListener and
        // tagReadListeners already exist here even though they are declared further down.
        engine.addTagReadListener(internalTagListener);
    }

    abstract protected void releaseResources();

    protected abstract RfidReader2 buildConfig(Object... params);

    /**
     * Guarded by its own monitor for add, remove and dispatch. Duplicates are allowed: a listener
     * added twice gets each batch twice, and one remove takes out a single copy.
     */
    private final List<OnTagReadListener> tagReadListeners = new ArrayList<>();

    /**
     * Write frequency table to flash of some specific devices
     */
    protected void writeFreqTable(final List<Integer> freqTable) {
    }

    /**
     * Sets the filtered table on the engine only and does not touch flash. A false result from the
     * engine becomes an exception.
     */
    protected void doSetFreqHopTable(List<Integer> freqTable) throws RfidReaderException {
        if (!engine.setFreqHopTable(filterFrequencyList(freqTable))) {
            throw new RfidReaderException("Failed to set frequency hop table");
        }
    }

    private final OnTagReadListener internalTagListener = new OnTagReadListener() {

        @Override
        public void onTagRead(final TagReadData[] tagReadDatas) {
            // Read once into a local, so a concurrent setTagReadListener or release cannot change
            // the target partway through one batch.
            ReadTagListener tagReadListener = AbstractRfidReader2.this.tagReadListener;
            TagReadData[] tagReadDatasToUse = tagReadDatas;
            // Keeps at most one entry. If several reads match, the last one is kept, but
            // onLocateTagRead fires for each match. The reported value is integer RSSI over read
            // count, e.g. -600 and 10 give -60; a read count of 0 would throw ArithmeticException.
            if (locateMode) {
                tagReadDatasToUse = new TagReadData[1];
                for (TagReadData data : tagReadDatas) {
                    if (data.getEpcHexStr().equals(locateEpc)) {
                        tagReadDatasToUse[0] = data;
                        int rssi = data.getRssi() / data.getReadCount();
                        if (tagReadListener != null) {
                            tagReadListener.onLocateTagRead(rssi);
                        }
                    }
                }
                // Without a match the listeners still get called, but with a zero-length array.
                if (null == tagReadDatasToUse[0]) {
                    tagReadDatasToUse = new TagReadData[0];
                }
            }
            // Listeners run while the lock is held, so other threads adding or removing listeners
            // wait until the whole batch has been delivered.
            synchronized (tagReadListeners) {
                for (OnTagReadListener listener : tagReadListeners) {
                    listener.onTagRead(tagReadDatasToUse);
                }
            }
            // Uses the unfiltered batch length and fires only outside locate mode. In locate mode
            // only onLocateTagRead is called.
            if (tagReadListener != null && tagReadDatas.length > 0) {
                /*  null or empty EPC => not locate mode */
                if (null == locateEpc || locateEpc.isEmpty()) {
                    tagReadListener.onInventoryTag();
                }
            }
        }
    };

    public boolean isConnected() {
        return engine.openReaders();
    }

    @Override
    public Region[] getAllRegions() {
        // Converts each RegionV2 to a Region, keeping the engine's order.
        RegionV2[] allRegions = engine.getAllRegions();
        Region[] regions = new Region[allRegions.length];
        for (int i = 0; i < allRegions.length; i++) {
            regions[i] = allRegions[i].toRegion();
        }
        return regions;
    }

    @Override
    public  AntennaPower[] getAntennaPower() {
        return engine.getAntennaPower();
    }

    @Override
    @Deprecated
    public int[] getEntireFreqHopTable(final Region region) {
        int[] entireTable = engine.getEntireFreqHopTable(region);
        // A null from the filter means no filtering applies, so the engine's full table is
        // returned unchanged.
        int[] valueToReturn = filterFrequencyTableForRegion(region, entireTable);
        return null != valueToReturn ? valueToReturn : entireTable;
    }

    @Override
    public int[] getFreqHopTable() throws RfidReaderException {
        int[] freqHopTable = engine.getFreqHopTable();
        // A null table is the engine's failure signal. It is turned into an exception rather than
        // returned.
        if(freqHopTable == null) {
            throw new RfidReaderException("Failed to get frequency hop table");
        } else {
            int[] valueToReturn = filterFrequencyTable(freqHopTable);
            return null != valueToReturn ? valueToReturn : freqHopTable;
        }
    }

    @Override
    public String getHardwareVersion() {
        return engine.getHardwareVersion();
    }

    @Override
    public String getLocateEPC() {
        return locateEpc;
    }

    @Override
    public int getProfile() throws RfidReaderException {
        try {
            return engine.getProfile();
        }
        catch (ReaderException m) {
            m.printStackTrace();
            String message = m.getMessage();
            // Only the message is carried over; the original exception is printed and then
            // dropped.
            throw new RfidReaderException(message);
        }
    }

    @Override
    @Deprecated
    public Region getRegion() throws RfidReaderException {
        try {
            Region region = engine.getRegion();
            // Reading the region also updates the global device number, which writeFreqTable puts
            // in the first byte of its flash buffer.
            DeviceConfig.deviceNumber = Region.toCode(region);
            return region;
        } catch (ReaderException m) {
            m.printStackTrace();
            throw new RfidReaderException(m.getMessage());
        }
    }

    @Override
    public Gen2.Session getSession() {
        return engine.getSession();
    }

    @Override
    public String getSoftwareVersion() {
        return engine.getSoftwareVersion();
    }

    @Override
    public Region[] getSupportRegions() {
        RegionV2[] supportRegions = engine.getSupportRegions();
        Region[] regions = new Region[supportRegions.length];
        for (int i = 0; i < supportRegions.length; i++) {
            regions[i] = supportRegions[i].toRegion();
        }
        return regions;
    }

    @Override
    public float getTemperature() throws RfidReaderException {
        try {
            return engine.getTemperature();
        } catch (ReaderException m) {
            Log2.logError(m);
            throw new RfidReaderException(m.getMessage());
        }
    }

    @Override
    public void killTag(String tagIdHexStr, String passwd) throws RfidReaderException {
        if(!engine.killTag(tagIdHexStr, passwd)) {
            throw new RfidReaderException("Failed to kill tag");
        }
    }

    @Override
    public void lockTag(String pwAccess, Gen2.LockBank lockBank, Gen2.LockType lockType, String password) throws RfidReaderException {
        try {
            if (!engine.lockTag(pwAccess, lockBank, lockType, password)) {
                throw new RfidReaderException("Failed to lock tag");
            }
        }
        catch (ReaderException m) {
            throw new RfidReaderException(m.getMessage());
        }
    }

    @Override
    public boolean read() {
        // Requests every per-read field except tag data. The data-reading overload below adds that
        // field.
        TagReadOption option = new TagReadOption();
        option.setReadCount(true);
        option.setRssi(true);
        option.setFrequency(true);
        option.setAntennaId(true);
        option.setTimestamp(true);
        option.setProtocol(true);
        return readWithOption(null, TagAdditionData.NONE, option);
    }

    @Override
    public boolean read(TagReadOption option) {
        return readWithOption(null, TagAdditionData.NONE, option);
    }

    @Override
    public boolean read(TagAdditionData additionData) {
        TagReadOption option = new TagReadOption();
        option.setReadCount(true);
        option.setRssi(true);
        option.setFrequency(true);
        option.setAntennaId(true);
        option.setTimestamp(true);
        option.setProtocol(true);
        option.setData(true);
        return readWithOption(null, additionData, option);
    }

    @Override
    public boolean read (TagAdditionData additionData, TagReadOption option) {
        return readWithOption(null, additionData, option);
    }

    @Override
    public String readTagData(String pwAccess, int startBank, int startAddr, int blockCnt, String paramString3) throws RfidReaderException {

        // Rejects counts above 1048576 before the engine is called; smaller values, including zero
        // or negative ones, are left to the engine.
        if(blockCnt > 1048576) {
            throw new RfidReaderException("The block counts is too large, maximum: 1048576");
        }
        try {
            return engine.readTagString(pwAccess, startBank, startAddr, blockCnt, paramString3);
        } catch (ReaderException m) {
            Log2.logError(m);
            throw new RfidReaderException(m.getMessage());
        }
    }

    /**
     * Same as startInventory below except that it calls the engine's filtered variant. Each
     * TagFilter event is passed straight to callback, so callback must be non-null if the engine
     * raises any event.
     */
    public boolean startInventoryWithCallback (String epc, final ProgressCallback callback, boolean autoRun) {
        return engine.startInventoryFiltered(epc, new TagFilter(){

            @Override
            public void onFailure(String epc) {
                callback.onFailure(epc);
            }

            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onProgress(long cur, long total) {
                callback.onProgress(cur, total);
            }
        }, autoRun);
    }

    public boolean startInventory (String epc, final ProgressCallback callback, boolean autoRun) {
        return engine.startInventory(epc, new TagFilter(){

            @Override
            public void onFailure(String epc) {
                callback.onFailure(epc);
            }

            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onProgress(long cur, long total) {
                callback.onProgress(cur, total);
            }
        }, autoRun);
    }

    @Override
    public boolean readWithMaskEPC(String id, int offsetInEpc) {
        // By default the EPC bank is read along with each tag.
        return readWithMaskEPC(id, offsetInEpc, TagAdditionData.EPC_BANK);
    }

    @Override
    public boolean readWithMaskEPC(String maskEpc, int offset, TagAdditionData additionalData) {
        TagReadOption option = new TagReadOption();
        option.setReadCount(true);
        option.setRssi(true);
        option.setFrequency(true);
        option.setAntennaId(true);
        option.setTimestamp(true);
        option.setProtocol(true);
        // A non-null bankInfo sends readWithOption down its writeBank path, with maskEpc placed at
        // the given offset.
        BankInfo bankInfo = new BankInfo(1);
        bankInfo.setStartAddr(offset);
        bankInfo.setBankValue(maskEpc);
        return readWithOption(bankInfo, additionalData, option);
    }

    @Override
    public void release() {
        // Order matters: reads stop and the internal listener is detached before the link is
        // disconnected and released, and subclass cleanup runs only after both have succeeded.
        engine.shutdown();
        engine.removeTagReadListener(internalTagListener);

        {
            // Starts at 0 so the first failure is logged at once. Later failures are logged at
            // most once a second while the loop retries every 10 ms with no limit. An interrupt
            // does not end the wait.
            long lastMillis = 0;
            while (!engine.disconnect()) {
                long now = System.currentTimeMillis();
                if (now - lastMillis >= 1000) {
                    Log2.i("HonReader", "Failed to deInit comm, maybe busy.");
                    lastMillis = now;
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            lastMillis = 0;
            while (!engine.releaseAll()) {
                long now = System.currentTimeMillis();
                if (now - lastMillis >= 1000) {
                    Log2.i("HonReader", "Failed to release comm, maybe busy.");
                    lastMillis = now;
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // Derived class resource management
        releaseResources();

        // Locate state is not reset here; only the single ReadTagListener is cleared.
        tagReadListener = null;
    }

    @Override
    public void removeOnTagReadListener(OnTagReadListener listener) {
        synchronized (tagReadListeners) {
            tagReadListeners.remove(listener);
        }
    }

    @Override
    public void removeTagReadListener(ReadTagListener listener) {
        // Clears the listener only when the same instance is passed, so removing a stale listener
        // leaves a newer one in place.
        if(tagReadListener == listener) {
            tagReadListener = null;
        }
    }

    @Override
    public void setAntennaPower(AntennaPower[] antennaPower) throws RfidReaderException {
        if (!engine.setAntennaPower(antennaPower)) {
            throw new RfidReaderException("Failed to set antenna power");
        }
    }

    @Override
    void applyRegion(final Region region)
            throws RfidReaderException {
        // The device number changes only after the engine has accepted the region.
        if (!engine.setRegion(region)) {
            throw new RfidReaderException("Failed to set region");
        }

        DeviceConfig.deviceNumber = Region.toCode(region);
    }

    @Override
    protected void applyFrequencies(List<Integer> frequencies, boolean updateFlash) throws RfidReaderException {
        // Flash is rewritten only when updateFlash is set and filtering changed the list size. For
        // example, 50 requested and 48 kept writes flash, while 50 kept does not.
        List<Integer> filteredFrequencies = filterFrequencyList(frequencies);
        if (!engine.setFreqHopTable(filteredFrequencies)) {
            throw new RfidReaderException("Failed to set frequency hop table");
        }
        if (updateFlash && filteredFrequencies.size() != frequencies.size()) {
            writeFreqTable(filteredFrequencies);
        }
    }

    @Override
    public void setFreqHopTable(List<Integer> freqTable) throws RfidReaderException {
        doSetFreqHopTable(freqTable);
        // Unlike applyFrequencies, this always writes flash once the engine has accepted the
        // table.
        writeFreqTable(filterFrequencyList(freqTable));
    }

    protected void setState(Object state) {
        this.state = state;
    }

    protected Object getState() {
        return state;
    }

    @Override
    public void setLocateEPC(String epc) {
        // A null EPC is treated like an empty one and turns locate mode off.
        if(epc == null) {
            epc = "";
        }

        locateMode = !epc.isEmpty();
        // Callbacks fire before locateEpc is updated, so a callback that calls getLocateEPC still
        // sees the previous value. onStartLocateTag fires on every non-empty call, even when
        // locate mode is already on.
        ReadTagListener tagReadListener = this.tagReadListener;
        if(locateMode) {
            if(null != tagReadListener) {
                tagReadListener.onStartLocateTag();
            }
        }
        else {
            if(null != tagReadListener) {
                tagReadListener.onStopLocateTag();
            }
        }

        locateEpc = epc;
    }

    @Override
    public void setOnTagReadListener(OnTagReadListener listener) {
        synchronized (tagReadListeners) {
            tagReadListeners.add(listener);
        }
    }

    @Override
    public void setProfile(int profile) throws RfidReaderException {
        if(! engine.setProfile(profile)) {
            throw new RfidReaderException("Failed to set profile for ProfileId " + profile);
        }
    }

    @Override
    public boolean setQ(int q) {
        return engine.setQ(q);
    }

    @Override
    @Deprecated
    public void setRegion(Region region) throws RfidReaderException {
        // Applies the region, then sets that region's whole filtered hop table and writes it to
        // flash. The table comes from getEntireFreqHopTable, so it already has the region filter
        // applied.
        applyRegion(region);

        DeviceConfig.deviceNumber = Region.toCode(region);

        int[] entireFreqHopTable = getEntireFreqHopTable(region);
        List<Integer> freqList = new ArrayList<>();
        for (int freq : entireFreqHopTable ) {
            freqList.add(freq);
        }
        doSetFreqHopTable(freqList);

        writeFreqTable(filterFrequencyList(freqList));
    }

    @Override
    public void setSession(Gen2.Session session) throws RfidReaderException {
        if(! engine.setSession(session)) {
            throw new RfidReaderException("Failed to set session for Session" + session);
        }
    }

    @Override
    public void setTagReadListener(ReadTagListener listener) {
        tagReadListener = listener;
    }

    @Override
    public boolean setTarget(int targetIdx) {
        return engine.setTarget(targetIdx);
    }

    @Override
    public void setRegion(String region) throws RfidReaderException {
        // Looks up the Region by its string form and then follows the same path as the Region
        // overload.
        setRegion(Region.get(region));
    }

    @Override
    public boolean setWorkMode(Gen2.Session session, int profileId, int target, int Q) {
        // Packs all four Gen2 settings into one engine call instead of separate setters.
        WorkMode workMode = new WorkMode();
        workMode.session = session;
        workMode.profileId = profileId;
        workMode.target = target;
        workMode.Q = Q;

        return engine.setWorkMode(workMode);
    }

    @Override
    public boolean stopRead() {
        // Reports the stop of locating before the engine stops, but locate mode itself stays on,
        // so the next read fires onStartLocateTag again.
        if(locateMode) {
            ReadTagListener tagReadListener = this.tagReadListener;
            if(null != tagReadListener) {
                tagReadListener.onStopLocateTag();
            }
        }

        return engine.stopRead();
    }

    @Override
    public TagReadData[] syncRead(TagAdditionData additionData, int millis) {
        return readTags(additionData, millis);
    }

    @Override
    public TagReadData[] syncRead(int millis) {
        return readTags(TagAdditionData.NONE, millis);
    }

    @Override
    public void writeTagData(String pwdHexStr, int membank, int startAddrInWords, String data16HexStr, String tgtEpc16HexStr) throws RfidReaderException {
        try {
            engine.writeTagData(pwdHexStr, membank, startAddrInWords, data16HexStr, tgtEpc16HexStr);
        } catch (ReaderException m) {
            Log2.logError(m);
            throw new RfidReaderException(m.getMessage());
        }
    }

    /**
     * Synchronous counterpart of internalTagListener. It applies the same locate filtering and
     * RSSI reporting, but returns the result instead of notifying OnTagReadListeners.
     */
    private TagReadData[] readTags(TagAdditionData additionData, int millis) {
        TagReadData[] result;

        if(TagAdditionData.NONE == additionData) {
            result = engine.syncReadTagsOf(millis);
        } else {
            result = engine.syncReadTagData(additionData, millis);
        }

        // A null engine result is passed through as is, without any listener callback.
        if(result == null)
            return null;

        ReadTagListener tagReadListener = this.tagReadListener;

        if(locateMode) {
            TagReadData[] locatedData = new TagReadData[1];
            for (TagReadData data : result) {
                if (data.getEpcHexStr().equals(locateEpc)) {
                    locatedData[0] = data;

                    // Same averaging as the async path, e.g. -450 over 9 reads gives -50.
                    int rssi = data.getRssi() / data.getReadCount();
                    if(tagReadListener != null) {
                        tagReadListener.onLocateTagRead(rssi);
                    }
                }
            }
            if(null == locatedData[0]) {
                locatedData = new TagReadData[0];
            }
            return locatedData;
        }
        else {
            // Outside locate mode, onInventoryTag fires only when at least one tag was read.
            if (null != tagReadListener) {
                if (result.length > 0) {
                    tagReadListener.onInventoryTag();
                }
            }
        }

        return result;
    }

    private boolean readWithOption(final BankInfo bankInfo, TagAdditionData additionData, TagReadOption option) {
        // Every read started in locate mode announces the start of locating again, so a stopRead
        // followed by a read produces a stop and start pair.
        if(locateMode) {
            ReadTagListener tagReadListener = this.tagReadListener;
            if(tagReadListener != null) {
                tagReadListener.onStartLocateTag();
            }
        }

        // Checked before bankInfo, so it applies with or without a mask. It reads one word at word
        // address 11 of a bank built with BankInfo(null, 1).
        if (TagAdditionData.CONFIG_WORD == additionData) {
            final BankInfo reserveBankInfo = new BankInfo(null, 1);
            reserveBankInfo.setStartAddr(11);
            reserveBankInfo.setBlockcnt(1); // config word only 1 word (short)
            return engine.checkBankInfo(bankInfo, reserveBankInfo, option);
        }

        // No mask and no extra data goes to the plain read; extra data without a mask goes to
        // readTagData; any mask goes to writeBank.
        if(null == bankInfo) {
            if(TagAdditionData.NONE == additionData) {
                return engine.readTagByOption(option);
            }
            else {
                return engine.readTagData(additionData, option);
            }
        }
        else {
            return engine.writeBank(bankInfo, additionData, option);
        }
    }

    public ReaderModel getModel() {
        return engine.getReaderModel();
    }

    public static int[] getModelFreqTable(ReaderModel model) {
        // Only E710 has a built-in table. Any other model gets an empty array, which leaves
        // writeFreqTable with just the device number byte.
        if (ReaderModel.E710 == model) {
            return RfidReader2.getHopTable(ReaderModel.E710);
        }
        return new int[0];
    }

    public ReaderModel getDeviceInfo() {
        return engine.detectModel();
    }

    protected RfidReader2 getEngine() {
        return engine;
    }
}
