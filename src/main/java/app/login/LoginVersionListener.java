/*
 * Reads the fetched document's versionCode as an int and picks one of three outcomes. Above 43 it
 * shows the overlay and the update card, then wires the update button. Otherwise it checks the
 * current FirebaseAuth user: it either starts StudioMasterActivity, or it shows a
 * login_verify_email toast and reveals the resend button. Both non-update outcomes end by
 * re-enabling the sign-in controls and hiding the overlay.
 */
package app.login;

import android.content.Intent;
import android.widget.Button;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import c.c.d.q.d0;
import c.c.d.y.k_2;

import com.zalnotor.dfstudio.MainActivity;
import com.zalnotor.dfstudio.R;
import com.zalnotor.dfstudio.galberio0.StudioMasterActivity;
import com.google.android.gms.common.SignInButton;
import com.google.firebase.auth.FirebaseAuth;

import m.m.c.g;

public final class LoginVersionListener<TResult> implements c.c.b.c.m.g {
    /**
     * Activity whose cached views this listener changes and from which the next screen is started;
     * set once in the constructor.
     */
    public final MainActivity activity;

    @Override
    public final void a(Object obj) {
        // The value passes through String.valueOf, so an absent field becomes the text "null" and
        // parseInt throws NumberFormatException; a stored 44 parses to 44.
        int parseInt = Integer.parseInt(String.valueOf(((k_2) obj).d("versionCode")));
        g.d("login.getNewVersionCode", "tag");
        g.d("login.getNewVersionCode", "tag");
        // Values of 44 and up take the update branch; 43 or less falls through to the user check.
        if (parseInt > 43) {
            ConstraintLayout constraintLayout = (ConstraintLayout) this.activity.findCachedViewById(R.id.overlayFrame);
            g.c(constraintLayout, "overlayFrame");
            constraintLayout.setVisibility(0);
            CardView cardView = (CardView) this.activity.findCachedViewById(R.id.cardViewOpenPlayStoreForUpdate);
            g.c(cardView, "cardViewOpenPlayStoreForUpdate");
            cardView.setVisibility(0);
            ((Button) this.activity.findCachedViewById(R.id.buttonOpenPlayStoreForUpdate)).setOnClickListener(new OpenPlayStoreClickListener(this));
            // Returning here skips the restore steps below, so the overlay stays VISIBLE (0) in
            // front of the sign-in screen.
            return;
        }
        FirebaseAuth instance = FirebaseAuth.getInstance();
        g.c(instance, "FirebaseAuth.getInstance()");
        d0 currentUser = instance.f;
        // A null user, or one whose f() is false, stays on this screen; only a non-null user with
        // f() true moves on to StudioMasterActivity.
        if (currentUser == null || !currentUser.f()) {
            MainActivity mainActivity = this.activity;
            Toast.makeText(mainActivity, mainActivity.getString(R.string.login_verify_email), Toast.LENGTH_SHORT).show();
            Button button = (Button) this.activity.findCachedViewById(R.id.buttonResendEmailVerification);
            g.c(button, "buttonResendEmailVerification");
            button.setVisibility(0);
        } else {
            this.activity.startActivity(new Intent(this.activity, StudioMasterActivity.class));
        }
        // Runs after either user outcome: both sign-in buttons become usable again and the overlay
        // is set to INVISIBLE (4).
        Button button2 = (Button) this.activity.findCachedViewById(R.id.buttonSignIn);
        g.c(button2, "buttonSignIn");
        button2.setEnabled(true);
        SignInButton signInButton = (SignInButton) this.activity.findCachedViewById(R.id.sign_in_button);
        g.c(signInButton, "sign_in_button");
        signInButton.setEnabled(true);
        ConstraintLayout constraintLayout2 = (ConstraintLayout) this.activity.findCachedViewById(R.id.overlayFrame);
        g.c(constraintLayout2, "overlayFrame");
        constraintLayout2.setVisibility(4);
    }

    public LoginVersionListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }
}
