package lib.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.honeywell.rfidservice.ReaderVolume;

/** The sled's beep volume, kept in the app's default preferences; HIGH until one is set. */
public final class VolumeManager {
    private static final String KEY = "__reader_volume";
    private final SharedPreferences preferences;

    private VolumeManager(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** A view of the context's preferences, so every instance sees the same volume. */
    public static VolumeManager getInstance(Context context) {
        return new VolumeManager(context);
    }

    public ReaderVolume getVolume() {
        return ReaderVolume.valueOf(preferences.getString(KEY, ReaderVolume.HIGH.name()));
    }

    public void setVolume(ReaderVolume volume) {
        preferences.edit().putString(KEY, volume.name()).apply();
    }
}
