/*
 * Declaration-only stand-in: a library internal (intent delivery on a finished task) that the
 * optimizer merged into app/auth/TaskCompleteHandler kind 2 under this name. No job of the app
 * reaches it.
 */
package app.intent;

import android.content.Intent;

public final class IntentDispatcher {
    private IntentDispatcher() {
    }

    public static void dispatch(Intent intent) {
    }
}
