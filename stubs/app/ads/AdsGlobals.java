/*
 * Declaration-only stand-in: the Mobile Ads client's globals singleton that the optimizer merged into app/signals/SignalUtils under this
 * name. No job of the app reaches it.
 */
package app.ads;

import app.adutil.LockScreenChecker;

public final class AdsGlobals {
    public static final AdsGlobals instance = new AdsGlobals();

    public final LockScreenChecker lockScreenChecker = new LockScreenChecker();

    private AdsGlobals() {
    }
}
