// Stand-in for Firebase Auth's FirebaseAuthInvalidCredentialsException: a malformed email or a wrong password or credential.
package com.google.firebase.auth;

public class FirebaseAuthInvalidCredentialsException extends FirebaseAuthException {
    public FirebaseAuthInvalidCredentialsException(String code, String message) {
        super(code, message);
    }
}
