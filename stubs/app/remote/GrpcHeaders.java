/*
 * Declaration-only stand-in: Firestore's header names for call credentials that the optimizer merged into app/faceset/TaskCompletionHandler
 * cases 1 and 2 (Firestore's call credentials and channel start) under this name. No job of the
 * app reaches it.
 */
package app.remote;

public final class GrpcHeaders {
    public static final String AUTHORIZATION_HEADER = "authorization";
    public static final String APP_CHECK_HEADER = "x-firebase-appcheck";
}
