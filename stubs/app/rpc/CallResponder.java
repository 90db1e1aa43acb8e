/*
 * Declaration-only stand-in: a gRPC call-listener internal (the credentials applier's responder) that the optimizer merged into app/faceset/TaskCompletionHandler
 * cases 1 and 2 (Firestore's call credentials and channel start) under this name. No job of the
 * app reaches it.
 */
package app.rpc;

public abstract class CallResponder {
    public abstract void onHeaders(Metadata headers);

    public abstract void close(StatusCodes status);
}
