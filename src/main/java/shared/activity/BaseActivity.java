package shared.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;

/** Base of the app's own screens. */
public class BaseActivity extends Activity {
    /** 1 keeps the screen in portrait, 2 in landscape; any other mode follows the device. */
    public void setOrientationMode(int mode) {
        setRequestedOrientation(mode == 1 ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                : mode == 2 ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
}
