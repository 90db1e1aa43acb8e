// Stand-in for Firebase Auth's FirebaseUserMetadata: when the account was made and last signed in (epoch milliseconds).
package com.google.firebase.auth;

public interface FirebaseUserMetadata {
    long getCreationTimestamp();

    long getLastSignInTimestamp();
}
