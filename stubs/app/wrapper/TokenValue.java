/*
 * Declaration-only stand-in: the user-agent value of Firestore's metadata provider that the optimizer merged into app/faceset/TaskCompletionHandler
 * cases 1 and 2 (Firestore's call credentials and channel start) under this name. No job of the
 * app reaches it.
 */
package app.wrapper;

public interface TokenValue {
    String value();
}
