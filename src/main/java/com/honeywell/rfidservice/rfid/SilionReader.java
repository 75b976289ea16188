/*
 * Adapts a native RFID reader object to the AbstractRfidReader interface. Each setting is passed
 * to reader.q, or read back through reader.f, with a parameter key from j, and any result other
 * than l.MT_OK_ERR is logged; some methods also turn it into an RfidReaderException. Tag memory
 * operations wrap the native call in a per-EPC filter that is cleared in a finally block.
 * Continuous reading starts the reader and then a ReaderPollThread that fetches tags every 50 ms
 * and hands them to the single registered listener until stopPolling or release. Region and
 * hop-table changes are also saved in the default SharedPreferences along with
 * DeviceConfig.deviceNumber, which getRegion checks when reading the region back.
 */
package com.honeywell.rfidservice.rfid;

import app.rfid.ReaderModel;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;

import com.honeywell.rfidservice.DeviceConfig;
import com.uhf.api.cls.a.a_2;
import com.uhf.api.cls.a.b;
import com.uhf.api.cls.a.c;
import com.uhf.api.cls.a.d;
import com.uhf.api.cls.a.e;
import com.uhf.api.cls.a.h;
import com.uhf.api.cls.a.i;
import com.uhf.api.cls.a.j;
import com.uhf.api.cls.a.l;
import com.uhf.api.cls.a.m;
import com.uhf.api.cls.a.n;
import com.uhf.api.cls.a.p;

import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import app.log.Log2;
import pelbero.reader2.InventoryParams;
import pelbero.reader2.MemoryAccess;
import pelbero.reader2.MemoryBank;
import pelbero.reader2.RfidException;
import pelbero.reader2.TagProtocol;

public class SilionReader extends AbstractRfidReader {
    /**
     * Set to null by release. Only the poll loop and clearTagFilter check it for null; every other
     * method expects it to still be set.
     */
    private com.uhf.api.cls.a reader;
    /**
     * The WeakReference does not keep the Context reachable, so persistFreqHops quietly skips
     * saving once it has been cleared.
     */
    private final WeakReference<Context> contextRef4;
    /**
     * Holds only one listener, so each setOnTagReadListener call replaces the previous one. The
     * poll thread reads this field for every batch.
     */
    private OnTagReadListener listener;
    private HandlerThread handlerThread;
    private Handler handler;
    /**
     * Replaced each time a read starts successfully. Stopping only clears the old thread's running
     * flag, so the field can still point at a finished thread.
     */
    private ReaderPollThread readThread;
    private int counter = 0;
    private long timestamp = 0L;
    vendor.util.ReaderHelper helper = new vendor.util.ReaderHelper();

    /**
     * The HandlerThread named RfidReader is started here, so every instance owns a live thread
     * until release quits it.
     */
    public SilionReader(com.uhf.api.cls.a reader, Context context) {
        super(context);
        this.reader = reader;
        this.handlerThread = new HandlerThread("RfidReader");
        this.handlerThread.start();
        this.handler = new Handler(this.handlerThread.getLooper());
        this.contextRef4 = new WeakReference<>(context);
    }

    @Override
    public void release() {
        // Polling is flagged to stop before reader becomes null. A loop that is mid-iteration at
        // that moment is ended by its NullPointerException catch.
        stopPolling();
        handlerThread.quit();
        handler.removeCallbacks(null);
        // reader.r() runs before the field is nulled. From then on, only the poll loop and
        // clearTagFilter check for the missing reader.
        reader.r();
        reader = null;
    }

    @Override
    public void setOnTagReadListener(OnTagReadListener listener) {
        this.listener = listener;
    }

    @Override
    public void removeOnTagReadListener(OnTagReadListener listener) {
        // The check is by identity, so passing a different listener instance leaves the current
        // one registered.
        if (listener == this.listener) {
            this.listener = null;
        }
    }

    @Override
    public void setProfile(int profileId) {
        // The id is offset by 16 before it is written, so profile 2 is sent as 18. getProfile
        // strips the offset off again.
        int[] value = {profileId + 16};
        l ret = reader.q(j.MTR_PARAM_POTL_GEN2_TAGENCODING, value);
        Log2.verbose("SilionSerialReader", "setProfile profileId=" + profileId + " ret=" + ret);
        // A failed write is only logged, and the caller gets no signal of it.
        if (ret != l.MT_OK_ERR) {
            Log2.warn("SilionSerialReader", "setProfile()    " + ret);
        }
    }

    @Override
    public int getProfile() {
        int profileId = -1;
        int[] value = {-1};
        l ret = reader.f(j.MTR_PARAM_POTL_GEN2_TAGENCODING, value);
        if (ret != l.MT_OK_ERR) {
            Log2.warn("SilionSerialReader", "getProfile()    " + ret);
        }
        // Only a value with a nonzero high nibble is accepted, and its low nibble is returned. For
        // example, 0x12 gives profile 2, while 0x02 gives -1.
        if ((value[0] & 0xF0) > 0) {
            profileId = value[0] & 0x0F;
        }
        return profileId;
    }

    @Override
    public void setRegion(String region) throws RfidReaderException {
        // Region.get resolves the name, and all further work is done by setRegion(Region).
        Region r = Region.get(region);
        setRegion(r);
    }

    @Override
    public void setRegion(Region region) throws RfidReaderException {
        Log2.debug("SilionSerialReader", "setRegion(" + region + ")");
        // applyRegion throws on a failed native write, so nothing below runs and nothing is
        // persisted in that case.
        applyRegion(region);

        DeviceConfig.deviceNumber = Region.indexOf(region);
        // This is the full table for the region after filterFrequencyTableForRegion has been
        // applied, not the table currently on the reader.
        int[] freqs = getEntireFreqHopTable(region);
        ArrayList<Integer> list = new ArrayList<>();
        for (int f : freqs)
            list.add(f);

        // For NA, Europe and China the hop table is not written to the reader after the region
        // change. The full table is still persisted for every region.
        if (region != Region.NA && region != Region.Europe && region != Region.China)
            doSetFreqHopTable(list);
        persistFreqHops(list);
    }

    @Override
    public Region getRegion() {
        n[] nativeRegion = new n[1];
        l ret = reader.f(j.MTR_PARAM_FREQUENCY_REGION, nativeRegion);
        if (ret != l.MT_OK_ERR) {
            Log2.warn("SilionSerialReader", "getRegion()    " + ret);
            return Region.Unknown;
        }
        // Prefer the stored region when it maps to the same hardware region
        int regionId = DeviceConfig.deviceNumber;
        // A saved index of -1 (unset), or one past the end of the enum, skips the saved region. A
        // saved region is used only when its toNative value equals what the hardware reports.
        if (regionId != -1 && regionId < Region.values().length) {
            Region saved = Region.values()[DeviceConfig.deviceNumber];
            if (saved.toNative() == nativeRegion[0]) {
                return saved;
            }
        }
        // Also reached when the saved region's native value differs from the hardware value, so
        // the hardware value decides the result.
        return Region.fromNative(nativeRegion[0]);
    }

    @Override
    public TagReadData[] syncRead(int seconds) {
        // With NONE, buildReadPlan returns null, so no extra memory bank is requested.
        return syncRead(TagAdditionData.NONE, seconds);
    }

    @Override
    public TagReadData[] syncRead(TagAdditionData dataType, int seconds) {
        // A null plan makes applyReadPlan send only ip.c = 0 before the timed inventory runs.
        return syncReadPlan(buildReadPlan(dataType), seconds);
    }

    @Override
    public Region[] getAllRegions() {
        // Builds a new array of the same 25 regions on every call, so a caller can change it
        // without affecting later calls.
        return new Region[]{Region.China, Region.NA, Region.Europe, Region.Algeria, Region.ANZ,
                Region.Bangladesh, Region.Brazil, Region.BruneiDarussalam, Region.Chile, Region.HongKong, Region.India,
                Region.Indonesia, Region.Israel, Region.Korea, Region.Malaysia, Region.Peru, Region.Russian,
                Region.Singapore, Region.SouthAfrica, Region.Taiwan, Region.Thailand, Region.VenezuelaRB,
                Region.Vietnam, Region.Morocco, Region.Japan};
    }

    @Override
    public Region[] getSupportRegions() {
        // Same 25 regions, in the same order, as getAllRegions.
        return new Region[]{Region.China, Region.NA, Region.Europe, Region.Algeria, Region.ANZ,
                Region.Bangladesh, Region.Brazil, Region.BruneiDarussalam, Region.Chile, Region.HongKong, Region.India,
                Region.Indonesia, Region.Israel, Region.Korea, Region.Malaysia, Region.Peru, Region.Russian,
                Region.Singapore, Region.SouthAfrica, Region.Taiwan, Region.Thailand, Region.VenezuelaRB,
                Region.Vietnam, Region.Morocco, Region.Japan};
    }

    @Override
    public int[] getEntireFreqHopTable(Region region) {
        // The region's table from RegionFreqTable is narrowed by filterFrequencyTableForRegion
        // before it is returned.
        return filterFrequencyTableForRegion(region, RegionFreqTable.get(region));
    }

    @Override
    public int[] getFreqHopTable() {
        // reader.new creates an inner-class instance bound to this reader object, which the f call
        // then fills.
        e table = reader.new e();
        l ret = reader.f(j.MTR_PARAM_FREQUENCY_HOPTABLE, table);
        if (ret != l.MT_OK_ERR) {
            Log2.warn("SilionSerialReader", "getFreqHopTable()    " + ret);
            // A failed call returns an empty array rather than throwing.
            return new int[0];
        }
        // Only the first table.b entries of table.a are copied, and the copy is then passed
        // through filterFrequencyTable.
        int[] freqs = new int[table.b];
        System.arraycopy(table.a, 0, freqs, 0, freqs.length);
        return filterFrequencyTable(freqs);
    }

    @Override
    public void setFreqHopTable(List<Integer> freqs) throws RfidReaderException {
        // The list is persisted only if the native write did not throw, so a rejected table is
        // never saved.
        doSetFreqHopTable(freqs);
        persistFreqHops(freqs);
    }

    void doSetFreqHopTable(List<Integer> freqs) throws RfidReaderException {
        Log2.debug("SilionSerialReader", "doSetFreqHopTable()    list size = " + freqs.size());
        // filterFrequencyList may drop entries. The size is taken after filtering, so 10 entries
        // with 8 valid ones give table.b = 8 and an 8-element table.a.
        List<Integer> fs = filterFrequencyList(freqs);
        Log2.debug("SilionSerialReader", "doSetFreqHopTable()    list valid size = " + fs.size());
        int size = fs.size();
        int[] farr = new int[size];
        for (int i = 0; i < fs.size(); i++) {
            farr[i] = fs.get(i);
        }
        e table = reader.new e();
        table.b = size;
        table.a = farr;
        // Unlike most setters in this class, a failure here throws instead of only logging.
        l ret = reader.q(j.MTR_PARAM_FREQUENCY_HOPTABLE, table);
        if (ret != l.MT_OK_ERR) {
            Log2.warn("SilionSerialReader", "doSetFreqHopTable()    " + ret);
            throw new RfidReaderException(ret.toString());
        }
    }

    @Override
    public String getHardwareVersion() {
        try {
            m version = reader.new m();
            // The return code is not checked. Only a thrown exception leads to the empty string.
            reader.f(j.MTR_PARAM_READER_VERSION, version);
            return version.a;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    @Override
    public String getSoftwareVersion() {
        try {
            m version = reader.new m();
            reader.f(j.MTR_PARAM_READER_VERSION, version);
            // Makes the same call as getHardwareVersion but returns version.b instead of
            // version.a.
            return version.b;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    @Override
    public Gen2.Session getSession() throws RfidReaderException {
        try {
            int[] session = {-1};
            l ret = reader.f(j.MTR_PARAM_POTL_GEN2_SESSION, session);
            if (ret == l.MT_OK_ERR) {
                // A failed call, or a value at or beyond the number of Session constants, falls
                // through to the first constant. Only exceptions are rethrown.
                if (session[0] < Gen2.Session.values().length)
                    return Gen2.Session.values()[session[0]];
            } else {
                Log2.warn("SilionSerialReader", "getSession()    " + ret);
            }
        } catch (Exception e) {
            throw new RfidReaderException(e.getMessage());
        }
        return Gen2.Session.values()[0];
    }

    @Override
    public void setSession(Gen2.Session s) throws RfidReaderException {
        try {
            // The constant's position in Gen2.Session is the number the reader receives.
            int[] session = {s.ordinal()};
            l ret = reader.q(j.MTR_PARAM_POTL_GEN2_SESSION, session);
            Log2.verbose("SilionSerialReader", "setSession s=" + s + " ret=" + ret);
            // A rejected session is only logged. Exceptions are rethrown as RfidReaderException
            // with the same message.
            if (ret != l.MT_OK_ERR) {
                Log2.warn("SilionSerialReader", "setSession()    " + ret);
            }
        } catch (Exception e) {
            throw new RfidReaderException(e.getMessage());
        }
    }

    @Override
    public boolean setQ(int q) {
        int[] value = {q};
        l ret = reader.q(j.MTR_PARAM_POTL_GEN2_Q, value);
        Log2.verbose("SilionSerialReader", "setQ q=" + q + " ret=" + ret);
        // Returns true only when the result is l.MT_OK_ERR.
        return ret.equals(l.MT_OK_ERR);
    }

    @Override
    public boolean setTarget(int target) {
        int[] value = {target};
        l ret = reader.q(j.MTR_PARAM_POTL_GEN2_TARGET, value);
        Log2.verbose("SilionSerialReader", "setTarget target=" + target + " ret=" + ret);
        return ret.equals(l.MT_OK_ERR);
    }

    @Override
    public AntennaPower[] getAntennaPower() throws RfidReaderException {
        // This can remain null only if reader.new c() throws, and that case is rethrown. So
        // toAntennaPowers receives the object even after a failed f call and converts whatever it
        // holds.
        c rfAntPwr = null;
        try {
            rfAntPwr = reader.new c();
            l ret = reader.f(j.MTR_PARAM_RF_ANTPOWER, rfAntPwr);
            if (ret != l.MT_OK_ERR) {
                Log2.warn("SilionSerialReader", "getAntennaPower()    " + ret);
            }
        } catch (Exception e) {
            throw new RfidReaderException(e.getMessage());
        }
        return toAntennaPowers(rfAntPwr);
    }

    @Override
    public void setAntennaPower(AntennaPower[] powers) throws RfidReaderException {
        try {
            // toNativeAntennaPower turns a null or empty array into an object with no entries set,
            // and that object is still sent.
            l ret = reader.q(j.MTR_PARAM_RF_ANTPOWER, toNativeAntennaPower(powers));
            if (ret != l.MT_OK_ERR) {
                Log2.warn("SilionSerialReader", "setAntennaPower()    " + ret);
            }
        } catch (Exception e) {
            throw new RfidReaderException(e.getMessage());
        }
    }

    @Override
    public boolean read() {
        // Every option flag is enabled. readWithPlan sends opt.getFlags() to the reader.
        TagReadOption opt = new TagReadOption();
        opt.setReadCount(true);
        opt.setRssi(true);
        opt.setAntennaId(true);
        opt.setFrequency(true);
        opt.setTimestamp(true);
        opt.setProtocol(true);
        opt.setData(true);
        return read(TagAdditionData.NONE, opt);
    }

    @Override
    public boolean read(TagAdditionData dataType) {
        return false;
    }

    @Override
    public boolean read(TagReadOption opt) {
        return read(TagAdditionData.NONE, opt);
    }

    @Override
    public boolean read(TagAdditionData dataType, TagReadOption opt) {
        return readWithPlan(buildReadPlan(dataType), opt);
    }

    @Override
    public void setTagReadListener(ReadTagListener listener) {

    }

    @Override
    public void removeTagReadListener(ReadTagListener listener) {

    }

    @Override
    public boolean readWithMaskEPC(String EPC, int seconds) {
        return false;
    }

    @Override
    public boolean readWithMaskEPC(String EPC, int seconds, TagAdditionData dataType) {
        return false;
    }

    @Override
    public boolean stopRead() {
        // The poll loop is flagged first so it stops fetching. The return value depends only on
        // whether reader.o() succeeds.
        stopPolling();
        return reader.o() == l.MT_OK_ERR;
    }

    @Override
    public void killTag(String reserved, String epc) {

    }

    @Override
    public void lockTag(String epc, Gen2.LockBank lockBank, Gen2.LockType lockType, String password) throws RfidReaderException {
        // A null or empty EPC returns without an error and without touching the filter.
        if (epc == null || epc.isEmpty())
            return;

        // The filter result is not checked here, unlike in readTagData.
        applyTagFilter(buildTagFilter(epc));
        try {
            h lockObject = null;
            i lockType1 = null;
            // Each bank maps to one lock object, and each of the three LockType values maps to one
            // action. Any other lockType leaves lockType1 null, so lockType1.a() throws, and the
            // catch rethrows that as RfidReaderException.
            if (lockBank == Gen2.LockBank.ACCESS_PASSWORD) {
                lockObject = h.LOCK_OBJECT_ACCESS_PASSWD;
                if (lockType == Gen2.LockType.UNLOCK)
                    lockType1 = i.ACCESS_PASSWD_UNLOCK;
                else if (lockType == Gen2.LockType.TEMPORARY_LOCK)
                    lockType1 = i.ACCESS_PASSWD_LOCK;
                else if (lockType == Gen2.LockType.PERMANENT_LOCK)
                    lockType1 = i.ACCESS_PASSWD_PERM_LOCK;
            } else if (lockBank == Gen2.LockBank.KILL_PASSWORD) {
                lockObject = h.LOCK_OBJECT_KILL_PASSWORD;
                if (lockType == Gen2.LockType.UNLOCK)
                    lockType1 = i.KILL_PASSWORD_UNLOCK;
                else if (lockType == Gen2.LockType.TEMPORARY_LOCK)
                    lockType1 = i.KILL_PASSWORD_LOCK;
                else if (lockType == Gen2.LockType.PERMANENT_LOCK)
                    lockType1 = i.KILL_PASSWORD_PERM_LOCK;
            } else if (lockBank == Gen2.LockBank.EPC) {
                lockObject = h.LOCK_OBJECT_BANK1;
                if (lockType == Gen2.LockType.UNLOCK)
                    lockType1 = i.BANK1_UNLOCK;
                else if (lockType == Gen2.LockType.TEMPORARY_LOCK)
                    lockType1 = i.BANK1_LOCK;
                else if (lockType == Gen2.LockType.PERMANENT_LOCK)
                    lockType1 = i.BANK1_PERM_LOCK;
            } else if (lockBank == Gen2.LockBank.TID) {
                lockObject = h.LOCK_OBJECT_BANK2;
                if (lockType == Gen2.LockType.UNLOCK)
                    lockType1 = i.BANK2_UNLOCK;
                else if (lockType == Gen2.LockType.TEMPORARY_LOCK)
                    lockType1 = i.BANK2_LOCK;
                else if (lockType == Gen2.LockType.PERMANENT_LOCK)
                    lockType1 = i.BANK2_PERM_LOCK;
            } else if (lockBank == Gen2.LockBank.USER) {
                lockObject = h.LOCK_OBJECT_BANK3;
                if (lockType == Gen2.LockType.UNLOCK)
                    lockType1 = i.BANK3_UNLOCK;
                else if (lockType == Gen2.LockType.TEMPORARY_LOCK)
                    lockType1 = i.BANK3_LOCK;
                else if (lockType == Gen2.LockType.PERMANENT_LOCK)
                    lockType1 = i.BANK3_PERM_LOCK;
            } else {
                // This is thrown inside the try block, so the catch below rewraps it as
                // RfidReaderException with the same message.
                throw new RfidException("Wrong Bank");
            }
            // A null password becomes four zero bytes.
            byte[] pwd = password == null ? new byte[4] : hexToBytes(password);
            // A non-OK result is thrown inside the try block and rewrapped by the catch with its
            // message.
            l ret = reader.b(1, (byte) lockObject.a(), (short) lockType1.a(), pwd, (short) 1000);
            if (ret != l.MT_OK_ERR)
                throw new RfidReaderException(ret.toString());
        } catch (Exception e) {
            throw new RfidReaderException(e.getMessage());
        } finally {
            // Runs on every path, including the wrong-bank error, so no EPC filter is left set
            // after the call.
            clearTagFilter();
        }
    }

    @Override
    public String readTagData(String epc, int bank, int start, int length, String password) throws RfidReaderException {
        // Returns null, rather than throwing, for a null or empty EPC.
        if (epc == null || epc.isEmpty())
            return null;

        p p = buildTagFilter(epc);
        // The try/finally starts after this check, so a failed filter throws without calling
        // clearTagFilter.
        if (!applyTagFilter(p)) {
            Log2.warn("SilionSerialReader", "Failed to set Filter before reading tag data!");
            throw new RfidReaderException("Failed to set Filter before reading tag data!");
        }

        try {
            // length counts two-byte units, so length 6 gives a 12-byte buffer and a 24-character
            // hex result.
            byte[] buffer = new byte[length * 2];
            // A null password is passed through as null, whereas lockTag and writeTagData send
            // four zero bytes instead.
            byte[] pwd = password == null ? null : hexToBytes(password);
            l ret = l.MT_OK_ERR;
            // Because the loop condition pre-decrements, a starting value of 4 allows at most four
            // attempts.
            int tryCount = 4;
            do {
                // Random back-off before each attempt
                double r = new SecureRandom().nextDouble() * 100;
                int k = (int) r;
                try {
                    // An interruption is only printed, and the attempt goes ahead after a shorter
                    // wait.
                    Thread.sleep(k);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The filter is set again before every attempt, not only once before the loop.
                applyTagFilter(p);
                ret = reader.c(1, (char) bank, start, length, buffer, pwd, (short) 50);
                Log2.verbose("SilionSerialReader", "readTagData trycount=" + tryCount + " Random=" + k);
            } while (--tryCount > 0 && ret != l.MT_OK_ERR);
            if (ret != l.MT_OK_ERR) {
                Log2.warn("SilionSerialReader", "readTagData()    " + ret);
                throw new RfidReaderException(ret.toString());
            }
            // The whole buffer is converted to hex, whatever number of bytes the call actually
            // filled.
            return bytesToHex(buffer);
        } finally {
            clearTagFilter();
        }
    }

    @Override
    public void writeTagData(String epc, int bank, int start, String password, String data) throws RfidReaderException {
        // Returns silently when the EPC or the data is null or empty.
        if (epc == null || epc.isEmpty() || data == null || data.isEmpty())
            return;

        // Declared outside the try block because the result is checked after the filter has been
        // cleared.
        l ret = l.MT_OK_ERR;
        applyTagFilter(buildTagFilter(epc));
        try {
            // hexToBytes pads odd-length data with a trailing 0, so "ABC" is written as the bytes
            // AB and C0. value.length is the count in bytes.
            byte[] value = hexToBytes(data);
            byte[] pwd;
            if (password == null) {
                pwd = new byte[4];
            } else {
                pwd = hexToBytes(password);
            }
            int tryCount = 4;
            // Makes up to four attempts back to back, with none of the random delay that
            // readTagData uses.
            do {
                ret = reader.d(1, (char) bank, start, value, value.length, pwd, (short) 1000);
            } while (--tryCount > 0 && ret != l.MT_OK_ERR);
        } catch (Exception e) {
            throw new RfidReaderException(e.getMessage());
        } finally {
            clearTagFilter();
        }
        // The final failure is reported only after the finally block has already cleared the
        // filter.
        if (ret != l.MT_OK_ERR) {
            Log2.warn("SilionSerialReader", "writeTagData()    " + ret);
            throw new RfidReaderException(ret.toString());
        }
    }

    @Override
    public String getLocateEPC() {
        return null;
    }

    @Override
    public void setLocateEPC(String epc) {

    }

    @Override
    public float getTemperature() {
        try {
            int[] temperature = {0};
            l ret = reader.f(j.MTR_PARAM_RF_TEMPERATURE, temperature);
            if (ret == l.MT_OK_ERR) {
                // The integer reading is widened to float. Both a failed call and an exception
                // return 0.0, which looks the same as a real reading of zero.
                return temperature[0];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0.0F;
    }

    private TagReadData[] syncReadPlan(InventoryParams p, int seconds) {
        // The embedded-data settings are applied before reader.k, so the timed inventory runs with
        // them.
        applyReadPlan(p);
        int[] tagCount = {0};
        int readType = 1;
        // seconds is cast to short, so values above 32767 wrap around. Only the single value 1 is
        // passed in the int array, with a count of 1.
        l ret = reader.k(new int[]{readType}, 1, (short) seconds, tagCount);
        Log2.verbose("SilionSerialReader", "syncRead()    ret is: " + ret.toString());

        if (ret == l.MT_OK_ERR) {
            List<a_2> tags = new ArrayList<>();
            a_2 rawTag;
            // The count set by reader.k limits how many tags are fetched. The first failed
            // reader.p ends the loop, and the tags gathered so far are still returned.
            for (int i = 0; i < tagCount[0]; i++) {
                rawTag = reader.new a_2();
                if (reader.p(rawTag) != l.MT_OK_ERR)
                    break;
                tags.add(rawTag);
            }
            return toTagReadData(tags);
        } else {
            // Any failed inventory gives an empty array, never null.
            return new TagReadData[0];
        }
    }

    private TagReadData[] toTagReadData(List<a_2> rawTags) {
        int size = rawTags.size();
        TagReadData[] tags = new TagReadData[size];
        for (int i = 0; i < size; i++) {
            // Each raw tag is converted by the TagReadData constructor, one to one and in order.
            TagReadData tag = new TagReadData(rawTags.get(i));
            tags[i] = tag;
        }
        return tags;
    }

    private void restartPolling() {
        // The old thread is only flagged, not joined, so it can finish its current pass while the
        // new thread is already polling.
        if (readThread != null)
            readThread.running = false;
        readThread = new ReaderPollThread();
        readThread.start();
    }

    private void stopPolling() {
        if (readThread != null)
            readThread.running = false;
    }

    private class ReaderPollThread extends Thread {
        /**
         * volatile, so a false written by stopPolling on another thread is seen at the loop's next
         * check.
         */
        private volatile boolean running = true;

        @Override
        public void run() {
            super.run();
            // reader is checked on every pass because release may null it from another thread.
            while (running && reader != null) {
                try {
                    int[] tagCount = {0};
                    l ret = reader.i(tagCount);
                    // running is checked again after reader.i, so a stop that arrives during the
                    // call discards that batch.
                    if (running && ret == l.MT_OK_ERR) {
                        List<a_2> tags = new ArrayList<>();
                        for (int i = 0; i < tagCount[0]; i++) {
                            a_2 rawTag = reader.new a_2();
                            // Stops at the first failed fetch, and the listener still receives the
                            // tags gathered before it.
                            if (reader.e(rawTag) != l.MT_OK_ERR)
                                break;
                            tags.add(rawTag);
                        }
                        // Called even when the count is 0, with an empty array. The callback runs
                        // on this background thread, not on the caller's thread.
                        if (listener != null)
                            listener.onTagRead(toTagReadData(tags));
                    }

                    try {
                        // Waits 50 ms between polls. An interruption is printed and does not stop
                        // the loop.
                        sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } catch (NullPointerException e) {
                    Log2.warn("SilionSerialReader", "Reader is null!");
                    break;
                }
            }
        }
    }

    @Override
    void applyFrequencies(List<Integer> freqs, boolean persist) throws RfidReaderException {
        // Follows the same filter, copy and write steps as doSetFreqHopTable, and throws on a
        // rejected table.
        Log2.debug("SilionSerialReader", "doSetFreqHopTable()    list size = " + freqs.size());
        List<Integer> fs = filterFrequencyList(freqs);
        Log2.debug("SilionSerialReader", "doSetFreqHopTable()    list valid size = " + fs.size());
        int size = fs.size();
        int[] farr = new int[size];
        for (int i = 0; i < fs.size(); i++) {
            farr[i] = fs.get(i);
        }
        e table = reader.new e();
        table.b = size;
        table.a = farr;
        l ret = reader.q(j.MTR_PARAM_FREQUENCY_HOPTABLE, table);
        if (ret != l.MT_OK_ERR) {
            Log2.warn("SilionSerialReader", "doSetFreqHopTable()    " + ret);
            throw new RfidReaderException(ret.toString());
        }
        // The filtered list is saved only when persist is true and filtering dropped at least one
        // entry. For example, 10 given with 8 valid saves those 8, while 10 valid writes nothing
        // here.
        if (persist && fs.size() != freqs.size()) {
            persistFreqHops(fs);
        }
    }

    private void persistFreqHops(List<Integer> freqs) {
        Context context = contextRef4.get();
        // The list is filtered again, so what is saved is always the subset that
        // filterFrequencyList keeps.
        List<Integer> fs = filterFrequencyList(freqs);

        if (context != null) {
            StringBuilder builder = new StringBuilder();
            // Joins the values with commas and no trailing separator, so [1, 2, 3] becomes
            // "1,2,3".
            for (int i = 0; i < fs.size(); i++) {
                if (i != 0)
                    builder.append(",");
                builder.append(fs.get(i));
            }
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            // The reader model, the frequency string and the region index are stored together.
            // commit writes synchronously, and its result is ignored.
            editor.putInt("__reader", ReaderModel.SILION.ordinal());
            editor.putString("__freqs", builder.toString());
            editor.putInt("__regionId", DeviceConfig.deviceNumber);
            editor.commit();
        }
    }

    @Override
    void applyRegion(Region region) throws RfidReaderException {
        Log2.debug("SilionSerialReader", "doSetRegion(" + region + ")");
        // The value sent is region.toNative(), and a rejected write throws before the index below
        // is updated.
        l ret = reader.q(j.MTR_PARAM_FREQUENCY_REGION, region.toNative());
        if (ret != l.MT_OK_ERR) {
            Log2.warn("SilionSerialReader", "setRegion()    " + ret);
            throw new RfidReaderException(ret.toString());
        }
        // Updated only after a successful write, so a failed region change leaves the stored index
        // as it was.
        DeviceConfig.deviceNumber = Region.indexOf(region);
    }

    private AntennaPower[] toAntennaPowers(c rfAntPwr) {
        // A null object or a count of zero gives an empty array.
        if (rfAntPwr != null && rfAntPwr.a != 0) {
            // rfAntPwr.a is used as the number of entries to read from rfAntPwr.b.
            AntennaPower[] powers = new AntennaPower[rfAntPwr.a];
            b pwr;
            for (int i = 0; i < rfAntPwr.a; i++) {
                pwr = rfAntPwr.b[i];
                // pwr.a, pwr.b and pwr.c are passed in that order. toNativeAntennaPower fills the
                // same fields from the antenna number, readPower and writePower.
                powers[i] = new AntennaPower(pwr.a, pwr.b, pwr.c);
            }
            return powers;
        } else {
            return new AntennaPower[0];
        }
    }

    private c toNativeAntennaPower(AntennaPower[] powers) {
        c rfAntPwr = reader.new c();
        // Null or empty input returns the object with nothing set in it.
        if (powers == null || powers.length == 0)
            return rfAntPwr;
        rfAntPwr.a = powers.length;
        b pwr;
        for (int i = 0; i < powers.length; i++) {
            pwr = reader.new b();
            // pwr.a gets i + 1, so the first entry is antenna 1.
            pwr.a = i + 1;
            // Both power values are narrowed to short.
            pwr.b = (short) powers[i].readPower;
            pwr.c = (short) powers[i].writePower;
            rfAntPwr.b[i] = pwr;
        }
        return rfAntPwr;
    }

    private void applyReadPlan(InventoryParams params) {
        d ip = reader.new d();
        // A null plan sets only ip.c to 0 and leaves the other fields untouched.
        if (params == null) {
            ip.c = 0;
        } else {
            // The cast works because buildReadPlan only ever builds MemoryAccess filters. A
            // different filter type would throw ClassCastException outside the try block, back to
            // the caller.
            MemoryAccess filter = (MemoryAccess) params.getFilter();
            ip.d = null;
            ip.a = filter.bank.ordinal();
            ip.b = filter.wordPointer;
            ip.c = filter.wordCount;
        }
        try {
            // A rejection is only logged. The method returns nothing, so the inventory that
            // follows runs anyway.
            l ret = reader.q(j.MTR_PARAM_TAG_EMBEDEDDATA, ip);
            if (ret != l.MT_OK_ERR) {
                Log2.warn("SilionSerialReader", "setReadPlan()    " + ret);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private InventoryParams buildReadPlan(TagAdditionData dataType) {
        Log2.debug("SilionSerialReader", "makeReadPlan()    dataType = " + dataType);
        // Every plan reads through antenna 1 only.
        int[] antennas = new int[]{1};
        int wordCount = 0;
        int wordPointer = 0;
        MemoryBank bank = null;
        // NONE, and any value without a case, leaves bank null, so the method returns null.
        switch (dataType) {
            case EPC_BANK:
                // EPC reads 6 words from word 2, TID 6 words from 0, USER 32 words from 0, and
                // RESERVED 2 words from 2.
                wordPointer = 2;
                wordCount = 6;
                bank = MemoryBank.EPC;
                break;
            case TID_BANK:
                wordPointer = 0;
                wordCount = 6;
                bank = MemoryBank.TID;
                break;
            case USER_BANK:
                wordPointer = 0;
                wordCount = 32;
                bank = MemoryBank.USER;
                break;
            case RESERVED_BANK:
                wordPointer = 2;
                wordCount = 2;
                bank = MemoryBank.RESERVED;
                break;
        }
        InventoryParams params = null;
        if (bank != null) {
            // The third argument is wordCount * 2 cast to byte. That gives 12 for EPC and TID, 64
            // for USER and 4 for RESERVED.
            MemoryAccess filter = new MemoryAccess(bank, wordPointer, (byte) (wordCount * 2));
            params = new InventoryParams(antennas, TagProtocol.Gen2, null, filter, 10);
        }
        return params;
    }

    private boolean readWithPlan(InventoryParams p, TagReadOption opt) {
        applyReadPlan(p);
        // Only the single value 1 is passed in the int array, with a count of 1. The flags come
        // from the read options.
        int[] tagCount = {1};
        l ret = reader.j(tagCount, 1, opt.getFlags());
        Log2.verbose("SilionSerialReader", "read()    opt is: " + opt.getFlags() + "    ret is: " + ret.toString());
        if (ret != l.MT_OK_ERR) {
            Log2.warn("SilionSerialReader", "read()    " + ret);
            return false;
        }
        // Polling starts only after the native call succeeds. A failure returns false and leaves
        // any existing poll thread as it is.
        restartPolling();
        return true;
    }

    private boolean applyTagFilter(p filter) {
        l ret = reader.q(j.MTR_PARAM_TAG_FILTER, filter);
        if (ret != l.MT_OK_ERR) {
            Log2.warn("SilionSerialReader", "Failed to set filter while reading tag data: " + ret);
            return false;
        }
        return true;
    }

    private void clearTagFilter() {
        // Returns quietly once release has nulled the reader, since this runs in finally blocks.
        if (reader == null)
            return;
        reader.q(j.MTR_PARAM_TAG_FILTER, null);
    }

    private p buildTagFilter(String epc) throws RfidReaderException {
        // Invalid hex throws RfidReaderException before any filter object is created.
        byte[] epcs = hexToBytes(epc);
        p filter = reader.new p();
        filter.d = epcs;
        // Set in bits, so a 24-character EPC gives 12 bytes and a value of 96. filter.a selects
        // the EPC bank, and filter.b is always 32.
        filter.c = epcs.length * 8;
        filter.a = MemoryBank.EPC.ordinal();
        filter.b = 32;
        return filter;
    }

    private static byte[] hexToBytes(String hexStr) throws RfidReaderException {
        // An odd length is padded with a trailing 0, so the last digit becomes a high nibble. For
        // example, "ABC" gives AB and C0.
        if (hexStr.length() % 2 != 0) {
            hexStr += "0";
        }
        byte[] result = new byte[hexStr.length() / 2];
        for (int i = 0; i < result.length; i++) {
            try {
                String str = hexStr.substring(2 * i, 2 * i + 2);
                // A pair that is not valid hex is reported as a format error instead of a
                // NumberFormatException.
                result[i] = (byte) Integer.parseInt(str, 16);
            } catch (Exception e) {
                throw new RfidReaderException("Hex string format error!");
            }
        }
        return result;
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking keeps negative bytes from sign-extending, so (byte) 0xF0 gives 240 and "f0".
            // Values below 16 get a leading zero, so 5 becomes "05", and the output is always
            // lowercase.
            int value = b & 0xFF;
            if (value < 16) {
                sb.append("0");
            }
            sb.append(Integer.toHexString(value));
        }
        return sb.toString();
    }

    private static int[] crcTable = new int[]{0, 4129, 8258, 12387, 16516, 20645, 24774, 28903, 33032, 37161, 41290, 45419, 49548, 53677, 57806, 61935};
}
