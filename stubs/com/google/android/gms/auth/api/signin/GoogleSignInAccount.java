// Stand-in for Google sign-in's GoogleSignInAccount: the signed-in Google account and its made-up id token.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String email;

    GoogleSignInAccount(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    /** The token GoogleAuthProvider.getCredential takes; the FirebaseAuth stand-in reads the email from it. */
    public String getIdToken() {
        return "google-id-token:" + email;
    }
}
