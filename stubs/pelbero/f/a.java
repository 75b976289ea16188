/*
 * Stand-in for the scanner manager of the handheld's built-in scanner SDK, a vendor device library
 * that no registry serves. It plays the device: it keeps the scanner's settings, trigger lock,
 * decoding state and enabled symbologies, and when a barcode is put in front of it (read) it sends
 * the scan broadcast (extras "barcode", "length", "barcodeType", "barcode_string") as the device
 * does, if the trigger or a started decode lets it read and the symbology is enabled.
 */
package pelbero.f;

import android.content.Context;
import android.content.Intent;

import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public class a {
    /** Setting 200000: the action of the scan broadcast; 200002: the extra of its text. */
    private final Map<Integer, String> texts = new HashMap<>(Map.of(200000, "scanner.action.DECODE_DATA", 200002, "barcode_string"));
    private final Map<Integer, Integer> ints = new HashMap<>();
    private final EnumSet<pelbero.g.a> enabled = EnumSet.allOf(pelbero.g.a.class);
    private boolean open, locked, decoding;

    /** Opens the scanner. */
    public boolean j() {
        open = true;
        return true;
    }

    /** Closes the scanner. */
    public void a() {
        open = false;
    }

    /** Integer settings by id; unset ones read 0. */
    public int[] c(int[] ids) {
        int[] values = new int[ids.length];
        for (int i = 0; i < ids.length; i++) values[i] = ints.getOrDefault(ids[i], 0);
        return values;
    }

    public void k(int[] ids, int[] values) {
        for (int i = 0; i < ids.length; i++) ints.put(ids[i], values[i]);
    }

    /** Text settings by id. */
    public String[] d(int[] ids) {
        String[] values = new String[ids.length];
        for (int i = 0; i < ids.length; i++) values[i] = texts.getOrDefault(ids[i], "");
        return values;
    }

    /** Locks the trigger. */
    public boolean i() {
        locked = true;
        return open;
    }

    /** Unlocks the trigger. */
    public boolean n() {
        locked = false;
        return open;
    }

    /** Starts decoding: the next barcode in front of the scanner is read. */
    public boolean l() {
        decoding = open;
        return open;
    }

    public void m() {
        decoding = false;
    }

    /** Whether the engine supports the symbology: this one supports them all. */
    public boolean h(pelbero.g.a symbology) {
        return true;
    }

    public boolean g(pelbero.g.a symbology) {
        return enabled.contains(symbology);
    }

    public void b(pelbero.g.a symbology, boolean on) {
        if (on) enabled.add(symbology);
        else enabled.remove(symbology);
    }

    /** The scan engine's model code, and the table of model names by code. */
    public int f() {
        return 1;
    }

    public Map<String, Integer> e() {
        return Map.of("N6603", 1);
    }

    /**
     * A barcode in front of the scanner: it is read when the scanner is open, decoding was started
     * or the trigger is unlocked (the user pulls it), and its symbology is enabled. Returns whether
     * it was read.
     */
    public boolean read(Context context, String barcode, pelbero.g.a symbology) {
        if (!open || !(decoding || !locked) || !enabled.contains(symbology)) return false;
        decoding = false;
        byte[] data = barcode.getBytes(StandardCharsets.ISO_8859_1);
        context.sendBroadcast(new Intent(texts.get(200000)).putExtra("barcode", data).putExtra("length", data.length)
                .putExtra("barcodeType", (byte) symbology.ordinal()).putExtra(texts.get(200002), barcode));
        return true;
    }
}
