/*
 * Declaration-only stand-in: a Firestore stream runnable that the optimizer merged into app/faceset/TaskCompletionHandler
 * cases 1 and 2 (Firestore's call credentials and channel start) under this name. No job of the
 * app reaches it.
 */
package app.runnable;

import app.remote.MergeCallback;

public class RunnableTask implements Runnable {
    public RunnableTask(MergeCallback callback, int kind) {
    }

    @Override
    public void run() {
    }
}
