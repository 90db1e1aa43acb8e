/*
 * Declaration-only stand-in: Firestore's async queue that the optimizer merged into app/faceset/TaskCompletionHandler
 * cases 1 and 2 (Firestore's call credentials and channel start) under this name. No job of the
 * app reaches it.
 */
package app.remote;

public abstract class StreamRunner {
    public abstract void register(Runnable task);
}
