// Stand-in for Firestore's CollectionReference: the documents of one collection, add with generated ids.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

/**
 * document() makes a random 20-character id of letters and digits; add() writes the data through
 * set() and then yields that new reference.
 */
public class CollectionReference extends Query {
    private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    CollectionReference(FirebaseFirestore firestore, String path) {
        super(firestore, path);
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public String getPath() {
        return path;
    }

    /** A new document with a generated id. */
    public DocumentReference document() {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 20; i++) id.append(ID_CHARS.charAt(RANDOM.nextInt(ID_CHARS.length())));
        return new DocumentReference(firestore, path + "/" + id);
    }

    public DocumentReference document(String documentPath) {
        return firestore.document(path + "/" + documentPath);
    }

    public Task<DocumentReference> add(Object data) {
        DocumentReference ref = document();
        return ref.set(data).continueWith(t -> ref);
    }

    @Override
    public String toString() {
        return "CollectionReference(" + path + ")";
    }
}
