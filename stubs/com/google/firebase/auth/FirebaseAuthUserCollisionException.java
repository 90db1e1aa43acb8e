// Stand-in for Firebase Auth's FirebaseAuthUserCollisionException: an email that another account already uses.
package com.google.firebase.auth;

public class FirebaseAuthUserCollisionException extends FirebaseAuthException {
    public FirebaseAuthUserCollisionException(String code, String message) {
        super(code, message);
    }
}
