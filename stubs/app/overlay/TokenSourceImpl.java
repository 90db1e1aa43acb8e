/*
 * Declaration-only stand-in: the heartbeat source of Firestore's metadata provider that the optimizer merged into app/faceset/TaskCompletionHandler
 * cases 1 and 2 (Firestore's call credentials and channel start) under this name. No job of the
 * app reaches it.
 */
package app.overlay;

public abstract class TokenSourceImpl {
    public abstract HeartBeat heartbeat();

    public interface HeartBeat {
        int code();
    }
}
