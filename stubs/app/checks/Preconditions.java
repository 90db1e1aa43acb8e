/*
 * Declaration-only stand-in: Firestore's assertion helper (util.Assert) that the optimizer merged into app/signals/SignalUtils under this
 * name. No job of the app reaches it.
 */
package app.checks;

public final class Preconditions {
    private Preconditions() {
    }

    public static void hardAssert(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
