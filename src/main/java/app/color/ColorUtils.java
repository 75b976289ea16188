package app.color;

import android.content.Context;
import android.util.TypedValue;

/** Theme colours, and colours laid over one another. */
public final class ColorUtils {
    private ColorUtils() {
    }

    /** The colour the context's theme gives the attribute, or the default when it gives none. */
    public static int getColor(Context context, int attr, int defaultColor) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return defaultColor;
        }
        if (value.resourceId != 0) {
            return context.getColor(value.resourceId);
        }
        return value.data;
    }

    /** The overlay laid over the colour with its alpha scaled by the ratio. */
    public static int blend(int color, int overlay, float ratio) {
        int alpha = Math.round(android.graphics.Color.alpha(overlay) * ratio);
        return composite(color, androidx.core.graphics.ColorUtils.setAlphaComponent(overlay, alpha));
    }

    /** The overlay laid over the colour. */
    public static int composite(int color, int overlay) {
        return androidx.core.graphics.ColorUtils.compositeColors(overlay, color);
    }
}
