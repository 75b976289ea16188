package pelbero.regulatory;

import android.content.Context;

import com.honeywell.rfidservice.rfid.Region;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The UHF bands each region's regulation allows RFID readers, in kHz, and the filters that keep
 * only frequencies inside them. A region with no band known gives null, and callers keep their input.
 */
public final class RegulatoryFrequencies {
    /** Low and high edge of each allowed band, in pairs. */
    private static final Map<Region, int[]> BANDS = new EnumMap<>(Region.class);

    static {
        BANDS.put(Region.China, new int[] {920000, 925000});
        BANDS.put(Region.NA, new int[] {902000, 928000});
        BANDS.put(Region.Europe, new int[] {865600, 867600});
        BANDS.put(Region.Algeria, new int[] {865600, 867600});
        BANDS.put(Region.ANZ, new int[] {920000, 926000});
        BANDS.put(Region.Bangladesh, new int[] {925000, 927000});
        BANDS.put(Region.Brazil, new int[] {902000, 907500, 915000, 928000});
        BANDS.put(Region.BruneiDarussalam, new int[] {923000, 925000});
        BANDS.put(Region.Chile, new int[] {915000, 928000});
        BANDS.put(Region.HongKong, new int[] {920000, 925000});
        BANDS.put(Region.India, new int[] {865000, 867000});
        BANDS.put(Region.Indonesia, new int[] {923000, 925000});
        BANDS.put(Region.Israel, new int[] {915000, 917000});
        BANDS.put(Region.Korea, new int[] {917000, 920800});
        BANDS.put(Region.Malaysia, new int[] {919000, 923000});
        BANDS.put(Region.Peru, new int[] {915000, 928000});
        BANDS.put(Region.Russian, new int[] {866000, 868000});
        BANDS.put(Region.Singapore, new int[] {920000, 925000});
        BANDS.put(Region.SouthAfrica, new int[] {915400, 919000});
        BANDS.put(Region.Taiwan, new int[] {922000, 928000});
        BANDS.put(Region.Thailand, new int[] {920000, 925000});
        BANDS.put(Region.VenezuelaRB, new int[] {922000, 928000});
        BANDS.put(Region.Vietnam, new int[] {920000, 923000});
        BANDS.put(Region.Morocco, new int[] {867600, 868000});
        BANDS.put(Region.Japan, new int[] {916700, 920900});
    }

    private RegulatoryFrequencies() {
    }

    /** The region's allowed bands, low and high edge in pairs; null for none known. */
    public static int[] bands(Region region) {
        int[] bands = BANDS.get(region);
        return bands == null ? null : bands.clone();
    }

    private static boolean allowed(int[] bands, int freq) {
        for (int i = 0; i < bands.length; i += 2) {
            if (freq >= bands[i] && freq <= bands[i + 1]) {
                return true;
            }
        }
        return false;
    }

    public static List<Integer> filterFrequencies(Context context, Region region, List<Integer> freqs) {
        int[] bands = BANDS.get(region);
        return bands == null ? null : freqs.stream().filter(f -> allowed(bands, f)).collect(Collectors.toList());
    }

    public static int[] filterFrequencyTable(Context context, Region region, int[] freqs) {
        int[] bands = BANDS.get(region);
        return bands == null ? null : Arrays.stream(freqs).filter(f -> allowed(bands, f)).toArray();
    }
}
