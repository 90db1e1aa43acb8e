/*
 * Declaration-only stand-in: Firestore's stream listener for a started call that the optimizer merged into app/faceset/TaskCompletionHandler
 * cases 1 and 2 (Firestore's call credentials and channel start) under this name. No job of the
 * app reaches it.
 */
package app.remote;

import app.rpc.ClientCall;

public class ChannelCallback {
    public ChannelCallback(FirestoreChannel channel, MergeCallback callback, ClientCall[] call) {
    }
}
