/*
 * Declaration-only stand-in: a library internal (a handler of an intent delivered on a finished
 * task) that the optimizer merged into app/auth/CompletionListener's last kind under this name. No
 * job of the app reaches it.
 */
package app.intent;

import android.content.Intent;

public interface IntentResultHandler {
    void handleIntent(Intent intent);
}
