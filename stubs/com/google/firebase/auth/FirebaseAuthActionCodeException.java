// Stand-in for Firebase Auth's FirebaseAuthActionCodeException: an action code that is wrong or already used.
package com.google.firebase.auth;

public class FirebaseAuthActionCodeException extends FirebaseAuthException {
    public FirebaseAuthActionCodeException(String code, String message) {
        super(code, message);
    }
}
