// Stand-in for Firebase Auth's FirebaseAuth: sign-in by email and password, anonymously or with a Google credential, against accounts kept in memory (AuthBackend).
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.regex.Pattern;

public class FirebaseAuth {
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    private static final String GOOGLE_TOKEN_PREFIX = "google-id-token:";
    private static FirebaseAuth instance;

    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized String getUid() {
        return currentUser == null ? null : currentUser.getUid();
    }

    public synchronized void signOut() {
        // Only the field is cleared here, while the SDK's signOut also calls its auth-state
        // listeners, which this stub does not have.
        currentUser = null;
    }

    /**
     * Every sign-in in this stub returns a task that is already complete when the call returns,
     * while the SDK's task completes later, so a caller's listeners run at once.
     */
    private synchronized Task<AuthResult> signedIn(AuthBackend.Account account) {
        account.lastSignInMillis = System.currentTimeMillis();
        FirebaseUser user = new FirebaseUser(account);
        currentUser = user;
        return Tasks.forResult(() -> user);
    }

    private static void checkNotEmpty(String value) {
        if (value == null || value.isEmpty()) throw new IllegalArgumentException("Given String is empty or null");
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        checkNotEmpty(email);
        checkNotEmpty(password);
        if (!EMAIL.matcher(email).matches()) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_EMAIL", "The email address is badly formatted."));
        }
        if (password.length() < 6) {
            return Tasks.forException(new FirebaseAuthWeakPasswordException("ERROR_WEAK_PASSWORD",
                    "The given password is invalid. [ Password should be at least 6 characters ]", "Password should be at least 6 characters"));
        }
        String key = email.toLowerCase();
        synchronized (AuthBackend.class) {
            if (AuthBackend.byEmail(key) != null) {
                return Tasks.forException(new FirebaseAuthUserCollisionException("ERROR_EMAIL_ALREADY_IN_USE",
                        "The email address is already in use by another account."));
            }
        }
        return signedIn(AuthBackend.create(key, password, false, false));
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        checkNotEmpty(email);
        checkNotEmpty(password);
        AuthBackend.Account account = AuthBackend.byEmail(email.toLowerCase());
        if (account == null) {
            return Tasks.forException(new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND",
                    "There is no user record corresponding to this identifier. The user may have been deleted."));
        }
        if (account.password == null || !account.password.equals(password)) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("ERROR_WRONG_PASSWORD",
                    "The password is invalid or the user does not have a password."));
        }
        return signedIn(account);
    }

    /** Keeps the current user when it is anonymous already, as the real call does. */
    public Task<AuthResult> signInAnonymously() {
        synchronized (this) {
            if (currentUser != null && currentUser.isAnonymous()) {
                FirebaseUser user = currentUser;
                return Tasks.forResult(() -> user);
            }
        }
        return signedIn(AuthBackend.create(null, null, false, true));
    }

    /** A Google credential signs in to the account of its email (made on first use, verified by Google). */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        String token = credential instanceof GoogleAuthProvider.GoogleCredential ? ((GoogleAuthProvider.GoogleCredential) credential).idToken : null;
        // This stub only checks the prefix and takes the email from the rest of the token, while
        // the SDK has the Google id token checked by the server.
        if (token == null || !token.startsWith(GOOGLE_TOKEN_PREFIX)) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_CREDENTIAL",
                    "The supplied auth credential is malformed or has expired."));
        }
        String email = token.substring(GOOGLE_TOKEN_PREFIX.length()).toLowerCase();
        AuthBackend.Account account;
        synchronized (AuthBackend.class) {
            account = AuthBackend.byEmail(email);
            if (account != null) account.emailVerified = true;
        }
        if (account == null) account = AuthBackend.create(email, null, true, false);
        return signedIn(account);
    }

    /** Applies the action code of a verification mail: the account's email counts as verified from its next reload. */
    public Task<Void> applyActionCode(String code) {
        checkNotEmpty(code);
        if (!AuthBackend.applyActionCode(code)) {
            return Tasks.forException(new FirebaseAuthActionCodeException("ERROR_INVALID_ACTION_CODE",
                    "The out of band code is invalid. This can happen if the code is malformed, expired, or has already been used."));
        }
        return Tasks.forResult(null);
    }
}
