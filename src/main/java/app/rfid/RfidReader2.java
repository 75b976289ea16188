/*
 * Coordinates a set of RFID reader communicators. It probes them to find the one that answers,
 * makes that one the active reader, and forwards configuration, inventory, tag read/write, lock
 * and kill calls to it. An atomic state counter enforces the lifecycle. detectModel runs from
 * not-initialized, openReaders moves the state to initialized, each reader call raises the counter
 * while it runs, disconnect returns to not-initialized, and releaseAll ends in a final released
 * state. Each public call wraps a private helper in a lambda and reads its result from a
 * single-element array, so a refused call returns that array's default. Tag reads from the active
 * reader fan out to registered listeners, and Builder creates instances with communicators
 * attached for each configured transport.
 */
package app.rfid;

import android.content.Context;

import com.honeywell.rfidservice.rfid.AntennaPower;
import com.honeywell.rfidservice.rfid.BankInfo;
import com.honeywell.rfidservice.rfid.Gen2;
import com.honeywell.rfidservice.rfid.OnTagReadListener;
import com.honeywell.rfidservice.rfid.Region;
import com.honeywell.rfidservice.rfid.RegionV2;
import com.honeywell.rfidservice.rfid.TagAdditionData;
import com.honeywell.rfidservice.rfid.TagReadData;
import com.honeywell.rfidservice.rfid.TagReadOption;
import com.honeywell.rfidservice.rfid.WorkMode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import app.channel.Channel;
import app.channel.ChannelListener;
import app.comm.BaseCommunication;
import app.comm.CommHolder;
import app.comm.Communicator;
import app.listener.ByteListener;
import app.listener.ResponseListener;
import app.listener.TagFilter;
import app.log.Log2;
import rfid.reader.DefaultReader;
import app.uart.UartCommunication;

public class RfidReader2 {

    /**
     * Every candidate communicator added through addReaders, in insertion order; connectReaders
     * probes them in this order and releaseReaders releases all of them.
     */
    private final List readers = new ArrayList();

    /**
     * Chosen by connectReaders; null before detection, after a detection with no responder, and
     * after releaseReaders. The helpers dereference it unchecked, but they run only in state 2 or
     * above, which runOpen reaches only after openCommunication found it non-null.
     */
    Communicator activeReader = null;

    // 0: not initialized, 1: (de)initializing, -1: detecting readers, -2: released,
    // 2 and above: initialized, plus the number of calls currently running
    final AtomicInteger state = new AtomicInteger(0);

    // Enabled flag
    final AtomicBoolean enabled = new AtomicBoolean(true);

    /**
     * Registered OnTagReadListener objects, guarded by the instance lock that addTagReadListener,
     * removeTagReadListener and tagReadCallback all take.
     */
    private final List tagListeners = new ArrayList();

    /**
     * Attached to the active reader by connectReaders; forwards each batch of tag reads to every
     * registered listener in registration order.
     */
    private final ResponseListener tagReadCallback = new ResponseListener() {
        @Override
        public void onTagRead(TagReadData[] datas) {
            // Holding the instance lock while iterating keeps add/remove from changing the list
            // mid-loop; listeners run with that lock held, so a slow listener delays add/remove
            // calls from other threads.
            synchronized(RfidReader2.this) {
                for(OnTagReadListener listener : (List<OnTagReadListener>)tagListeners) {
                    listener.onTagRead(datas);
                }
            }
        }
    };

    // Internal helper interface
    interface Operation {
        /**
         * outRef is the single-element array that receives a result; the boolean reports success
         * to the run method wrapping the step.
         */
        boolean invoke(Object outRef, Object... args);
    }
    /**
     * Same contract as Operation but lets the step throw ReaderException, so runGuarded can pass
     * reader errors on to the caller.
     */
    interface ThrowingOperation {
        boolean invoke(Object outRef, Object... args) throws ReaderException;
    }

    /**
     * Package-private; instances come from Builder.build, which attaches the communicators.
     */
    RfidReader2() {
    }

    /**
     * Closes then disconnects the active reader. Returns true when there is none, and false (after
     * logging) when either step throws ReaderException; both disconnect and releaseAll rely on
     * this result.
     */
    private boolean stopAndCloseReader() {
        Communicator current = activeReader;
        if (current == null) {
            return true;
        }
        try {
            current.close();
            this.activeReader.disconnect();
            return true;
        } catch (ReaderException e) {
            Log2.logException(e);
            return false;
        }
    }

    /**
     * Setter helpers like this return the reader's own success flag, while the fetch helpers store
     * into the out array and return true.
     */
    private boolean applyQ(int q, Object out, Object[] args) {
        return activeReader.setQ(q);
    }

    private boolean applyRegion(Region region, Object out, Object[] args) {
        return activeReader.setRegion(region);
    }

    /**
     * Stores into slot 0 of the caller's array; getAllRegions ignores the run result, so a refused
     * call leaves the null default.
     */
    private boolean fetchAllRegions(Object out, Object[] args) {
        ((RegionV2[][])out)[0] = activeReader.getAllRegions();
        return true;
    }

    /**
     * Forwards to the active reader's readTagWithCallback; used by startInventory.
     */
    private boolean startInventoryInternal(String epc, TagFilter filter, boolean flag, Object out, Object[] args) {
        return activeReader.readTagWithCallback(epc, filter, flag);
    }

    private boolean applyTarget(int target, Object out, Object[] args) {
        return activeReader.setTarget(target);
    }

    private boolean fetchAntennaPower(Object out, Object[] args) {
        ((AntennaPower[][])out)[0] = activeReader.getAntennaPower();
        return true;
    }

    private boolean syncReadTags(int timeout, Object out, Object[] args) {
        ((TagReadData[][])out)[0] = activeReader.syncRead(timeout);
        return true;
    }

    /**
     * A ReaderException is logged and swallowed here, so the caller cannot tell it from a refused
     * call: both leave the array slot null.
     */
    private boolean fetchFreqHopTable(Object out, Object[] args) {
        try {
            ((int[][])out)[0] = activeReader.getFreqHopTable();
        } catch (ReaderException e) {
            Log2.logException(e);
        }
        return true;
    }

    private boolean applyProfile(int profile, Object out, Object[] args) {
        return activeReader.setProfile(profile);
    }

    /**
     * The reader's copyBankWithOption result lands in the boolean out slot that checkBankInfo
     * returns.
     */
    private boolean checkBank(BankInfo bank1, BankInfo bank2, TagReadOption opt, Object out, Object[] args) {
        ((boolean[])out)[0] = activeReader.copyBankWithOption(bank1, bank2, opt);
        return true;
    }

    private boolean fetchHardwareVersion(Object out, Object[] args) {
        ((String[])out)[0] = activeReader.getHardwareVersion();
        return true;
    }

    private boolean writeTagBank(BankInfo bank, TagAdditionData data, TagReadOption opt, Object out, Object[] args) {
        return activeReader.writeBankTag(bank, data, opt);
    }

    /**
     * Stores the raw getDeviceInfo value; getReaderModel maps it afterwards.
     */
    private boolean fetchReaderModel(Object out, Object[] args) {
        ((ReaderModel[])out)[0] = activeReader.getDeviceInfo();
        return true;
    }

    private boolean applySession(Gen2.Session session, Object out, Object[] args) {
        return activeReader.setSession(session);
    }

    /**
     * Like fetchFreqHopTable, a reader error is logged and swallowed, leaving the caller's slot
     * null.
     */
    private boolean fetchEntireFreqHopTable(Region region, Object out, Object[] args) {
        try {
            ((int[][])out)[0] = activeReader.getEntireFreqHopTable(region);
        } catch (ReaderException e) {
            Log2.logException(e);
        }
        return true;
    }

    private boolean syncReadWithData(TagAdditionData data, int timeout, Object out, Object[] args) {
        ((TagReadData[][])out)[0] = activeReader.syncRead(data, timeout);
        return true;
    }

    /**
     * Declares ReaderException so getProfile can surface the reader's failure through runGuarded.
     */
    private boolean fetchProfile(Object out, Object[] args) throws ReaderException {
        ((int[])out)[0] = activeReader.getProfile();
        return true;
    }

    private boolean readTagWithData(TagAdditionData data, TagReadOption opt, Object out, Object[] args) {
        return activeReader.read(data, opt);
    }

    private boolean fetchRegion(Object out, Object[] args) throws ReaderException {
        ((Region[])out)[0] = activeReader.getRegion();
        return true;
    }

    private boolean readTagWithOption(TagReadOption opt, Object out, Object[] args) {
        return activeReader.read(opt);
    }

    private boolean fetchSession(Object out, Object[] args) {
        ((Gen2.Session[])out)[0] = activeReader.getSession();
        return true;
    }

    private boolean applyWorkMode(WorkMode mode, Object out, Object[] args) {
        return activeReader.setWorkMode(mode);
    }

    private boolean fetchSoftwareVersion(Object out, Object[] args) {
        ((String[])out)[0] = activeReader.getSoftwareVersion();
        return true;
    }

    private boolean closeCommunication(Object out, Object[] args) {
        return stopAndCloseReader();
    }

    /**
     * Reached only through runGuarded, so a ReaderException from the reader is rethrown to the
     * caller of readTagString.
     */
    private boolean readTagString(String epc, int bytesCount, int timeout, int bank, String word, Object out, Object[] args) throws ReaderException {
        ((String[])out)[0] = activeReader.readTagData(epc, bytesCount, timeout, bank, word);
        return true;
    }

    private boolean fetchSupportRegions(Object out, Object[] args) {
        ((RegionV2[][])out)[0] = activeReader.getSupportRegions();
        return true;
    }

    /**
     * Checks the written count against the new data's length. For example, with data2 "ABCD",
     * written 2 throws "Partly write length: 2", while written 4 or 0 returns true. Any negative
     * count throws "Write error". data2 must not be null when the count is positive.
     */
    private boolean writeTagDataChecked(String epc, int bank, int type, String data1, String data2, Object out, Object[] args) throws ReaderException {
        int written = activeReader.writeTagData(epc, bank, type, data1, data2);
        if(written > 0 && written != data2.length()) {
            throw new ReaderException("Partly write length: " + written);
        }
        if(written < 0) {
            throw new ReaderException("Write error");
        }
        return true;
    }

    private boolean fetchTemperature(Object out, Object[] args) throws ReaderException {
        ((float[])out)[0] = activeReader.getTemperature();
        return true;
    }

    private boolean lockTagBank(String epc, Gen2.LockBank lockBank, Gen2.LockType lockType, String accPwd, Object out, Object[] args) throws ReaderException {
        return activeReader.lockTag(epc, lockBank, lockType, accPwd);
    }

    /**
     * Connects and then opens the active reader. Without a selected reader it returns false, so
     * openReaders before a successful detectModel fails and runOpen puts the state back to 0.
     */
    private boolean openCommunication(Object out, Object[] args) {
        Communicator c = activeReader;
        if(c == null) {
            return false;
        }
        try {
            c.connect();
            this.activeReader.open();
            return true;
        } catch (ReaderException e) {
            Log2.logException(e);
            return false;
        }
    }

    /**
     * Passes the second argument through as the reader's killTag reason parameter.
     */
    private boolean killTagById(String epc, String reason, Object out, Object[] args) {
        return activeReader.killTag(epc, reason);
    }

    /**
     * Runs under runWithStateLock. If closing the active reader fails, nothing is released and the
     * earlier state is restored; otherwise the active reader is dropped and every added
     * communicator is released.
     */
    private boolean releaseReaders(Object out, Object[] args) {
        if(!stopAndCloseReader()) {
            return false;
        }
        activeReader = null;
        for(Communicator c : (List<Communicator>)readers) {
            c.release();
        }
        return true;
    }

    /**
     * Forwards to the active reader's writeTagWithCallback with the same arguments; used by
     * startInventoryFiltered.
     */
    private boolean startReadInternal(String epc, TagFilter filter, boolean flag, Object out, Object[] args) {
        return activeReader.writeTagWithCallback(epc, filter, flag);
    }

    private boolean stopReadInternal(Object out, Object[] args) {
        return activeReader.stopRead();
    }

    private boolean applyFreqHopTable(List freqTable, Object out, Object[] args) {
        return activeReader.setFreqHopTable(freqTable);
    }

    private boolean applyAntennaPower(AntennaPower[] mode, Object out, Object[] args) {
        return activeReader.setAntennaPower(mode);
    }

    /**
     * Probes every added communicator in rounds and picks the first one, in readers order, that is
     * still connected when readRawResponse gives null for it. Writes that reader's getDeviceInfo
     * value to models[0] and returns whether a reader was chosen; with no communicators it returns
     * false at once.
     */
    private boolean connectReaders(ReaderModel[] models, Object out, Object[] args) {
        int readerCount = this.readers.size();
        if(readerCount == 0) {
            return false;
        }

        // pending holds slots still being probed; responders holds slots that finished the rounds
        // while connected.
        List<ReaderSlot> pending = new ArrayList<>();
        List<ReaderSlot> responders = new ArrayList<>();
        // Each slot opens its own transport and attaches a TagFrameReceiver; slots whose connect
        // failed stay unconnected and drop out in the first round.
        for (Communicator c : (List<Communicator>)readers) {
            RfidReader2.ReaderSlot slot = new RfidReader2.ReaderSlot(c);
            slot.connect();
            pending.add(slot);
        }
        // Round index passed to readRawResponse, starting at 0.
        int tryCount = 0;
        while(pending.size() > 0) {
            // The 500 ms budget is measured from the start of the round, so it includes the time
            // spent writing to all pending slots.
            final long timeStart = System.currentTimeMillis();
            Iterator<ReaderSlot> iter = pending.iterator();
            while(iter.hasNext()) {
                ReaderSlot slot = iter.next();
                // A slot leaves the pending list when pollRead returns false: the slot is not
                // connected, readRawResponse gave null for this round, or the write failed. Only
                // a slot that is still connected counts as a responder.
                if(!slot.pollRead(tryCount)) {
                    if(slot.connected) {
                        responders.add(slot);
                    }
                    iter.remove();
                }
            }
            // When no slot wrote anything this round, the loop ends without waiting.
            if(pending.size() <= 0) {
                break;
            }
            // Example: slots A and B are both written in a round; A's receiver completes after 120
            // ms and B's is still incomplete at 500 ms, so waiting ends at 500 ms, B is
            // disconnected and dropped below, and A goes on to the next round.
            tryCount++;
            // wait up to 500 ms until every pending reader has answered
            while(System.currentTimeMillis() - timeStart < 500L) {
                boolean doWait = false;
                for(ReaderSlot slot : (List<ReaderSlot>)pending) {
                    // Every slot still pending here had pollRead return true and so is connected,
                    // which means its receiver exists for isReady.
                    if(!slot.isReady()) {
                        doWait = true;
                        break;
                    }
                }
                if(doWait) {
                    try {
                        // An interrupt only cuts this 50 ms sleep short; it is logged and polling
                        // continues until every slot is ready or the budget runs out.
                        Thread.sleep(50L);
                    } catch (InterruptedException e) {
                        Log2.logException(e);
                    }
                } else {
                    break;
                }
            }
            // remove all timeout readers
            Iterator<ReaderSlot> iter2 = pending.iterator();
            while(iter2.hasNext()) {
                ReaderSlot slot = iter2.next();
                if(!slot.isReady()) {
                    slot.disconnect();
                    iter2.remove();
                }
            }
        }

        // The first responder becomes active. All responder probe transports, including the chosen
        // one's, are torn down, and openReaders later reconnects it through openCommunication.
        if(responders.size() > 0) {
            activeReader = responders.get(0).comm;
            for(ReaderSlot slot : (List<ReaderSlot>)responders) {
                slot.disconnect();
            }
            // From here on, tag reads from the chosen reader reach the registered listeners
            // through tagReadCallback.
            activeReader.addResponseListener(tagReadCallback);
            models[0] = activeReader.getDeviceInfo();
        } else {
            // With no responder the active reader is null, so openReaders fails until a detection
            // succeeds.
            activeReader = null;
        }
        return activeReader != null;
    }

    /**
     * Only E710 has a hop table here, read from the library's E710 frequency band. Any other
     * model, including null, gets a new empty array.
     */
    public static int[] getHopTable(ReaderModel model) {
        if(ReaderModel.E710 == model) {
            return com.honeywell.rfidservice.readers.E710.FrequencyBand.getAllHopTable();
        } else {
            return new int[0];
        }
    }

    /**
     * Adding the same listener twice makes it called twice per batch.
     */
    public synchronized void addTagReadListener(OnTagReadListener listener) {
        tagListeners.add(listener);
    }

    /**
     * Like every runWithReader-based setter below, this returns false without touching the reader
     * when shutdown was called or the readers are not opened.
     */
    public boolean setQ(final int q) {
        return runWithReader((outRef, args) -> applyQ(q, outRef, args), null);
    }

    public boolean setRegion(final Region region) {
        return runWithReader((outRef, args) -> applyRegion(region, outRef, args), null);
    }

    public boolean startInventory(final String epc, final TagFilter filter, final boolean flag) {
        return runWithReader((outRef, args) -> startInventoryInternal(epc, filter, flag, outRef, args), null);
    }

    /**
     * Only from state 0. The state is -1 while detecting, so open, close, release and reader calls
     * are refused meanwhile; it is then set back to 0 whatever the result. A concurrent second
     * call gets false.
     */
    boolean runExclusive(Operation op, Object out, Object... args) {
        if (!this.state.compareAndSet(0, -1)) {
            return false;
        }
        boolean ok = op.invoke(out, args);
        this.state.set(0);
        return ok;
    }

    /**
     * Must run while not initialized, before openReaders; a refused or unsuccessful detection
     * reports UNKNOWN. The communicator's value is returned unmapped, unlike getReaderModel.
     */
    public ReaderModel detectModel() {
        ReaderModel model = ReaderModel.UNKNOWN;
        // local array for out value
        ReaderModel[] ref = new ReaderModel[] { model };
        if (!runExclusive((outRef, args) -> connectReaders(ref, outRef, args), null)) {
            return model;
        }
        return ref[0];
    }

    /**
     * Returns the empty default when the call is refused; reader errors arrive as ReaderException.
     */
    public String readTagString(final String epc, final int bytesCount, final int timeout, final int bank, final String word) throws ReaderException {
        String[] ref = new String[] { "" };
        runGuarded((outRef, args) -> readTagString(epc, bytesCount, timeout, bank, word, outRef, args), ref);
        return ref[0];
    }

    public boolean setTarget(final int target) {
        return runWithReader((outRef, args) -> applyTarget(target, outRef, args), null);
    }

    /**
     * Removes one occurrence, matched by equals.
     */
    public synchronized void removeTagReadListener(OnTagReadListener listener) {
        tagListeners.remove(listener);
    }

    /**
     * Partial or failed writes throw ReaderException from writeTagDataChecked; a refused call
     * returns silently with nothing written.
     */
    public void writeTagData(final String epc, final int bank, final int type, final String old, final String newData) throws ReaderException {
        runGuarded((outRef, args) -> writeTagDataChecked(epc, bank, type, old, newData, outRef, args), null);
    }

    /**
     * Accepts only state 0 or 2 (no calls running), and the loop retries if another thread changes
     * the state between the read and the CAS. On success the state stays -2, which every run
     * method refuses from then on; on failure the earlier state is restored.
     */
    boolean runWithStateLock(Operation op, Object out, Object... args) {
        int current;
        do {
            current = this.state.get();
            if (current != 0 && current != 2) {
                return false;
            }
        } while (!this.state.compareAndSet(current, -2));
        if (op.invoke(out, args)) {
            return true;
        }
        this.state.set(current);
        return false;
    }

    /**
     * Skips communicators already present (by equals) and keeps first-added order, which sets
     * detection priority.
     */
    public synchronized void addReaders(Communicator... comms) {
        int args = comms.length;
        for(int i = 0; i < args; i++) {
            Communicator c = comms[i];
            if(!this.readers.contains(c)) {
                this.readers.add(c);
            }
        }
    }

    /**
     * Closes the active reader without releasing the communicators; afterwards the state is 0, so
     * detectModel and openReaders may run again.
     */
    public boolean disconnect() {
        return runClose((outRef, args) -> closeCommunication(outRef, args), null);
    }

    public boolean setProfile(final int profile) {
        return runWithReader((outRef, args) -> applyProfile(profile, outRef, args), null);
    }

    /**
     * An already not-initialized state counts as success with nothing done. Otherwise close is
     * allowed only from exactly 2: with a call running the state is 3 or more and the CAS fails.
     * Whatever the op returns, the state ends at 0.
     */
    boolean runClose(Operation op, Object out, Object... args) {
        boolean r;
        if (this.state.get() == 0) {
            return true;
        }
        if (!this.state.compareAndSet(2, 1)) {
            return false;
        }
        r = op.invoke(out, args);
        if (r) {
            this.state.set(0);
            return true;
        }
        Log2.i("HonCommunication", "Failed to de-initialize communication, but still set the state to not-initialized");
        this.state.set(0);
        return false;
    }

    /**
     * The array-returning getters below return null when the call is refused.
     */
    public RegionV2[] getAllRegions() {
        RegionV2[][] ref = new RegionV2[][] { null };
        runWithReader((outRef, args) -> fetchAllRegions(outRef, args), ref);
        return ref[0];
    }

    /**
     * Returns false both when refused and when the reader reports false.
     */
    public boolean checkBankInfo(final BankInfo bank1, final BankInfo bank2, final TagReadOption opt) {
        boolean[] ref = new boolean[] { false };
        runWithReader((outRef, args) -> checkBank(bank1, bank2, opt, outRef, args), ref);
        return ref[0];
    }

    /**
     * Returns the tags from the active reader's syncRead, or null when refused.
     */
    public TagReadData[] syncReadTagsOf(final int timeout) {
        TagReadData[][] result = new TagReadData[][] { null };
        runWithReader((outRef, args) -> syncReadTags(timeout, outRef, args), result);
        return result[0];
    }

    public boolean writeBank(final BankInfo bank, final TagAdditionData data, final TagReadOption opt) {
        return runWithReader((outRef, args) -> writeTagBank(bank, data, opt, outRef, args), null);
    }

    /**
     * Only from state 0. State 1 during the op blocks concurrent open, close and detect; success
     * moves to 2 and allows reader calls, failure goes back to 0.
     */
    boolean runOpen(Operation op, Object out, Object... args) {
        if (!this.state.compareAndSet(0, 1)) {
            return false;
        }
        if (op.invoke(out, args)) {
            this.state.set(2);
            return true;
        }
        this.state.set(0);
        return false;
    }

    public AntennaPower[] getAntennaPower() {
        AntennaPower[][] ref = new AntennaPower[][] { null };
        runWithReader((outRef, args) -> fetchAntennaPower(outRef, args), ref);
        return ref[0];
    }

    public boolean setSession(final Gen2.Session session) {
        return runWithReader((outRef, args) -> applySession(session, outRef, args), null);
    }

    public int[] getFreqHopTable() {
        int[][] ref = new int[][] { null };
        runWithReader((outRef, args) -> fetchFreqHopTable(outRef, args), ref);
        return ref[0];
    }

    public String getHardwareVersion() {
        String[] ref = new String[] { "" };
        runWithReader((outRef, args) -> fetchHardwareVersion(outRef, args), ref);
        return ref[0];
    }

    public boolean readTagData(final TagAdditionData data, final TagReadOption opt) {
        return runWithReader((outRef, args) -> readTagWithData(data, opt, outRef, args), null);
    }

    /**
     * Maps E710 to E710; SILION and UNKNOWN both map to UNKNOWN.
     */
    public ReaderModel getReaderModel() {
        // Starting at UNKNOWN means a refused call also yields UNKNOWN.
        ReaderModel[] ref = new ReaderModel[] { ReaderModel.UNKNOWN };
        runWithReader((outRef, args) -> fetchReaderModel(outRef, args), ref);
        if(ReaderModel.E710 == ref[0]) {
            return ReaderModel.E710;
        } else {
            return ReaderModel.UNKNOWN;
        }
    }

    public boolean readTagByOption(final TagReadOption opt) {
        return runWithReader((outRef, args) -> readTagWithOption(opt, outRef, args), null);
    }

    /**
     * Returns 0 when refused; reader errors are thrown.
     */
    public int getProfile() throws ReaderException {
        int[] ref = new int[] { 0 };
        runGuarded((outRef, args) -> fetchProfile(outRef, args), ref);
        return ref[0];
    }

    public boolean setWorkMode(final WorkMode mode) {
        return runWithReader((outRef, args) -> applyWorkMode(mode, outRef, args), null);
    }

    /**
     * Region.Unknown when refused.
     */
    public Region getRegion() throws ReaderException {
        Region[] ref = new Region[] { Region.Unknown };
        runGuarded((outRef, args) -> fetchRegion(outRef, args), ref);
        return ref[0];
    }

    public Gen2.Session getSession() {
        Gen2.Session[] ref = new Gen2.Session[] { null };
        runWithReader((outRef, args) -> fetchSession(outRef, args), ref);
        return ref[0];
    }

    public String getSoftwareVersion() {
        String[] ref = new String[] { "" };
        runWithReader((outRef, args) -> fetchSoftwareVersion(outRef, args), ref);
        return ref[0];
    }

    /**
     * The reader's result, or false when refused; a ReaderException is logged and rethrown.
     */
    public boolean lockTag(final String epc, final Gen2.LockBank bank, final Gen2.LockType type, final String pwd) throws ReaderException {
        return runGuarded((outRef, args) -> lockTagBank(epc, bank, type, pwd, outRef, args), null);
    }

    public boolean killTag(final String epc, final String pwd) {
        return runWithReader((outRef, args) -> killTagById(epc, pwd, outRef, args), null);
    }

    public com.honeywell.rfidservice.rfid.RegionV2[] getSupportRegions() {
        RegionV2[][] r = new RegionV2[][] { null };
        runWithReader((outRef, args) -> fetchSupportRegions(outRef, args), r);
        return r[0];
    }

    /**
     * 0.0f when refused.
     */
    public float getTemperature() throws ReaderException {
        float[] r = new float[] { 0.0f };
        runGuarded((outRef, args) -> fetchTemperature(outRef, args), r);
        return r[0];
    }

    public boolean startInventoryFiltered(final String epc, final TagFilter filter, final boolean flag) {
        return runWithReader((outRef, args) -> startReadInternal(epc, filter, flag, outRef, args), null);
    }

    /**
     * Requires a prior successful detectModel; see runOpen.
     */
    public boolean openReaders() {
        return runOpen((outRef, args) -> openCommunication(outRef, args), null);
    }

    public boolean setFreqHopTable(List freqTable) {
        return runWithReader((outRef, args) -> applyFreqHopTable(freqTable, outRef, args), null);
    }

    /**
     * Only flips the flag: runWithReader and runGuarded refuse afterwards, but open, close, detect
     * and release still run, and no method here sets the flag back.
     */
    public void shutdown() {
        this.enabled.set(false);
    }

    /**
     * Refuses when disabled or below 2; otherwise raises the state by one for the call, so close
     * and release, which need exactly 2 or 0, are refused while it runs. For example, two
     * concurrent calls take the state 2 to 3 to 4 and back to 2.
     */
    boolean runWithReader(Operation op, Object out, Object... args) {
        boolean r;
        if (!this.enabled.get()) {
            return false;
        }
        while (true) {
            int current = this.state.get();
            if (current < 2) {
                return false;
            }
            // A failed CAS means another call started or finished in between, so the state is
            // re-read.
            if (this.state.compareAndSet(current, current + 1)) {
                break;
            }
        }
        r = op.invoke(out, args);
        this.state.decrementAndGet();
        return r;
    }

    /**
     * Permanently ends use of this instance when it succeeds; see runWithStateLock.
     */
    public boolean releaseAll() {
        return runWithStateLock((outRef, args) -> releaseReaders(outRef, args), null);
    }

    /**
     * Same counting as runWithReader, but the finally block lowers the count even when the op
     * throws. A ReaderException is logged and rethrown as a new ReaderException carrying only its
     * message.
     */
    boolean runGuarded(ThrowingOperation op, Object out, Object... args) throws ReaderException {
        boolean result;
        if (!this.enabled.get()) {
            return false;
        }
        while (true) {
            int current = this.state.get();
            if (current < 2) {
                return false;
            }
            if (this.state.compareAndSet(current, current + 1)) {
                break;
            }
        }
        try {
            result = op.invoke(out, args);
        } catch (ReaderException ex) {
            Log2.logException(ex);
            throw new ReaderException(ex.getMessage());
        } finally {
            this.state.decrementAndGet();
        }
        return result;
    }

    public boolean stopRead() {
        return runWithReader((outRef, args) -> stopReadInternal(outRef, args), null);
    }

    public boolean setAntennaPower(AntennaPower[] mode) {
        return runWithReader((outRef, args) -> applyAntennaPower(mode, outRef, args), null);
    }

    /**
     * Null when refused or when the reader throws, since fetchEntireFreqHopTable swallows the
     * error.
     */
    public int[] getEntireFreqHopTable(Region region) {
        int[][] r = new int[][] { null };
        runWithReader((outRef, args) -> fetchEntireFreqHopTable(region, outRef, args), r);
        return r[0];
    }

    public TagReadData[] syncReadTagData(TagAdditionData data, int timeout) {
        TagReadData[][] result = new TagReadData[][] { null };
        runWithReader((outRef, args) -> syncReadWithData(data, timeout, outRef, args), result);
        return result[0];
    }

    /**
     * Per-communicator probe state used only by connectReaders: connect attaches a transport and
     * TagFrameReceiver, pollRead and isReady drive each round, and disconnect tears it down.
     */
    private static class ReaderSlot {
        /**
         * True only after connect attached a receiver; pollRead clears it after a failed write.
         */
        boolean connected;
        final Communicator comm;
        ChannelListener channelListener;
        TagFrameReceiver frameReceiver;

        ReaderSlot(Communicator comm) {
            this.connected = false;
            this.channelListener = null;
            this.frameReceiver = null;
            this.comm = comm;
        }

        /**
         * Each call wraps the communication in a new CommHolder and returns its channel, which may
         * be null; disconnect gets its channel through a fresh holder rather than keeping the one
         * connect opened.
         */
        private Channel createTransport(BaseCommunication comm) {
            CommHolder holder = new CommHolder(comm);
            return holder.getChannel();
        }

        /**
         * Does nothing for a slot that never connected. It leaves connected unchanged, so pollRead
         * clears that flag itself after calling this.
         */
        void disconnect() {
            if (this.connected) {
                if (comm instanceof BaseCommunication) {
                    try {
                        this.channelListener.stopReading();
                    } catch (ReaderException e) {
                        Log2.logException(e);
                    }
                    this.channelListener.removeListener(this.frameReceiver);
                    Channel channel = createTransport((BaseCommunication)this.comm);
                    if (channel != null) {
                        channel.close();
                        channel.release();
                    }
                    this.channelListener = null;
                } else {
                    // The non-BaseCommunication path undoes connect by removing the receiver and
                    // calling close.
                    this.comm.removeListener(this.frameReceiver);
                    try {
                        this.comm.close();
                    } catch (ReaderException e) {
                        Log2.logException(e);
                    }
                }
            }
        }

        /**
         * Writes the round's raw bytes from the communicator to the slot's channel listener.
         * Returns false, dropping the slot, when it is unconnected, when readRawResponse gives
         * null for this index, or when the write throws (which also disconnects it).
         */
        boolean pollRead(int index) {
            if (!this.connected) {
                return false;
            }
            byte[] response = this.comm.readRawResponse(index);
            if (response == null) {
                return false;
            }
            try {
                // Clears the receiver's complete flag before writing, so a frame completed in an
                // earlier round does not count for this one.
                this.frameReceiver.reset();
                this.channelListener.writeData(response);
                return true;
            } catch (ReaderException e) {
                Log2.logException(e);
                this.disconnect();
                this.connected = false;
                return false;
            }
        }

        /**
         * Valid only on connected slots, since the receiver is null otherwise.
         */
        boolean isReady() {
            return this.frameReceiver.isComplete();
        }

        /**
         * For BaseCommunication, the slot listens through the channel listener of a new CommHolder
         * channel; connected is set only when both are non-null, and stays set even if
         * startReading throws. Other communicators are opened directly and take the receiver as
         * their own listener.
         */
        void connect() {
            if (comm instanceof BaseCommunication) {
                Channel channel = createTransport((BaseCommunication)this.comm);
                if (channel != null) {
                    channel.open();
                    ChannelListener cl;
                    cl = channel.getChannelListener();
                    if (cl != null) {
                        this.channelListener = cl;
                        this.frameReceiver = new TagFrameReceiver(this.comm);
                        this.channelListener.addListener(this.frameReceiver);
                        try {
                            this.channelListener.startReading();
                        } catch (ReaderException e) {
                            Log2.logException(e);
                        }
                        this.connected = true;
                    }
                }
            } else {
                try {
                    // If open throws, no receiver is attached and the slot stays unconnected.
                    this.comm.open();
                    this.frameReceiver = new TagFrameReceiver(this.comm);
                    this.comm.addListener(this.frameReceiver);
                    this.connected = true;
                } catch (ReaderException e) {
                    Log2.logException(e);
                }
            }

        }
    }

    /**
     * Accumulates incoming bytes and asks the communicator's parseSettings whether a complete
     * frame is buffered. complete is set on the delivering thread and read or cleared by the
     * probing thread, so it is accessed under the receiver's lock.
     */
    static class TagFrameReceiver extends ByteListener {
        private boolean complete = false;
        private final List buffer = new ArrayList();
        private final Communicator communicator;

        TagFrameReceiver(Communicator comm) {
            this.communicator = comm;
        }

        @Override
        public void onDataReceived(byte[] data, int length) {
            // Clamps to the array size, so a length larger than data appends only data.length
            // bytes.
            int len = length;
            if(len > data.length) {
                len = data.length;
            }
            for(int i = 0; i < len; i++) {
                this.buffer.add(data[i]);
            }
            // The whole buffer, including leftovers from earlier calls, is parsed each time.
            Byte[] bytes = (Byte[]) this.buffer.toArray(new Byte[0]);
            byte[] byteArray = new byte[bytes.length];
            for(int i = 0; i < bytes.length; i++) {
                byteArray[i] = bytes[i];
            }
            Communicator.ReaderSettings settings = this.communicator.parseSettings(byteArray);
            // When enabled, marks the frame complete and drops retries + timeout bytes from the
            // front: 10 buffered bytes with retries 2 and timeout 6 leave 2 for the next call.
            // Otherwise only retries bytes are dropped. Each count must not exceed the buffer
            // size, or subList throws IndexOutOfBoundsException.
            if(settings.enabled) {
                synchronized (this) {
                    this.complete = true;
                }
                this.buffer.subList(0, settings.retries + settings.timeout).clear();
            } else {
                this.buffer.subList(0, settings.retries).clear();
            }
        }

        synchronized boolean isComplete() {
            return this.complete;
        }

        /**
         * Called by pollRead before each write.
         */
        synchronized void reset() {
            this.complete = false;
        }
    }

    /**
     * Collects transport settings in flags: bit 1 for UART, bit 2 for Bluetooth LE and bit 4 for a
     * caller-supplied channel listener; build attaches a transport for each set bit.
     */
    public static class Builder {
        private String uartPath = null;
        private int baudRate = 115200;
        private String bluetoothAddress = null;
        private Context context = null;
        private ChannelListener channelListener = null;
        private int flags = 0;

        /**
         * Builds a BLE channel listener from the stored context and address through the library's
         * factory.
         */
        private void attachBluetooth(RfidReader2 reader) {
            ChannelListener cn = new com.honeywell.rfidservice.readers.communicators.defaults.bt.CommunicatorFactory.Builder().setContext(context).setType(com.honeywell.rfidservice.readers.communicators.defaults.bt.CommunicatorType.TYPE_BLE).setAddress(bluetoothAddress).build();
            attachCommunicator(reader, cn);

        }

        /**
         * Wraps the listener in one Channel shared by two communicators, the E710 one added before
         * DefaultReader, so detection tries E710 first on that channel.
         */
        private void attachCommunicator(RfidReader2 reader, ChannelListener communication) {
            Channel channel = new Channel(communication);
            Communicator c = new com.honeywell.rfidservice.readers.E710.E710Communicator.Builder().setChannel(channel).build();
            Communicator x = new DefaultReader(channel);
            reader.addReaders(c, x);
        }

        private void attachCustomCommunicator(RfidReader2 reader) {
            attachCommunicator(reader, channelListener);
        }

        /**
         * If the UART config fails to build, the error is logged and nothing is attached, so build
         * can return a reader without this transport.
         */
        private void attachUart(RfidReader2 reader) {
            Log2.d("HonCommunication", String.format(Locale.ENGLISH, "Try to connect with address %s:%d", uartPath, baudRate));
            UartCommunication.UartConfigBuilder cb = new UartCommunication.UartConfigBuilder();
            ChannelListener dd = null;
            try {
                dd = cb.setPath(uartPath).setBaudRate(baudRate).build();
            } catch (ReaderException e) {
                Log2.logException(e);
                return;
            }
            attachCommunicator(reader, dd);

        }

        public Builder withContext(Context ctx) {
            this.context = ctx;
            // Bit 2 is set once both address and context are non-null, in either call order;
            // setting one back to null later does not clear the bit.
            if(this.bluetoothAddress != null && this.context != null) {
                this.flags |= 2;
            }
            return this;
        }

        public Builder withAddress(String addr) {
            this.bluetoothAddress = addr;
            if(this.bluetoothAddress != null && this.context != null) {
                this.flags |= 2;
            }
            return this;
        }

        public Builder withCommunicator(ChannelListener comm) {
            this.channelListener = comm;
            // Bit 4 is set only for a non-null listener.
            if(this.channelListener != null) {
                this.flags |= 4;
            }
            return this;
        }

        /**
         * Attachment order UART, Bluetooth, custom sets the readers order and so detection
         * priority; with all three bits set the reader holds six communicators.
         */
        public RfidReader2 build() {
            RfidReader2 reader = new RfidReader2();
            if((this.flags & 1) != 0) {
                this.attachUart(reader);
            }
            if((this.flags & 2) != 0) {
                this.attachBluetooth(reader);
            }
            if((this.flags & 4) != 0) {
                this.attachCustomCommunicator(reader);
            }
            return reader;
        }

        /**
         * Accepts "path" or "path:baud": "/dev/ttyS1:9600" gives that path at 9600, and
         * "/dev/ttyS1" keeps 115200. More parts fall back to the fixed default path at 115200. A
         * null argument returns the builder unchanged, and a non-numeric baud throws
         * NumberFormatException.
         */
        public Builder withUartPath(String uartPath) throws ReaderException {
            String path = null;
            int bitrate = 115200;
            if(uartPath == null) {
                return this;
            } else {
                String[] parts = uartPath.split(":");
                int res = parts.length;
                switch(res) {
                    case 1:
                        path = parts[0];
                        break;
                    case 2:
                        path = parts[0];
                        bitrate = Integer.parseInt(parts[1]);
                        break;
                    default:
                        path = "/dev/ttyMSM1";
                }
                // Permission is checked before anything is stored, so a denied path throws
                // ReaderException and leaves the UART settings and bit 1 untouched.
                boolean permitted = UartCommunication.UartConfigBuilder.hasPermission(path);
                if(!permitted) {
                    throw new ReaderException("Uart path " + path + "\'s permissions denied");
                } else {
                    this.uartPath = path;
                    this.baudRate = bitrate;
                    this.flags |= 1;
                    return this;
                }
            }
        }
    }
}
