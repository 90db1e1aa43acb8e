/*
 * Declaration-only stand-in: AdMob's utilities that start intents (startIntent, openDataUri = a custom-tab launch of a data Uri, prepareIntent), merged by the optimizer into app/overlay/IntentLauncher under this name.
 * No job of the app reaches it.
 */
package util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class LockScreenChecker {
    private LockScreenChecker() {
    }

    public static void startIntent(Context context, Intent intent) {
    }

    public static int openDataUri(Context context, Uri uri) {
        return 0;
    }

    public static void prepareIntent(Context context, Intent intent) {
    }
}
