/*
 * Runs the registration screen. A tap on the register button reads the email and password fields
 * and rejects empty input with a toast. Otherwise it hides the keyboard, shows an overlay,
 * disables the button and submits a request built from the FirebaseAuth instance's fields. The
 * completion listener then either registers a second listener on a follow-up task or undoes the
 * overlay and button changes. The second listener stores the email, clears any stored password and
 * closes the screen, or restores the UI. Every failure branch must reset the overlay and button,
 * or the screen stays locked.
 */
package com.zalnotor.dfstudio;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.login.IdRegistry;
import c.c.b.c.h.i.gj;
import c.c.b.c.h.i.kg;
import c.c.b.c.h.i.og;
import c.c.b.c.m.e;
import c.c.b.c.m.j0;
import c.c.b.c.m.j_2;
import c.c.b.c.m.l_2;
import c.c.d.h;
import c.c.d.q.d;
import c.c.d.q.q;
import c.c.d.q.w0;

import com.google.firebase.auth.FirebaseAuth;

import j.b.k.g;
import j.y.t;

import java.util.HashMap;

/**
 * Registration activity: creates an account and sends a verification e-mail.
 */
public final class UserRegister extends g {
    /**
     * Created lazily on first lookup and maps each view id, boxed as an Integer key, to the View
     * found for it, so the click handler's repeated lookups skip findViewById.
     */
    public HashMap viewCache;

    /**
     * A stored null is treated as a miss, so an id that found no view is looked up again on every
     * call rather than returning the cached null forever.
     */
    public View findCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(id);
        if (view == null) {
            view = this.findViewById(id);
            this.viewCache.put(id, view);
        }
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The views the click handler reads exist only after this layout is set, so findCachedView
        // would return null for them before this call.
        this.setContentView(R.layout.activity_user_register);
        ((Button) this.findCachedView(IdRegistry.buttonRegister2)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                EditText emailInput = (EditText) UserRegister.this.findCachedView(IdRegistry.inputEmail2);
                final String email = emailInput.getText().toString();
                EditText passwordInput = (EditText) UserRegister.this.findCachedView(IdRegistry.inputPassword2);
                final String password = passwordInput.getText().toString();
                // Only the exact empty string is rejected: whitespace-only input passes and is
                // sent with the request.
                if (!email.equals("") && !password.equals("")) {
                    // The instanceof check turns a service of another type into null, so the
                    // keyboard step is skipped instead of throwing a ClassCastException.
                    View currentFocus = UserRegister.this.getCurrentFocus();
                    if (currentFocus != null) {
                        Object systemService = UserRegister.this.getSystemService("input_method");
                        InputMethodManager inputMethodManager = (InputMethodManager) ((systemService instanceof InputMethodManager) ? systemService : null);
                        if (inputMethodManager != null) {
                            inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                        }
                    }

                    ((EditText) UserRegister.this.findCachedView(IdRegistry.inputEmail2)).clearFocus();
                    ((EditText) UserRegister.this.findCachedView(IdRegistry.inputPassword2)).clearFocus();
                    // Showing the overlay and disabling the button blocks a second tap from
                    // starting another request while this one runs; each failure branch below
                    // reverses both.
                    ConstraintLayout overlay = (ConstraintLayout) UserRegister.this.findCachedView(IdRegistry.overlayFrame2);
                    overlay.setVisibility(View.VISIBLE);
                    Button registerButton = (Button) UserRegister.this.findCachedView(IdRegistry.buttonRegister2);
                    registerButton.setEnabled(false);
                    FirebaseAuth auth = FirebaseAuth.getInstance();
                    // Account creation request, built from the auth instance's internals
                    t.g(email);
                    t.g(password);
                    kg authApi = auth.e;
                    h app = auth.a;
                    String authParam = auth.i;
                    w0 resultCallback = new w0(auth);
                    // The request carries the email, the password and auth.i, then receives the
                    // app h and the w0 callback wrapping auth before authApi.a submits it.
                    gj request = new og(email, password, authParam);
                    request.d(app);
                    request.b(resultCallback);
                    // The activity is passed along with the listener as the first argument of c.
                    authApi.a(request)
                            .c(UserRegister.this,
                                    new e<d>() {
                                @Override
                                public final void a(j_2<d> it) {
                                    // When it.r() is true, the result is cast to d, L() gives the
                                    // user, and the listener below is attached to that user's Q()
                                    // task on l_2.a.
                                    if (it.r()) {
                                        Object result = it.n();
                                        q user = ((d) result).L();
                                        j_2<Void> verificationTask = user.Q();
                                        e<Void> onVerificationSent = new e<Void>() {
                                            @Override
                                            public final void a(j_2<Void> it) {
                                                if (it.r()) {
                                                    final Activity activity = UserRegister.this;
                                                    // Mode 0 is MODE_PRIVATE; the email write and the
                                                    // password removal are committed by two separate
                                                    // apply calls before finish closes this screen.
                                                    SharedPreferences sharedPreferences = activity.getSharedPreferences("sharedPreferences", 0);
                                                    sharedPreferences.edit().putString("email", email).apply();
                                                    sharedPreferences.edit().remove("password").apply();
                                                    Toast toast = Toast.makeText(UserRegister.this, UserRegister.this.getString(R.string.login_verify_email), 0);
                                                    toast.show();
                                                    UserRegister.this.finish();
                                                } else {
                                                    // A toast duration of 0 is LENGTH_SHORT. Visibility
                                                    // 4 is INVISIBLE, so the overlay keeps its layout
                                                    // space while hidden. Re-enabling the button lets
                                                    // the user retry.
                                                    Toast.makeText(UserRegister.this, "Could not send verification email.", 0).show();
                                                    View view = (ConstraintLayout) UserRegister.this.findCachedView(IdRegistry.overlayFrame2);
                                                    view.setVisibility(4);
                                                    view = (Button) UserRegister.this.findCachedView(IdRegistry.buttonRegister2);
                                                    view.setEnabled(true);
                                                }
                                            }
                                        };
                                        ((j0) verificationTask)
                                                .e(l_2.a, onVerificationSent);
                                    } else {
                                        // it.m() is called and its return value discarded before
                                        // the same overlay and button reset as the inner failure
                                        // branch runs.
                                        it.m();
                                        Toast.makeText(UserRegister.this, "Authentication failed.", 0).show();
                                        View view = (ConstraintLayout) UserRegister.this.findCachedView(IdRegistry.overlayFrame2);
                                        view.setVisibility(4);
                                        view = (Button) UserRegister.this.findCachedView(IdRegistry.buttonRegister2);
                                        view.setEnabled(true);
                                    }
                                }
                            });
                } else {
                    // Nothing else changes here, so the overlay stays hidden and the button stays
                    // enabled.
                    Toast.makeText(UserRegister.this, "Please enter Email and Password", 0).show();
                }
            }
        });
    }
}
