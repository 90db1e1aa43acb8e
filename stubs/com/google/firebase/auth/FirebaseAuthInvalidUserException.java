// Stand-in for Firebase Auth's FirebaseAuthInvalidUserException: an email or account that does not exist or was disabled.
package com.google.firebase.auth;

public class FirebaseAuthInvalidUserException extends FirebaseAuthException {
    public FirebaseAuthInvalidUserException(String code, String message) {
        super(code, message);
    }
}
