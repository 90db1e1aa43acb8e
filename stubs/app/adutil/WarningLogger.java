/*
 * Declaration-only stand-in: the Mobile Ads client's warning log that the optimizer merged into app/signals/SignalUtils under this
 * name. No job of the app reaches it.
 */
package app.adutil;

public final class WarningLogger {
    private WarningLogger() {
    }

    public static void log(String message) {
        android.util.Log.w("Ads", message);
    }
}
