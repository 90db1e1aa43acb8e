// Stand-in for Firebase Auth's FirebaseUser: a signed-in account's uid, email and verified flag (as of the last reload), id tokens and verification mail.
package com.google.firebase.auth;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {
    private final AuthBackend.Account account;
    private volatile boolean emailVerified;

    FirebaseUser(AuthBackend.Account account) {
        this.account = account;
        this.emailVerified = account.emailVerified;
    }

    public String getUid() {
        return account.uid;
    }

    public String getEmail() {
        return account.email;
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    public boolean isAnonymous() {
        return account.anonymous;
    }

    public FirebaseUserMetadata getMetadata() {
        return new FirebaseUserMetadata() {
            @Override
            public long getCreationTimestamp() {
                return account.createdMillis;
            }

            @Override
            public long getLastSignInTimestamp() {
                return account.lastSignInMillis;
            }
        };
    }

    /** Reads the account again, e.g. after its email was verified. */
    public Task<Void> reload() {
        AuthBackend.Account now = AuthBackend.byUid(account.uid);
        if (now == null) {
            return Tasks.forException(new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND",
                    "There is no user record corresponding to this identifier. The user may have been deleted."));
        }
        emailVerified = now.emailVerified;
        return Tasks.forResult(null);
    }

    /** Records a verification mail whose action code FirebaseAuth.applyActionCode takes (AuthBackend.lastVerificationCode reads it). */
    public Task<Void> sendEmailVerification() {
        if (account.email == null) {
            return Tasks.forException(new FirebaseAuthInvalidUserException("ERROR_MISSING_EMAIL", "An email address must be provided."));
        }
        String code = AuthBackend.sendVerification(account);
        Log.i("FirebaseAuthStandIn", "verification mail to " + account.email + ", action code " + code);
        return Tasks.forResult(null);
    }

    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return Tasks.forResult(new GetTokenResult(AuthBackend.idToken(account, forceRefresh)));
    }
}
