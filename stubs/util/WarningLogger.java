/*
 * Declaration-only stand-in: AdMob's debug logger (log), merged by the optimizer into app/overlay/IntentLauncher under this name.
 * No job of the app reaches it.
 */
package util;

public final class WarningLogger {
    private WarningLogger() {
    }

    public static void log(String message) {
    }
}
