/*
 * Proxy that implements RfidReaderApi by forwarding each call to a replaceable delegate reader, so
 * callers keep one object while the concrete reader changes. When no delegate is set, calls do not
 * fail on null: most getters return null, boolean operations return false, region arrays come back
 * empty and setters do nothing. The exceptions are getTemperature and getProfile, which throw
 * RfidReaderException. AbstractRfidReader2 delegates get extra handling: only they can run
 * firmware upgrades, temperature reads are refused for them, and getReaderType asks them for their
 * model. replaceDelegate and release manage the delegate's lifetime.
 */
package com.honeywell.rfidservice.rfid;

import app.rfid.ReaderModel;
import java.util.List;

public class RfidReader implements RfidReaderApi {

    /**
     * Null means no reader is set; replaceDelegate sets it and release clears it.
     */
    private RfidReaderApi delegate;

    /**
     * Public form of the same null check that hasDelegate does internally.
     */
    public boolean available() {
        return delegate != null;
    }

    void replaceDelegate(RfidReaderApi newOne) {
        // Skipping release when the same instance is passed again keeps the reader just installed
        // from being released; passing null releases the current delegate and leaves none.
        if (null != delegate && delegate != newOne)
            delegate.release();

        delegate = newOne;
    }

    public boolean isHonReader() {
        // False when no delegate is set, so this check alone guards the casts to AbstractRfidReader2 below.
        return delegate instanceof AbstractRfidReader2;
    }

    /**
     * Returns false at once, without waiting, when the delegate is not an AbstractRfidReader2. startInterval is a
     * delay in milliseconds before the upgrade starts; zero or a negative value skips the delay.
     */
    boolean upgradeFirmware(String file, ProgressCallback callback, boolean erase, long startInterval) {
        if (!isHonReader())
            return false;

        // The cast holds because isHonReader has just returned true for this delegate.
        AbstractRfidReader2 reader = (AbstractRfidReader2) delegate;

        if (startInterval > 0) {
            try {
                // Blocks the calling thread for the delay; an interrupt is printed and ends the
                // wait early, and the upgrade still starts.
                Thread.sleep(startInterval);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // The return value and all progress reporting come from the delegate's startInventory call
        // with the given file, callback and erase flag.
        return reader.startInventory(file, callback, erase);
    }

    private boolean hasDelegate() {
        return delegate != null;
    }

    // ------------------------------------
    // LIFECYCLE
    // ------------------------------------
    public void release() {
        if (hasDelegate()) {
            delegate.release();
            // Clearing the field after release makes a second release call a no-op and switches
            // later calls to the no-delegate fallbacks.
            delegate = null;
        }
    }

    // ------------------------------------
    // IDENTITY / STATUS
    // ------------------------------------
    public String getHardwareVersion() throws RfidReaderException {
        return hasDelegate() ? delegate.getHardwareVersion() : null;
    }

    public String getSoftwareVersion() throws RfidReaderException {
        return hasDelegate() ? delegate.getSoftwareVersion() : null;
    }

    public float getTemperature() throws RfidReaderException {
        // This check comes before hasDelegate, so an AbstractRfidReader2 delegate always gets "Not support" and
        // never a temperature.
        if (delegate instanceof AbstractRfidReader2)
            throw new RfidReaderException("Not support");

        if (hasDelegate())
            return delegate.getTemperature();
        else
            throw new RfidReaderException("Reader not created");
    }

    // ------------------------------------
    // TAG READING
    // ------------------------------------
    public boolean read() {
        // Because && short-circuits, the delegate is not touched when absent, and a missing reader
        // reports as a failed start.
        return hasDelegate() && delegate.read();
    }

    public boolean stopRead() {
        return hasDelegate() && delegate.stopRead();
    }

    public void killTag(String tagId, String password) throws RfidReaderException {
        // Without a delegate the kill request is dropped without an exception.
        if (hasDelegate())
            delegate.killTag(tagId, password);
    }

    // ------------------------------------
    // LISTENERS
    // ------------------------------------
    public void setTagReadListener(ReadTagListener listener) {
        // Listeners are not stored here, so a listener set before replaceDelegate is not carried
        // over to the new delegate.
        if (hasDelegate())
            delegate.setTagReadListener(listener);
    }

    public void removeTagReadListener(ReadTagListener listener) {
        if (hasDelegate())
            delegate.removeTagReadListener(listener);
    }

    public void setOnTagReadListener(OnTagReadListener listener) {
        if (hasDelegate())
            delegate.setOnTagReadListener(listener);
    }

    public void removeOnTagReadListener(OnTagReadListener listener) {
        if (hasDelegate())
            delegate.removeOnTagReadListener(listener);
    }

    // ------------------------------------
    // REGION / GEN2
    // ------------------------------------
    public Region getRegion() throws RfidReaderException {
        return hasDelegate() ? delegate.getRegion() : null;
    }

    public void setRegion(Region region) throws RfidReaderException {
        if (hasDelegate())
            delegate.setRegion(region);
    }

    public void setRegion(String region) throws RfidReaderException {
        if (hasDelegate())
            delegate.setRegion(region);
    }

    public Region[] getAllRegions() {
        // An empty array rather than null, so callers can loop over the result without a null
        // check.
        return hasDelegate() ? delegate.getAllRegions() : new Region[0];
    }

    public Region[] getSupportRegions() {
        return hasDelegate() ? delegate.getSupportRegions() : new Region[0];
    }

    public Gen2.Session getSession() throws RfidReaderException {
        return hasDelegate() ? delegate.getSession() : null;
    }

    public void setSession(Gen2.Session session) throws RfidReaderException {
        if (hasDelegate())
            delegate.setSession(session);
    }

    public boolean setQ(int q) {
        return hasDelegate() && delegate.setQ(q);
    }

    public boolean setTarget(int target) {
        return hasDelegate() && delegate.setTarget(target);
    }

    public boolean setWorkMode(Gen2.Session session, int q, int tId, int fastId) {
        return hasDelegate() && delegate.setWorkMode(session, q, tId, fastId);
    }

    public int getProfile() throws RfidReaderException {
        // A missing delegate raises an exception here, because an int result has no null to fall
        // back on.
        if (hasDelegate())
            return delegate.getProfile();
        else
            throw new RfidReaderException("Reader not created");
    }

    public void setProfile(int profile) throws RfidReaderException {
        if (hasDelegate())
            delegate.setProfile(profile);
    }

    // ------------------------------------
    // ANTENNA / POWER / FREQUENCY
    // ------------------------------------
    public AntennaPower[] getAntennaPower() throws RfidReaderException {
        return hasDelegate() ? delegate.getAntennaPower() : null;
    }

    public void setAntennaPower(AntennaPower[] powers) throws RfidReaderException {
        if (hasDelegate())
            delegate.setAntennaPower(powers);
    }

    public int[] getEntireFreqHopTable(Region region) {
        return hasDelegate() ? delegate.getEntireFreqHopTable(region) : null;
    }

    public int[] getFreqHopTable() throws RfidReaderException {
        return hasDelegate() ? delegate.getFreqHopTable() : null;
    }

    public void setFreqHopTable(List<Integer> hopTable) throws RfidReaderException {
        if (hasDelegate())
            delegate.setFreqHopTable(hopTable);
    }

    // ------------------------------------
    // LOCATE / READ WITH MASK
    // ------------------------------------
    public void setLocateEPC(String epc) {
        if (hasDelegate())
            delegate.setLocateEPC(epc);
    }

    public String getLocateEPC() {
        return hasDelegate() ? delegate.getLocateEPC() : null;
    }

    public boolean readWithMaskEPC(String maskEPC, int count) {
        return hasDelegate() && delegate.readWithMaskEPC(maskEPC, count);
    }

    // ------------------------------------
    // TAG DATA READ / WRITE / LOCK
    // ------------------------------------
    public String readTagData(String tagId, int bank, int ptr, int count, String password)
            throws RfidReaderException {
        return hasDelegate() ? delegate.readTagData(tagId, bank, ptr, count, password) : null;
    }

    public void writeTagData(String tagId, boolean isEpc, Gen2.LockBank lockBank,
                             Gen2.LockType lockType,
                             int ap, int pc, String epc, String data)
            throws RfidReaderException {

        // Without a delegate nothing is written and no exception is raised.
        if (!hasDelegate())
            return;

        if (!isEpc)
            delegate.writeTagData(tagId, ap, pc, epc, data);
        else
            delegate.lockTag(tagId, lockBank, lockType, epc);
    }

    public void lockTag(String tagId, Gen2.LockBank lockBank, Gen2.LockType lockType,
                        String password)
            throws RfidReaderException {
        if (hasDelegate())
            delegate.lockTag(tagId, lockBank, lockType, password);
    }

    public void writeTagData(String tagId, int bank, int address, String password, String data)
            throws RfidReaderException {
        if (hasDelegate())
            delegate.writeTagData(tagId, bank, address, password, data);
    }

    public boolean read(TagAdditionData tagAdditionData) {
        return hasDelegate() && delegate.read(tagAdditionData);
    }

    public boolean read(TagReadOption tagReadOption) {
        return hasDelegate() && delegate.read(tagReadOption);
    }

    @Override
    public boolean readWithMaskEPC(String epc, int start, TagAdditionData additionData) {
        return hasDelegate() && this.delegate.readWithMaskEPC(epc, start, additionData);
    }

    @Override
    public TagReadData[] syncRead(TagAdditionData tagAdditionDat, int timeoutInMs) {
        return hasDelegate() ? delegate.syncRead(tagAdditionDat, timeoutInMs) : null;
    }

    @Override
    public boolean read(TagAdditionData mBank, TagReadOption option) {
        return hasDelegate() && delegate.read(mBank, option);
    }

    @Override
    public TagReadData[] syncRead(int timeoutInMs) {
        return hasDelegate() ? delegate.syncRead(timeoutInMs) : null;
    }

    ReaderModel getReaderType(){
        // Any delegate that is not an AbstractRfidReader2 is reported as SILION.
        if(hasDelegate() && delegate instanceof AbstractRfidReader2)
            return ((AbstractRfidReader2) delegate).getModel();
        else if(hasDelegate())
            return ReaderModel.SILION;

        // UNKNOWN is returned only when no delegate is set.
        return ReaderModel.UNKNOWN;
    }

    /**
     * Firmware upgrade
     */
    boolean upgradeFirmwareLegacy(String file, ProgressCallback callback, boolean erase, long startInterval) {
        if (!isHonReader())
            return false;

        AbstractRfidReader2 reader = (AbstractRfidReader2) delegate;

        if (startInterval > 0) {
            try {
                Thread.sleep(startInterval);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Differs from upgradeFirmware only in this call: startInventoryWithCallback runs instead
        // of startInventory, with the same file, callback and erase flag.
        return reader.startInventoryWithCallback(file, callback, erase);
    }
}
