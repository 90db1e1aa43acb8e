// Stand-in for Firebase Auth's GoogleAuthProvider: a credential from a Google sign-in's id token.
package com.google.firebase.auth;

public class GoogleAuthProvider {
    public static final String PROVIDER_ID = "google.com";

    static final class GoogleCredential extends AuthCredential {
        final String idToken;

        GoogleCredential(String idToken) {
            this.idToken = idToken;
        }

        @Override
        public String getProvider() {
            return PROVIDER_ID;
        }
    }

    private GoogleAuthProvider() {
    }

    public static AuthCredential getCredential(String idToken, String accessToken) {
        if (idToken == null && accessToken == null) throw new IllegalArgumentException("Must specify an idToken or an accessToken.");
        // This stub drops the access token, while the SDK's credential keeps it.
        return new GoogleCredential(idToken);
    }
}
