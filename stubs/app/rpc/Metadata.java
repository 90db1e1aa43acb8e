/*
 * Declaration-only stand-in: gRPC's header map that the optimizer merged into app/faceset/TaskCompletionHandler
 * cases 1 and 2 (Firestore's call credentials and channel start) under this name. No job of the
 * app reaches it.
 */
package app.rpc;

public class Metadata {
    public void put(String key, String value) {
    }
}
