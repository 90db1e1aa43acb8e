/*
 * Declaration-only stand-in: the Mobile Ads client's error log that the optimizer merged into app/signals/SignalUtils under this
 * name. No job of the app reaches it.
 */
package app.adclient;

public final class FirestoreLogger {
    private FirestoreLogger() {
    }

    public static void logMessage(String message) {
        android.util.Log.e("Ads", message);
    }

    public static void logError(String message, Throwable error) {
        android.util.Log.e("Ads", message, error);
    }
}
