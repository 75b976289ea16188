/*
 * Stand-in for the handheld barcode SDK's helpers, a vendor library that no registry serves.
 */
package com.mellerix.bhtsdk.barcode;

import android.app.ActivityThread;
import android.app.Application;
import android.content.pm.ApplicationInfo;

public final class Utils {
    private Utils() {
    }

    /** Whether the running app is installed as part of the system. */
    public static boolean isSystemApp() {
        Application app = ActivityThread.currentApplication();
        return app != null && (app.getApplicationInfo().flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }
}
