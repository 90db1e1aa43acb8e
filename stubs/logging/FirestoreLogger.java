/*
 * Declaration-only stand-in: AdMob's client logger (warn), merged by the optimizer into app/overlay/IntentLauncher under this name.
 * No job of the app reaches it.
 */
package logging;

public final class FirestoreLogger {
    private FirestoreLogger() {
    }

    public static void warn(String message) {
    }
}
