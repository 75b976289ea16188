package app.prefs;

import android.content.Context;
import android.util.TypedValue;

/** Settings that the context's theme gives. */
public final class PrefsReader {
    private PrefsReader() {
    }

    public static boolean getBoolean(Context context, int attr, boolean defaultValue) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true) && value.type == TypedValue.TYPE_INT_BOOLEAN) {
            return value.data != 0;
        }
        return defaultValue;
    }
}
