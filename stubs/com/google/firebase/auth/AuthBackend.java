// Stand-in only, no such class in Firebase Auth: the accounts behind the FirebaseAuth stand-in, kept in memory, with hooks for the cloud-functions stand-in and tests (id token -> uid, sent verification codes, new-account listeners).
package com.google.firebase.auth;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class AuthBackend {
    static final class Account {
        final String uid;
        final String email;
        String password;
        boolean emailVerified;
        final boolean anonymous;
        final long createdMillis = System.currentTimeMillis();
        long lastSignInMillis = createdMillis;
        String idToken;

        Account(String uid, String email, String password, boolean emailVerified, boolean anonymous) {
            this.uid = uid;
            this.email = email;
            this.password = password;
            this.emailVerified = emailVerified;
            this.anonymous = anonymous;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, Account> accounts = new LinkedHashMap<>();
    private static final Map<String, String> uidByToken = new HashMap<>();
    private static final Map<String, String> uidByActionCode = new HashMap<>();
    private static final Map<String, List<String>> codesByEmail = new HashMap<>();
    private static final List<Consumer<String>> createdListeners = new CopyOnWriteArrayList<>();

    private AuthBackend() {
    }

    /** The uid whose account was given this id token, or null for a token this backend never gave. */
    public static synchronized String uidForIdToken(String idToken) {
        return idToken == null ? null : uidByToken.get(idToken);
    }

    /** The action code of the last verification mail sent to this address, or null when none was sent. */
    public static synchronized String lastVerificationCode(String email) {
        List<String> codes = codesByEmail.get(email == null ? null : email.toLowerCase());
        return codes == null || codes.isEmpty() ? null : codes.get(codes.size() - 1);
    }

    /** Called with the uid of each account made from now on (the place of a user-created trigger). */
    public static void addUserCreatedListener(Consumer<String> listener) {
        createdListeners.add(listener);
    }

    static String randomId(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
        return sb.toString();
    }

    static Account create(String email, String password, boolean emailVerified, boolean anonymous) {
        Account account;
        synchronized (AuthBackend.class) {
            account = new Account(randomId(28), email, password, emailVerified, anonymous);
            accounts.put(account.uid, account);
        }
        for (Consumer<String> l : createdListeners) l.accept(account.uid);
        return account;
    }

    static synchronized Account byEmail(String email) {
        for (Account a : accounts.values()) if (email.equals(a.email)) return a;
        return null;
    }

    static synchronized Account byUid(String uid) {
        return accounts.get(uid);
    }

    static synchronized String idToken(Account account, boolean forceRefresh) {
        if (account.idToken == null || forceRefresh) {
            account.idToken = "stand-in-id-token." + randomId(40);
            uidByToken.put(account.idToken, account.uid);
        }
        return account.idToken;
    }

    static synchronized String sendVerification(Account account) {
        String code = randomId(32);
        uidByActionCode.put(code, account.uid);
        codesByEmail.computeIfAbsent(account.email, k -> new ArrayList<>()).add(code);
        return code;
    }

    /** Marks the code's account verified; false for an unknown or used code. */
    static synchronized boolean applyActionCode(String code) {
        String uid = uidByActionCode.remove(code);
        Account account = uid == null ? null : accounts.get(uid);
        if (account == null) return false;
        account.emailVerified = true;
        return true;
    }
}
