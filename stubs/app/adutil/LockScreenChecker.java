/*
 * Declaration-only stand-in: the Mobile Ads client's lock-screen helper that the optimizer merged into app/signals/SignalUtils under this
 * name. No job of the app reaches it.
 */
package app.adutil;

import android.view.View;

public class LockScreenChecker {
    /** Whether the view's window may show over the lock screen. */
    public static boolean canShowOnLockScreen(View view) {
        return false;
    }
}
