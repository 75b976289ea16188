package app.util;

/** Bit fields of packed values. */
public final class BitUtils {
    private BitUtils() {
    }

    /** The colour with its alpha byte replaced. */
    public static int setAlpha(int color, int alpha) {
        return androidx.core.graphics.ColorUtils.setAlphaComponent(color, alpha);
    }
}
