package lib.regulatory;

import android.content.Context;

import com.honeywell.rfidservice.Regulatory;
import com.honeywell.rfidservice.RegulatoryRegion;
import com.honeywell.rfidservice.rfid.Region;
import com.honeywell.rfidservice.rfid.RfidReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pelbero.regulatory.RegulatoryFrequencies;

/**
 * The regulations of a region: one Regulatory for each band RegulatoryFrequencies allows it, with
 * its power limit (2 W ERP, 33 dBm, where the ETSI rules apply; 1 W, 30 dBm, elsewhere). Asked
 * with a reader, each band lists the reader's frequencies in it. A region's regulations are its
 * type 0; for a RegulatoryRegion the type is the position of one of its regions. A type that does
 * not exist gives null.
 */
public class RegulatoryHelper {
    private static final List<Region> ETSI = Arrays.asList(Region.Europe, Region.Algeria, Region.Morocco, Region.Russian);

    public RegulatoryHelper(Context context) {
    }

    public Regulatory[] regionRegulatories(Region region) {
        return build(null, region);
    }

    public Regulatory[] regionRegulatoriesAll(RfidReader reader, Region region) {
        return build(reader, region);
    }

    /** The first band of the type: one Regulatory, from before a region could have several. */
    public Regulatory regionRegulatory(RfidReader reader, Region region, int type) {
        return first(regionRegulatoryList(reader, region, type));
    }

    public Regulatory[] regionRegulatoryList(RfidReader reader, Region region, int type) {
        return type == 0 ? build(reader, region) : null;
    }

    public Regulatory[] regulatoryRegions(RegulatoryRegion region) {
        return all(null, region);
    }

    public Regulatory[] regulatoryRegionsAll(RfidReader reader, RegulatoryRegion region) {
        return all(reader, region);
    }

    public Regulatory regulatory(RfidReader reader, RegulatoryRegion region, int type) {
        return first(regulatoryList(reader, region, type));
    }

    public Regulatory[] regulatoryList(RfidReader reader, RegulatoryRegion region, int type) {
        Region[] regions = region.getRegions();
        return type >= 0 && type < regions.length ? build(reader, regions[type]) : null;
    }

    private static Regulatory first(Regulatory[] regulatories) {
        return regulatories == null || regulatories.length == 0 ? null : regulatories[0];
    }

    private Regulatory[] all(RfidReader reader, RegulatoryRegion region) {
        List<Regulatory> list = new ArrayList<>();
        for (Region member : region.getRegions()) {
            list.addAll(Arrays.asList(build(reader, member)));
        }
        return list.toArray(new Regulatory[0]);
    }

    private Regulatory[] build(RfidReader reader, Region region) {
        int[] bands = RegulatoryFrequencies.bands(region);
        if (bands == null) {
            return new Regulatory[0];
        }
        int[] readerFreqs = reader == null ? new int[0] : reader.getEntireFreqHopTable(region);
        Regulatory.Power maxPower = new Regulatory.Power(ETSI.contains(region) ? 33 : 30, true);
        Regulatory.Power minPower = new Regulatory.Power(Regulatory.Power.NOT_DEFINED, false);
        Regulatory[] regulatories = new Regulatory[bands.length / 2];
        for (int i = 0; i < regulatories.length; i++) {
            int min = bands[2 * i];
            int max = bands[2 * i + 1];
            List<Integer> freqs = new ArrayList<>();
            for (int freq : readerFreqs == null ? new int[0] : readerFreqs) {
                if (freq >= min && freq <= max) {
                    freqs.add(freq);
                }
            }
            regulatories[i] = new Regulatory(min, max, minPower, maxPower,
                    region + " " + min + "-" + max + " kHz", freqs);
        }
        return regulatories;
    }
}
