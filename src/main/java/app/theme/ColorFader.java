/*
 * Shifts colors toward a configured tint by an amount that grows logarithmically with a progress
 * value. The Context constructor reads an enable flag, three colors and the display density, and
 * every field is final, so an instance keeps those settings. tintIfMatch alters only colors whose
 * opaque form equals targetAlpha. applyTint blends the opaque color toward tintColor by the factor
 * from computeScale, composites overlayColor at low alpha when a tint applies, and then puts the
 * input's alpha back.
 */
package app.theme;

import android.content.Context;
import android.graphics.Color;

import app.color.ColorUtils;
import app.config.ConfigKeys;
import app.prefs.PrefsReader;
import app.util.BitUtils;

public class ColorFader {
    /**
     * Math.round(5.1) evaluates to 5, which is used as the alpha given to overlayColor before
     * compositing.
     */
    private static final int BLEND_SHIFT = (int) Math.round(5.1);
    private final boolean enabled;
    private final int tintColor;
    private final int overlayColor;
    /**
     * Compared with input colors whose alpha is forced to 255, so matching ignores the input's own
     * alpha.
     */
    private final int targetAlpha;
    private final float density;

    public ColorFader(Context context) {
        this(
                PrefsReader.getBoolean(context, ConfigKeys.colorFaderEnabled, false),
                ColorUtils.getColor(context, ConfigKeys.colorFaderTint, 0),
                ColorUtils.getColor(context, ConfigKeys.colorFaderOverlay, 0),
                ColorUtils.getColor(context, ConfigKeys.colorFaderTarget, 0),
                context.getResources().getDisplayMetrics().density
        );
    }

    private boolean matchesTargetAlpha(int color) {
        return BitUtils.setAlpha(color, 255) == targetAlpha;
    }

    /**
     * A zero or negative density or progress gives 0. For example, density 2 and progress 2 give
     * log1p(1) ≈ 0.693, then (0.693 × 4.5 + 2) / 100 ≈ 0.051. Reaching the 1.0 cap needs log1p of
     * at least about 21.8.
     */
    public float computeScale(float progress) {
        if (density <= 0.0f || progress <= 0.0f) {
            return 0.0f;
        }
        // Logarithmic curve over the density-normalized progress, capped at 1
        float logProgress = (float) Math.log1p(progress / density);
        return Math.min((logProgress * 4.5f + 2.0f) / 100.0f, 1.0f);
    }

    public int applyTint(int color, float progress) {
        float scale = computeScale(progress);
        int alpha = Color.alpha(color);
        int base = ColorUtils.blend(BitUtils.setAlpha(color, 255), tintColor, scale);
        // The overlay is skipped when no tint applies or when overlayColor is 0.
        if (scale > 0.0f && overlayColor != 0) {
            base = ColorUtils.composite(base, BitUtils.setAlpha(overlayColor, BLEND_SHIFT));
        }
        return BitUtils.setAlpha(base, alpha);
    }

    public int tintIfMatch(int color, float progress) {
        // When disabled, or when the color does not match, the input is returned unchanged.
        return enabled && matchesTargetAlpha(color) ? applyTint(color, progress) : color;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public ColorFader(boolean enabled, int tintColor, int overlayColor, int targetAlpha, float density) {
        this.enabled = enabled;
        this.tintColor = tintColor;
        this.overlayColor = overlayColor;
        this.targetAlpha = targetAlpha;
        this.density = density;
    }
}
