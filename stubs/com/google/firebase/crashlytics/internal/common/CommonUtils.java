// Stand-in for Firebase Crashlytics' com.google.firebase.crashlytics.internal.common.CommonUtils: only the root check
// (isRooted) that the app reads for a purchase's "isDeviceRooted" field.
package com.google.firebase.crashlytics.internal.common;

import android.os.Build;

import java.io.File;

public class CommonUtils {
    private CommonUtils() {
    }

    /** True when the build looks like an emulator's. */
    public static boolean isEmulator() {
        return String.valueOf(Build.PRODUCT).contains("sdk")
                || String.valueOf(Build.HARDWARE).contains("goldfish")
                || String.valueOf(Build.HARDWARE).contains("ranchu");
    }

    /**
     * True when the device looks rooted: a non-emulator build signed with test keys, a
     * Superuser app, or (off an emulator) an su binary.
     */
    public static boolean isRooted() {
        boolean isEmulator = isEmulator();
        String buildTags = Build.TAGS;
        if (!isEmulator && buildTags != null && buildTags.contains("test-keys")) {
            return true;
        }
        if (new File("/system/app/Superuser.apk").exists()) {
            return true;
        }
        return !isEmulator && new File("/system/xbin/su").exists();
    }
}
