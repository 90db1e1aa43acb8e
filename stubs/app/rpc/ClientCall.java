/*
 * Declaration-only stand-in: gRPC's client call that the optimizer merged into app/faceset/TaskCompletionHandler
 * cases 1 and 2 (Firestore's call credentials and channel start) under this name. No job of the
 * app reaches it.
 */
package app.rpc;

public abstract class ClientCall {
    public abstract void start(Object listener, Metadata headers);

    public abstract void requestNext();
}
