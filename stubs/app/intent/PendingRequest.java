/*
 * Declaration-only stand-in: a library internal (a pending bound-service request) that the
 * optimizer merged into app/auth/TaskCompleteHandler kind 3 under this name. No job of the app
 * reaches it.
 */
package app.intent;

import com.google.android.gms.tasks.TaskCompletionSource;

public class PendingRequest {
    public final TaskCompletionSource<Void> completion = new TaskCompletionSource<>();
}
