// Stand-in for Firestore's FirebaseFirestoreException with its status codes.
package com.google.firebase.firestore;

import com.google.firebase.FirebaseException;

public class FirebaseFirestoreException extends FirebaseException {
    /**
     * Only three of the SDK's status codes exist here; the SDK's enum has many more, UNAVAILABLE
     * among them.
     */
    public enum Code {
        INVALID_ARGUMENT,
        NOT_FOUND,
        PERMISSION_DENIED
    }

    private final Code code;

    public FirebaseFirestoreException(String detailMessage, Code code) {
        super(detailMessage);
        this.code = code;
    }

    public Code getCode() {
        return code;
    }
}
