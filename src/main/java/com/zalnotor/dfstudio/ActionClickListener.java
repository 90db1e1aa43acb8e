/*
 * Turns a click into one of two actions on a MainActivity, chosen by the kind given to the
 * constructor. Kind 0 opens UserRegister with request code 1004. Kind 1 locks the login controls
 * and starts Google sign-in with request code 9001. MainActivity.onActivityResult branches on
 * those same two codes, so the numbers here and there must stay in step. Any other kind throws a
 * NullPointerException on click.
 */
package com.zalnotor.dfstudio;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.login.IdRegistry;
import c.c.b.c.b.a.e.a;
import c.c.b.c.b.a.e.c.m_2;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;

public final class ActionClickListener implements View.OnClickListener {

    /**
     * Held as Object but cast to MainActivity in every branch, so any other target fails with
     * ClassCastException when clicked.
     */
    public final Object target;
    public final int kind;
    @Override
    public final void onClick(View it) {
        switch(kind){
            case 0:
                Intent registerIntent = new Intent((MainActivity) target, UserRegister.class);
                ((MainActivity) target).startActivityForResult(registerIntent, 1004);
                break;
            case 1:
                final View currentFocus = ((MainActivity) target).getCurrentFocus();
                if (currentFocus != null) {
                    // getSystemService may return null or an unexpected type; the instanceof check
                    // turns either into null, so the cast below cannot throw and hiding the
                    // keyboard is just skipped.
                    Object systemService = ((MainActivity) target).getSystemService("input_method");
                    if (!(systemService instanceof InputMethodManager)) {
                        systemService = null;
                    }

                    InputMethodManager inputMethodManager = (InputMethodManager) systemService;
                    if (inputMethodManager != null) {
                        inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                    }
                }

                ((EditText) ((MainActivity) target)._$_findCachedViewById(IdRegistry.inputEmail)).clearFocus();
                ((EditText) ((MainActivity) target)._$_findCachedViewById(IdRegistry.inputPassword)).clearFocus();
                // Disables both sign-in buttons and shows overlayFrame (0 is View.VISIBLE) so a
                // second sign-in cannot start meanwhile; the non-success branch for 9001 in
                // MainActivity.onActivityResult re-enables them.
                MainActivity activity = (MainActivity) target;
                Button buttonSignIn = (Button) activity._$_findCachedViewById(IdRegistry.buttonSignIn);
                buttonSignIn.setEnabled(false);
                SignInButton sign_in_button = (SignInButton) activity._$_findCachedViewById(IdRegistry.sign_in_button);
                sign_in_button.setEnabled(false);
                ConstraintLayout overlayFrame = (ConstraintLayout) activity._$_findCachedViewById(IdRegistry.overlayFrame);
                overlayFrame.setVisibility(0);
                Button buttonResendEmailVerification = (Button) activity._$_findCachedViewById(IdRegistry.buttonResendEmailVerification);
                // 8 is View.GONE, so the resend button also takes no layout space while sign-in
                // runs.
                buttonResendEmailVerification.setVisibility(8);
                a client = activity.signInClient;
                Context context = client.a_5;
                int implementation = client.d();
                int implementationIndex = implementation - 1;
                // A d() result of 0 throws before any intent is built.
                if (implementation == 0) {
                    throw null;
                }
                // The sign-in intent depends on which sign-in implementation is available
                Intent signInIntent;
                // Worked cases: d() of 3 gives index 2 and the APPAUTH_SIGN_IN action; 4 gives
                // index 3 and the intent as built, with no action set here; any other nonzero
                // value, such as 1 or 2, gets the NO_IMPL action.
                if (implementationIndex != 2) {
                    if (implementationIndex != 3) {
                        GoogleSignInOptions options = (GoogleSignInOptions) client.d_3;
                        m_2.a.a("getNoImplementationSignInIntent()");
                        signInIntent = m_2.a(context, options);
                        signInIntent.setAction("com.google.android.gms.auth.NO_IMPL");
                    } else {
                        signInIntent = m_2.a(context, (GoogleSignInOptions) client.d_3);
                    }
                } else {
                    GoogleSignInOptions options = (GoogleSignInOptions) client.d_3;
                    m_2.a.a("getFallbackSignInIntent()");
                    signInIntent = m_2.a(context, options);
                    signInIntent.setAction("com.google.android.gms.auth.APPAUTH_SIGN_IN");
                }
                // 9001 is the code MainActivity.onActivityResult checks before reading the account
                // from the returned data.
                activity.startActivityForResult(signInIntent, 9001);
                break;
           default:
                    throw null;
             }
    }

    public ActionClickListener(int kind , Object target){
        this.kind = kind;
        this.target = target;
    }
}
