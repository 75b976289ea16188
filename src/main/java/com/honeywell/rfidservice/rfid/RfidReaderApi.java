package com.honeywell.rfidservice.rfid;

import java.util.List;

/** What every reader offers: inventory, tag memory work and the radio settings. */
public interface RfidReaderApi {
    void release();

    String getHardwareVersion() throws RfidReaderException;

    String getSoftwareVersion() throws RfidReaderException;

    float getTemperature() throws RfidReaderException;

    boolean read();

    boolean read(TagAdditionData additionData);

    boolean read(TagReadOption option);

    boolean read(TagAdditionData additionData, TagReadOption option);

    boolean stopRead();

    void killTag(String epc, String password) throws RfidReaderException;

    void setTagReadListener(ReadTagListener listener);

    void removeTagReadListener(ReadTagListener listener);

    void setOnTagReadListener(OnTagReadListener listener);

    void removeOnTagReadListener(OnTagReadListener listener);

    Region getRegion() throws RfidReaderException;

    void setRegion(Region region) throws RfidReaderException;

    void setRegion(String region) throws RfidReaderException;

    Region[] getAllRegions();

    Region[] getSupportRegions();

    Gen2.Session getSession() throws RfidReaderException;

    void setSession(Gen2.Session session) throws RfidReaderException;

    boolean setQ(int q);

    boolean setTarget(int target);

    boolean setWorkMode(Gen2.Session session, int profileId, int target, int q);

    int getProfile() throws RfidReaderException;

    void setProfile(int profile) throws RfidReaderException;

    AntennaPower[] getAntennaPower() throws RfidReaderException;

    void setAntennaPower(AntennaPower[] powers) throws RfidReaderException;

    int[] getEntireFreqHopTable(Region region);

    int[] getFreqHopTable() throws RfidReaderException;

    void setFreqHopTable(List<Integer> freqs) throws RfidReaderException;

    void setLocateEPC(String epc);

    String getLocateEPC();

    boolean readWithMaskEPC(String epc, int offset);

    boolean readWithMaskEPC(String epc, int offset, TagAdditionData additionData);

    String readTagData(String epc, int bank, int start, int count, String password) throws RfidReaderException;

    void writeTagData(String epc, int bank, int start, String password, String data) throws RfidReaderException;

    void lockTag(String epc, Gen2.LockBank lockBank, Gen2.LockType lockType, String password)
            throws RfidReaderException;

    TagReadData[] syncRead(int timeout);

    TagReadData[] syncRead(TagAdditionData additionData, int timeout);
}
