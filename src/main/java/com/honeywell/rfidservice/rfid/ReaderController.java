/*
 * Adapts RfidReader's firmware upgrade and reader-type calls for callers that use
 * RfidFirmwareUpdateListener, and forwards region and frequency changes to AbstractRfidReader
 * instances. Each upgrade method wraps the listener in a ProgressCallback. That callback maps
 * success to onUpdateFinished, failure to onUpdateFailed with UPGRADE_FAILURE, and progress to
 * onProgressChanged.
 */
package com.honeywell.rfidservice.rfid;

import app.rfid.ReaderModel;
import com.honeywell.rfidservice.RfidFirmwareUpdateListener;

import java.util.List;

public class ReaderController {

    /**
     * Set once in the constructor; the upgrade methods and getReaderType go through it, while the
     * region and frequency setters act on the object they are passed.
     */
    private final RfidReader reader;

    public ReaderController(RfidReader rfidReader){
        this.reader = rfidReader;
    }


    /**
     * Goes through the reader's legacy upgrade path, while upgradeFirmwareAlt uses the other one.
     * Both return false at once, without calling the listener, when the reader is not an AbstractRfidReader2.
     */
    public boolean upgradeFirmware(String file, RfidFirmwareUpdateListener listener, boolean erase, long startInterval) {
        return reader.upgradeFirmwareLegacy(file, new ProgressCallback() {
            @Override
            public void onSuccess() {
                listener.onUpdateFinished();
            }

            @Override
            public void onFailure(String s) {
                listener.onUpdateFailed(s, RfidFirmwareUpdateListener.Errors.UPGRADE_FAILURE);
            }

            @Override
            public void onProgress(long l, long l1) {
                // Converts progress to an integer percent. Example: 250 of 1000 gives 25.
                listener.onProgressChanged((int)(l*100/l1));
            }
        },erase,startInterval);
    }

    /**
     * Same listener mapping as upgradeFirmware, but routed to RfidReader.upgradeFirmware, which
     * ends in startInventory instead of startInventoryWithCallback.
     */
    public boolean upgradeFirmwareAlt(String file, RfidFirmwareUpdateListener listener, boolean erase, long startInterval) {
        return reader.upgradeFirmware(file, new ProgressCallback() {
            @Override
            public void onSuccess() {
                listener.onUpdateFinished();
            }

            @Override
            public void onFailure(String s) {
                listener.onUpdateFailed(s, RfidFirmwareUpdateListener.Errors.UPGRADE_FAILURE);
            }

            @Override
            public void onProgress(long l, long l1) {
                listener.onProgressChanged((int)(l*100/l1));
            }
        },erase,startInterval);
    }

    public ReaderModel getReaderType(){

        return reader.getReaderType();

    }

    /**
     * The reader comes in as an Object argument rather than from the reader field; anything that
     * is not an AbstractRfidReader raises RfidReaderException naming its class.
     */
    public void setReaderRegion(Object o, Region region) throws RfidReaderException {

        if( o instanceof AbstractRfidReader ){
              ((AbstractRfidReader) o).applyRegion(region);
        }else
            throw new RfidReaderException("Unsupport setting region for reader: " + o.getClass().getName());

    }

    /**
     * The auto flag is passed through as the apply argument of applyFrequencies; objects that are
     * not AbstractRfidReader instances are rejected the same way as in setReaderRegion.
     */
    public void setReaderFrequencies(Object o, List<Integer> freqTable, boolean auto) throws RfidReaderException {
        if( o instanceof AbstractRfidReader ){
            ((AbstractRfidReader) o).applyFrequencies(freqTable, auto);
        }else
            throw new RfidReaderException("Unsupport setting frequencies for reader: " + o.getClass().getName());
    }

}
