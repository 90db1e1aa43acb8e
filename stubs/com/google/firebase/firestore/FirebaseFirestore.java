// Stand-in for Firebase Firestore's entry point: one in-memory database whose starting documents load from the folder named by the system property dfstudio.firestore.seed (default seed/firestore).
package com.google.firebase.firestore;

import java.io.File;
import java.util.List;

public class FirebaseFirestore {
    public static final String SEED_PROPERTY = "dfstudio.firestore.seed";
    private static FirebaseFirestore instance;

    final DocumentStore store = new DocumentStore();

    private FirebaseFirestore() {
        // Unlike the SDK, which reads from its backend and local cache, this database starts only
        // from the seed folder, and a missing folder leaves it empty.
        store.load(new File(System.getProperty(SEED_PROPERTY, "seed/firestore")));
    }

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) instance = new FirebaseFirestore();
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        List<String> segs = DocumentStore.segments(collectionPath);
        if (segs.size() % 2 == 0) {
            throw new IllegalArgumentException("Invalid collection reference. Collection references must have an odd number of segments, but " + collectionPath + " has " + segs.size());
        }
        return new CollectionReference(this, String.join("/", segs));
    }

    public DocumentReference document(String documentPath) {
        List<String> segs = DocumentStore.segments(documentPath);
        if (segs.size() % 2 != 0) {
            throw new IllegalArgumentException("Invalid document reference. Document references must have an even number of segments, but " + documentPath + " has " + segs.size());
        }
        return new DocumentReference(this, String.join("/", segs));
    }
}
