// Stand-in only (the real backend's security rules): lets a test make the backend refuse reads of a collection, as rules that deny them would; a query's get() then fails with PERMISSION_DENIED.
package com.google.firebase.firestore;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class FirestoreRules {
    private static final Set<String> deniedReads = ConcurrentHashMap.newKeySet();

    private FirestoreRules() {
    }

    /** Refuses reads of the documents directly in this collection until allowReads. */
    public static void denyReads(String collectionPath) {
        deniedReads.add(String.join("/", DocumentStore.segments(collectionPath)));
    }

    public static void allowReads(String collectionPath) {
        deniedReads.remove(String.join("/", DocumentStore.segments(collectionPath)));
    }

    static boolean readDenied(String collectionPath) {
        return deniedReads.contains(collectionPath);
    }

    static FirebaseFirestoreException permissionDenied() {
        return new FirebaseFirestoreException("PERMISSION_DENIED: Missing or insufficient permissions.", FirebaseFirestoreException.Code.PERMISSION_DENIED);
    }
}
