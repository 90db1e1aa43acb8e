/*
 * Declaration-only stand-in: Firestore's stream callback that the optimizer merged into app/faceset/TaskCompletionHandler
 * cases 1 and 2 (Firestore's call credentials and channel start) under this name. No job of the
 * app reaches it.
 */
package app.remote;

public abstract class MergeCallback {
    public Object runner;
}
