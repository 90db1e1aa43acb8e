/*
 * Runs the login screen. onCreate fills the fields from saved preferences, queues a request whose
 * response NetworkIpListener handles, and wires the email/password, register, resend and Google
 * buttons. It also builds Google sign-in options from the defaults plus the web client id, and
 * reads the application/dfstudio Firestore document for LoginVersionListener. Results of started
 * screens return through onActivityResult, keyed by request code: 9001 for Google sign-in, 1004
 * for registration, 101 for updates. While a sign-in runs, both sign-in buttons are disabled and
 * overlayFrame is shown; the completion paths shown here undo that. Views are found through
 * _$_findCachedViewById, which keeps a per-id map.
 */
package com.zalnotor.dfstudio;

import android.accounts.Account;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.login.IdRegistry;
import app.login.LoginVersionListener;
import app.login.RequestManager;
import app.login.SignInCompleteListener;

import c.c.b.c.b.a.e.c.m_2;
import c.c.b.c.b.a.e.c.n_2;
import c.c.b.c.h.a.wr;
import c.c.b.c.h.i.gj;
import c.c.b.c.h.i.kg;
import c.c.b.c.h.i.ph;
import c.c.b.c.m.j0;
import c.c.b.c.m.l_2;
import c.c.d.h;
import c.c.d.q.d;
import c.c.d.q.w0;
import c.c.d.y.k_2;

import com.zalnotor.dfstudio.galberio0.StudioMasterActivity;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import j.b.k.g;
import j.y.t;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import m.m.c.j_2;
import m.m.c.q;
import m.q.f;

public final class MainActivity extends g {
    /**
     * Built in onCreate before the Google button gets its listener; ActionClickListener kind 1
     * reads it to build the sign-in intent.
     */
    public c.c.b.c.b.a.e.a signInClient;
    /**
     * Starts as the account read from the sign-in store in onCreate and is replaced by the account
     * from a Google sign-in result.
     */
    public GoogleSignInAccount googleAccount;
    public SignInButton signInButton;
    /**
     * Matched in onActivityResult: a non-OK result shows a retry message, and RESULT_OK writes
     * false through overlayVisibility.
     */
    public final int updateRequestCode = 101;

    /**
     * Created on first use by _$_findCachedViewById; keys are view ids.
     */
    public HashMap _$_findViewCache;
    /**
     * Holds the property reference for isUpdate, passed to the overlayVisibility delegate when it
     * is written in onActivityResult.
     */
    public static final f[] $$delegatedProperties;

    static {
        j_2 isUpdateProperty = new j_2(MainActivity.class, "isUpdate", "isUpdate()Z", 0);
        q.a(isUpdateProperty);
        $$delegatedProperties = new f[]{isUpdateProperty};
    }

    /**
     * Set in the constructor to an OverlayVisibilityProperty; writing a Boolean through it shows
     * or hides overlayFrame.
     */
    public final m.n.b overlayVisibility;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result of the Google sign-in started by ActionClickListener kind 1.
        if (requestCode == 9001) {
            c.c.b.c.b.a.e.b result = m_2.b(data);
            GoogleSignInAccount acct = result.r;
            c.c.b.c.m.j_2 task;
            // task comes from a0 with the account only when q.H() holds and acct is non-null;
            // otherwise Z gets a value built from result.q, so a null account never reaches a0.
            if (result.q.H() && acct != null) {
                task = wr.a0(acct);
            } else {
                task = wr.Z(t.F(result.q));
            }
            // The true branch passes a credential built from the account's ID token to
            // FirebaseAuth and hands the returned task to SignInCompleteListener, so the buttons
            // and overlay are not reset here.
            if (task.r()) {
                GoogleSignInAccount account = (GoogleSignInAccount) task.o(c.c.b.c.e.n.b.class);
                googleAccount = account;
                String idToken = account.s;
                c.c.d.q.t credential = new c.c.d.q.t(idToken, null);

                c.c.b.c.m.j_2<d> signInTask = FirebaseAuth.getInstance().d(credential);
                SignInCompleteListener signInCompleteListener = new SignInCompleteListener(this);
                ((j0) signInTask).e(l_2.a, signInCompleteListener);

            } else {
                // The other branch undoes the locking from ActionClickListener so the user can
                // retry, and shows the login_failed message; 4 is View.INVISIBLE.
                Button buttonSignIn = (Button) this._$_findCachedViewById(IdRegistry.buttonSignIn);
                buttonSignIn.setEnabled(true);
                SignInButton signInButton = (SignInButton) this._$_findCachedViewById(IdRegistry.sign_in_button);
                signInButton.setEnabled(true);
                ConstraintLayout overlayFrame = (ConstraintLayout) this._$_findCachedViewById(IdRegistry.overlayFrame);
                overlayFrame.setVisibility(4);
                Exception error = task.m();
                String.valueOf(error != null ? error.getMessage() : null);
                Toast.makeText(this, this.getString(R.string.login_failed), 0).show();
            }
        }

        // Back from UserRegister: when FirebaseAuth's f is non-null, the same field the resend
        // handler requires, the fields are refilled from preferences and the resend button is
        // shown.
        if (requestCode == 1004) {
            FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
            if (firebaseAuth.f != null) {
                SharedPreferences login_preferences = this.getSharedPreferences("sharedPreferences", 0);
                ((EditText) this._$_findCachedViewById(IdRegistry.inputPassword)).setText(login_preferences.getString("password", ""), TextView.BufferType.EDITABLE);
                ((EditText) this._$_findCachedViewById(IdRegistry.inputEmail)).setText(login_preferences.getString("email", ""), TextView.BufferType.EDITABLE);
                Button buttonResendEmailVerification = (Button) this._$_findCachedViewById(IdRegistry.buttonResendEmailVerification);
                buttonResendEmailVerification.setVisibility(0);
            }
        }
        //AUTO-UPDATE
        if (requestCode == updateRequestCode) {
            // Any code other than RESULT_OK, cancel included, gets the retry message; RESULT_OK
            // writes false, which hides overlayFrame through the delegate.
            if (resultCode != RESULT_OK) {
                Toast.makeText(this, "App Update failed, please try again on the next app launch.", Toast.LENGTH_SHORT).show();
            } else {
                overlayVisibility.a(this, $$delegatedProperties[0], Boolean.FALSE);
            }

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_login);
        String url = "https://api.ipify.org";
        // The response goes to NetworkIpListener and errors to EmptyFailureListener; the login
        // flow does not wait on this request.
        c.b.c.y.l_2 stringRequest = new c.b.c.y.l_2(0, url, NetworkIpListener.INSTANCE, EmptyFailureListener.INSTANCE);
        RequestManager.Companion.getInstance(this).addToQueue(stringRequest);

        // Mode 0 is MODE_PRIVATE; missing keys give empty strings, which the sign-in handler
        // treats as not entered.
        final SharedPreferences login_preferences = this.getSharedPreferences("sharedPreferences", 0);
        ((EditText) this._$_findCachedViewById(IdRegistry.inputPassword)).setText(login_preferences.getString("password", ""), TextView.BufferType.EDITABLE);
        ((EditText) this._$_findCachedViewById(IdRegistry.inputEmail)).setText(login_preferences.getString("email", ""), TextView.BufferType.EDITABLE);

        ((Button) this._$_findCachedViewById(IdRegistry.buttonSignIn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                final String email = ((EditText) MainActivity.this._$_findCachedViewById(IdRegistry.inputEmail)).getText().toString();
                final String password = ((EditText) MainActivity.this._$_findCachedViewById(IdRegistry.inputPassword)).getText().toString();
                // Empty input stops here with a prompt; nothing has been locked yet, so nothing
                // needs resetting.
                if (email.equals("") || password.equals("")) {
                    Toast.makeText(MainActivity.this, "Please enter Email and Password", 0).show();
                } else {
                    View currentFocus = MainActivity.this.getCurrentFocus();
                    if (currentFocus != null) {
                        Object systemService = MainActivity.this.getSystemService("input_method");
                        if (!(systemService instanceof InputMethodManager)) {
                            systemService = null;
                        }

                        InputMethodManager inputMethodManager = (InputMethodManager) systemService;
                        if (inputMethodManager != null) {
                            inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                        }
                    }

                    ((EditText) MainActivity.this._$_findCachedViewById(IdRegistry.inputEmail)).clearFocus();
                    ((EditText) MainActivity.this._$_findCachedViewById(IdRegistry.inputPassword)).clearFocus();
                    // Same locking as the Google path: both buttons off and overlay shown until
                    // the listener below completes.
                    Button buttonSignIn = (Button) MainActivity.this._$_findCachedViewById(IdRegistry.buttonSignIn);
                    buttonSignIn.setEnabled(false);
                    SignInButton sign_in_button = (SignInButton) MainActivity.this._$_findCachedViewById(IdRegistry.sign_in_button);
                    sign_in_button.setEnabled(false);
                    ConstraintLayout overlayFrame = (ConstraintLayout) MainActivity.this._$_findCachedViewById(IdRegistry.overlayFrame);
                    overlayFrame.setVisibility(0);
                    FirebaseAuth mAuth = FirebaseAuth.getInstance();
                    t.g(email);
                    t.g(password);
                    String tenantId = mAuth.i;
                    kg authClient = mAuth.e;
                    final h auth = mAuth.a;
                    w0 authCallback = new w0(mAuth);
                    // The request carries the email, password and mAuth.i, and gets mAuth.a and a
                    // w0 around mAuth before authClient.a sends it.
                    gj request = new ph(email, password, tenantId);
                    request.d(auth);
                    request.b(authCallback);
                    // The listener is registered together with this activity and runs when the
                    // sign-in task completes.
                    authClient.a(request).c(MainActivity.this, new c.c.b.c.m.e<d>() {
                        @Override
                        public final void a(c.c.b.c.m.j_2<d> signInTask) {
                            // Three outcomes: r() true with a user leads to a reload and a check
                            // of user.f(); r() true with no user shows the verify-email prompt;
                            // otherwise login_failed shows and the resend button is hidden.
                            if (signInTask.r()) {
                                d authResult = signInTask.n();
                                final c.c.d.q.q user;
                                if (authResult != null) {
                                    user = authResult.L();
                                } else {
                                    user = null;
                                }

                                if (user != null) {
                                    c.c.b.c.m.j_2<Void> reloadTask = user.M();
                                    ((j0) reloadTask).e(l_2.a, new c.c.b.c.m.e<Void>() {
                                        @Override
                                        public final void a(c.c.b.c.m.j_2<Void> it) {
                                            // Only when both the reload's r() and user.f() are
                                            // true is the email saved, the saved password removed
                                            // and StudioMasterActivity started; otherwise the
                                            // verify-email prompt and resend button appear.
                                            if (it.r() && user.f()) {
                                                login_preferences.edit().putString("email", email).apply();
                                                login_preferences.edit().remove("password").apply();
                                                MainActivity.this.startActivity(new Intent(MainActivity.this, StudioMasterActivity.class));
                                            } else {
                                                Toast.makeText(MainActivity.this, MainActivity.this.getString(R.string.login_verify_email), 0).show();
                                                Button buttonResendEmailVerification = (Button) MainActivity.this._$_findCachedViewById(IdRegistry.buttonResendEmailVerification);
                                                buttonResendEmailVerification.setVisibility(0);
                                            }
                                        }
                                    });
                                } else {
                                    Toast.makeText(MainActivity.this, MainActivity.this.getString(R.string.login_verify_email), 0).show();
                                    Button buttonResendEmailVerification = (Button) MainActivity.this._$_findCachedViewById(IdRegistry.buttonResendEmailVerification);
                                    buttonResendEmailVerification.setVisibility(0);
                                }
                            } else {
                                Toast.makeText(MainActivity.this, MainActivity.this.getString(R.string.login_failed), 0).show();
                                Button buttonResendEmailVerification = (Button) MainActivity.this._$_findCachedViewById(IdRegistry.buttonResendEmailVerification);
                                buttonResendEmailVerification.setVisibility(8);
                            }

                            // Runs for every outcome of the sign-in task without waiting for the
                            // nested reload listener, so the controls come back even while that
                            // listener is pending.
                            Button buttonSignIn = (Button) MainActivity.this._$_findCachedViewById(IdRegistry.buttonSignIn);
                            buttonSignIn.setEnabled(true);
                            SignInButton sign_in_button = (SignInButton) MainActivity.this._$_findCachedViewById(IdRegistry.sign_in_button);
                            sign_in_button.setEnabled(true);
                            ConstraintLayout overlayFrame = (ConstraintLayout) MainActivity.this._$_findCachedViewById(IdRegistry.overlayFrame);
                            overlayFrame.setVisibility(4);
                        }
                    });
                }
            }
        });
        ((Button) this._$_findCachedViewById(IdRegistry.buttonRegister)).setOnClickListener(new ActionClickListener(0, this));
        ((Button) this._$_findCachedViewById(IdRegistry.buttonResendEmailVerification)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // With f null the resend button is hidden and the user is asked to log in;
                // otherwise Q() is called and its listener reports the outcome.
                FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
                final c.c.d.q.q user = firebaseAuth.f;
                if (user != null) {
                    c.c.b.c.m.j_2<Void> verificationTask = user.Q();
                    ((j0) verificationTask).e(l_2.a, new c.c.b.c.m.e<Void>() {
                        @Override
                        public final void a(c.c.b.c.m.j_2<Void> task) {
                            if (task.r()) {
                                // Success text is "Emailed to " followed by r.u of the user.
                                Toast.makeText(MainActivity.this, new StringBuilder("Emailed to ").append(((c.c.d.q.g0.j0) user).r.u).toString(), 0).show();
                            } else {
                                Exception error = task.m();
                                // Failure text includes the error message, or "null" when there is
                                // none; 1 is Toast.LENGTH_LONG.
                                Toast.makeText(MainActivity.this, "Could not send verification email: " + String.valueOf(error != null ? error.getMessage() : null), 1).show();
                            }

                        }
                    });
                } else {
                    Button buttonResendEmailVerification = (Button) MainActivity.this._$_findCachedViewById(IdRegistry.buttonResendEmailVerification);
                    buttonResendEmailVerification.setVisibility(8);
                    Toast.makeText(MainActivity.this, "Please login first", 1).show();
                }
            }
        });
        // Found with findViewById directly; the Google listener is attached only if the layout has
        // this view.
        this.signInButton = (SignInButton) this.findViewById(R.id.sign_in_button);

        // Sign-in options based on the defaults, requesting an ID token for the web client id
        GoogleSignInOptions defaultOptions = GoogleSignInOptions.F;
        new HashSet<>();
        new HashMap<>();
        t.l(defaultOptions);
        // Copies each field of the default options so the new options differ only where changed
        // below.
        HashSet scopes = new HashSet<>(defaultOptions.r);
        boolean serverAuthCodeRequested = defaultOptions.u;
        boolean forceCodeForRefreshToken = defaultOptions.v;
        String serverClientId = defaultOptions.w;
        Account account = defaultOptions.s;
        String hostedDomain = defaultOptions.x;
        Map<Integer, c.c.b.c.b.a.e.c.a> extensions = GoogleSignInOptions.M(defaultOptions.y);
        String logSessionId = defaultOptions.z;
        String webClientId = this.getString(R.string.default_web_client_id);
        t.g(webClientId);
        // The condition holds when the defaults have no server client id or the same one as
        // webClientId; otherwise t.d gets false with the message shown.
        t.d(serverClientId == null || serverClientId.equals(webClientId), "two different server client ids provided");
        // B is always added, so the set is never empty at the next check and C is always added as
        // well; D is dropped only when E is also present.
        scopes.add(GoogleSignInOptions.B);
        if (scopes.contains(GoogleSignInOptions.E) && scopes.contains(GoogleSignInOptions.D)) {
            scopes.remove(GoogleSignInOptions.D);
        }
        if (account == null || !scopes.isEmpty()) {
            scopes.add(GoogleSignInOptions.C);
        }
        ArrayList scopeList = new ArrayList<>(scopes);
        // Rebuilds the options with webClientId as the server client id and true in the fourth
        // position; account, flags, domain, extensions and session id carry over from the
        // defaults.
        GoogleSignInOptions gso = new GoogleSignInOptions(3, scopeList, account, true, serverAuthCodeRequested, forceCodeForRefreshToken, webClientId, hostedDomain, extensions, logSessionId);
        t.l(gso);
        this.signInClient = new c.c.b.c.b.a.e.a(this, gso);
        n_2 signInStore = n_2.a(this);
        GoogleSignInAccount lastAccount;
        // b_3 is read while holding the store's monitor.
        synchronized (signInStore) {
            lastAccount = signInStore.b_3;
        }
        this.googleAccount = lastAccount;
        SignInButton signInButton = this.signInButton;
        if (signInButton != null) {
            signInButton.setOnClickListener(new ActionClickListener(1, this));
        }

        // Fetches the application/dfstudio document once and passes the outcome to
        // LoginVersionListener, which is bound to this activity.
        FirebaseFirestore firebaseFirestore = FirebaseFirestore.b();
        c.c.d.y.j_2 ref = firebaseFirestore.a("application").p("dfstudio");
        c.c.b.c.m.j_2<k_2> task = ref.d();
        LoginVersionListener loginVersionListener = new LoginVersionListener(this);
        ((j0) task).i(l_2.a, loginVersionListener);
    }

    public MainActivity() {
        // Both values passed to the delegate are Boolean.FALSE.
        Boolean initial = Boolean.FALSE;
        this.overlayVisibility = new OverlayVisibilityProperty(initial, initial, this);
    }

    /**
     * A lookup that returns null is cached as null, and since get then returns null again it is
     * retried on the next call; found views are returned from the map without another
     * findViewById.
     */
    public View _$_findCachedViewById(int viewId) {
        if (this._$_findViewCache == null) {
            this._$_findViewCache = new HashMap();
        }

        View view = (View) this._$_findViewCache.get(viewId);
        if (view == null) {
            view = this.findViewById(viewId);
            this._$_findViewCache.put(viewId, view);
        }

        return view;
    }
}
