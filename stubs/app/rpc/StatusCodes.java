/*
 * Declaration-only stand-in: gRPC's call status that the optimizer merged into app/faceset/TaskCompletionHandler
 * cases 1 and 2 (Firestore's call credentials and channel start) under this name. No job of the
 * app reaches it.
 */
package app.rpc;

public final class StatusCodes {
    public static final StatusCodes UNAUTHENTICATED = new StatusCodes();

    public StatusCodes withCause(Throwable cause) {
        return this;
    }
}
