/*
 * Contract for a reader communicator, covering the connection lifecycle, tag reads, writes, locks
 * and kills, radio settings such as region, frequency hopping, antenna power, session, profile and
 * Q, device information, and listener registration. BaseCommunication implements connect, open,
 * close, disconnect, release and the listener methods, and leaves the remaining operations to its
 * subclasses. In that implementation, construction opens the channel, connect attaches to the
 * transport, open starts reading, close stops it, disconnect detaches, and release stops and frees
 * the channel. Many operations report failure through a boolean result, while the getters that can
 * fail declare ReaderException.
 */
package app.comm;

import com.honeywell.rfidservice.rfid.AntennaPower;
import com.honeywell.rfidservice.rfid.BankInfo;
import com.honeywell.rfidservice.rfid.Gen2;
import com.honeywell.rfidservice.rfid.Region;
import com.honeywell.rfidservice.rfid.RegionV2;
import com.honeywell.rfidservice.rfid.TagAdditionData;
import com.honeywell.rfidservice.rfid.TagReadData;
import com.honeywell.rfidservice.rfid.TagReadOption;
import com.honeywell.rfidservice.rfid.WorkMode;

import java.util.List;

import app.listener.CommListener;
import app.listener.ResponseListener;
import app.listener.TagFilter;
import app.rfid.ReaderException;
import app.rfid.ReaderModel;

public interface Communicator {
    boolean connect();

    boolean readTagWithCallback(String operationType, TagFilter tagFilter, boolean useCallback);

    boolean writeTagWithCallback(String operationType, TagFilter tagFilter, boolean useCallback);

    RegionV2[] getAllRegions();

    RegionV2[] getSupportRegions();

    float getTemperature() throws ReaderException;

    boolean killTag(String accessPassword, String password);

    boolean copyBankWithOption(BankInfo sourceBank, BankInfo targetBank, TagReadOption targetOption);

    boolean writeBankTag(BankInfo sourceBank, TagAdditionData targetTag, TagReadOption targetOption);

    boolean read(TagAdditionData targetTag, TagReadOption targetOption);

    boolean read(TagReadOption targetOption);

    boolean setWorkMode(WorkMode workMode);

    boolean stopRead();

    boolean setProfile(int profile);

    boolean setFreqHopTable(List availableFreqTables);

    boolean setRegion(Region targetRegion);

    boolean setAntennaPower(AntennaPower[] antPowers);

    int[] getEntireFreqHopTable(Region region) throws ReaderException;

    void open() throws ReaderException;

    void close() throws ReaderException;

    boolean disconnect();

    ReaderModel getDeviceInfo();

    String getSoftwareVersion();

    String getHardwareVersion();

    int getProfile() throws ReaderException;

    Region getRegion() throws ReaderException;

    int[] getFreqHopTable() throws ReaderException;

    AntennaPower[] getAntennaPower();

    boolean setSession(Gen2.Session session);

    Gen2.Session getSession();

    boolean setTarget(int target);

    void addListener(CommListener listener);

    void addResponseListener(ResponseListener listener);

    void removeListener(CommListener listener);

    TagReadData[] syncRead(int tagsLimit);

    TagReadData[] syncRead(TagAdditionData targetTag, int tagsLimit);

    ReaderSettings parseSettings(byte[] response);

    byte[] readRawResponse(int size);

    int writeTagData(String word, int register, int lengthInWords, String targetPwd, String data);

    String readTagData(String result, int register, int lengthInWords, int field, String data) throws ReaderException;

    boolean lockTag(String accessPassword, Gen2.LockBank lockBank, Gen2.LockType register, String field) throws ReaderException;

    void release();

    boolean setQ(int value);

    /**
     * Plain holder for a retry count, a timeout and an enabled flag, returned by parseSettings
     * from a raw response; every field defaults to zero or false.
     */
    public class ReaderSettings {
        public int retries = 0;
        public int timeout = 0;
        public boolean enabled = false;
    }
}
