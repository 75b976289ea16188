package app.config;

import com.sysdev.SuitsIncv2.R;

/** The theme attributes that configure ColorFader. */
public final class ConfigKeys {
    public static final int colorFaderEnabled = R.attr.colorFaderEnabled;
    public static final int colorFaderTint = R.attr.colorFaderTint;
    public static final int colorFaderOverlay = R.attr.colorFaderOverlay;
    public static final int colorFaderTarget = R.attr.colorFaderTarget;

    private ConfigKeys() {
    }
}
