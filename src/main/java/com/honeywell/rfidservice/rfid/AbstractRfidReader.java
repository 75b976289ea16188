/*
 * Base for reader implementations that narrows frequency lists and tables to those allowed by
 * regulation for a region, using RegulatoryFrequencies and the Android Context given at
 * construction. The two current-region filters first make sure the static
 * DeviceConfig.deviceNumber holds a region index, asking getRegion only when it is -1. They then
 * pick the region by that index in Region.values(). Every filter returns its input unchanged when
 * the region query throws, the Context is gone, or the regulatory lookup returns null. Subclasses
 * supply applyRegion and applyFrequencies, which ReaderController calls.
 */
package com.honeywell.rfidservice.rfid;

import android.content.Context;

import com.honeywell.rfidservice.DeviceConfig;

import java.lang.ref.WeakReference;
import java.util.List;

import app.log.Log2;
import pelbero.regulatory.RegulatoryFrequencies;

public abstract class AbstractRfidReader implements RfidReaderApi {

    /**
     * Taken from the runtime class, so log lines carry the concrete subclass name rather than this
     * base name.
     */
    private final String TAG = getClass().getSimpleName();

    /**
     * Held weakly so the reader does not keep the Context reachable; once it is collected, every
     * filter returns its input unchanged.
     */
    private final WeakReference<Context> refContext;

    AbstractRfidReader(Context context) {
        refContext = new WeakReference<>(context);
    }

    abstract void applyRegion(Region region) throws RfidReaderException;

    abstract void applyFrequencies(List<Integer> freqTable, boolean apply) throws RfidReaderException;

    @Override
    public boolean setWorkMode(Gen2.Session searchMode, int q, int tId, int fastId) {
        // Work-mode setup is left to WorkModeHelper, which receives this reader together with the
        // session, q, tId and fastId values.
        return WorkModeHelper.applyWorkMode(this,searchMode, q, tId, fastId);
    }

    /**
     * Filter out not allowed frequency to local leveb accroding to current region setting.
     */
    protected List<Integer> filterFrequencyList(List<Integer> freqList) {
        // -1 means no region number is stored yet, so it is read from the reader; a failure returns
        // the list unfiltered.
        if (-1 == DeviceConfig.deviceNumber) {
            try {
                // The index is kept in a static field, so it is shared by every reader, and later
                // calls skip the getRegion query while it is not -1.
                DeviceConfig.deviceNumber = Region.indexOf(getRegion());
            } catch (RfidReaderException e) {
                Log2.i(TAG, "Failed to get region: " + e.getMessage());
                return freqList;
            }
        }

        Context context = refContext.get();

        if (null != context) {
            // The stored index picks the region by position in Region.values(), so it must be a
            // valid position there.
            List<Integer> filterOut =  RegulatoryFrequencies.filterFrequencies(context, Region.values()[DeviceConfig.deviceNumber], freqList);

            if (null == filterOut) {
                Log2.i(TAG, "Failed to get frequencies for region " + Region.values()[DeviceConfig.deviceNumber] + " according to regulatory.");
                return freqList;
            }

            return filterOut;
        } else {
            Log2.i(TAG, "Context not available.");
        }

        return freqList;
    }

    /**
     * Filter out not allowed frequency to local leveb accroding to current region setting.
     */
    protected int[] filterFrequencyTable(int[] freqTable) {
        if (-1 == DeviceConfig.deviceNumber) {
            try {
                // Same region caching as filterFrequencyList: the index is queried once and then
                // shared through DeviceConfig.
                DeviceConfig.deviceNumber = Region.indexOf(getRegion());
            } catch (RfidReaderException e) {
                Log2.i(TAG, "Failed to get region: " + e.getMessage());
                return freqTable;
            }
        }

        Context context = refContext.get();

        if (null != context) {
            int[] filterOut =  RegulatoryFrequencies.filterFrequencyTable(context, Region.values()[DeviceConfig.deviceNumber], freqTable);

            if (null == filterOut) {
                Log2.i(TAG, "Failed to get frequencies for region " + Region.values()[DeviceConfig.deviceNumber] + " according to regulatory.");
                return freqTable;
            }

            return filterOut;
        } else {
            Log2.i(TAG, "Context not available.");
        }

        return freqTable;
    }

    /**
     * Filter out not allowed frequency to local leveb accroding to the given region setting.
     */
    protected int[] filterFrequencyTableForRegion(Region region, int[] freqTable) {
        // Unlike the other two filters, this one neither reads nor updates
        // DeviceConfig.deviceNumber; the caller's region is used directly.
        Context context = refContext.get();

        if (null != context) {
            int[] filterOut =  RegulatoryFrequencies.filterFrequencyTable(context, region, freqTable);

            if (null == filterOut) {
                Log2.i(TAG, "Failed to get frequencies for region " + region + " according to regulatory.");
                return freqTable;
            }

            return filterOut;
        } else {
            Log2.i(TAG, "Context not available.");
        }

        return freqTable;
    }
}
