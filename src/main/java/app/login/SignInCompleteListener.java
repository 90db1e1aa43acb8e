/*
 * Handles the end of a sign-in task. When task.r() is true, it writes a value from the stored
 * Google account as profilePicUrl into the user's document in the Firestore users collection. It
 * then opens StudioMasterActivity without waiting for that write. Exceptions from the write go to
 * the shared SignInFailureListener. Every path that finishes re-enables both sign-in buttons and
 * hides the overlay so the screen can be used again.
 */
package app.login;

import android.content.Intent;
import android.net.Uri;
import android.widget.Button;

import androidx.constraintlayout.widget.ConstraintLayout;

import c.c.b.c.m.j_2;
import c.c.b.c.m.l_2;
import c.c.d.q.g0.j0;
import c.c.d.q.q;

import com.zalnotor.dfstudio.MainActivity;
import com.zalnotor.dfstudio.R;
import com.zalnotor.dfstudio.galberio0.StudioMasterActivity;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.SignInButton;
import com.google.firebase.firestore.FirebaseFirestore;

import m.m.c.g;

public final class SignInCompleteListener<TResult> implements c.c.b.c.m.e<c.c.d.q.d> {
    /**
     * Activity that holds the Google account, the cached views and the context for starting the
     * next screen; set only by the constructor.
     */
    public final MainActivity activity;

    @Override
    public final void a(j_2<c.c.d.q.d> task) {
        g.d(task, "task");
        if (task.r()) {
            GoogleSignInAccount account = this.activity.googleAccount;
            // With no stored account the URI is null, and String.valueOf below writes it as the
            // text "null".
            Uri uri = account != null ? account.v : null;
            FirebaseFirestore firebaseFirestore = FirebaseFirestore.b();
            g.c(firebaseFirestore, "FirebaseFirestore.getInstance()");
            Object result = task.n();
            g.b(result);
            q user = ((c.c.d.q.d) result).L();
            g.b(user);
            g.c(user, "task.result!!.user!!");
            // The uid taken from the task's user names the document under users that receives the
            // update.
            String firebaseUid = ((j0) user).r.q;
            g.c(firebaseUid, "task.result!!.user!!.uid");
            c.c.d.y.j_2 userDocument = firebaseFirestore.a("users").p(firebaseUid);
            g.c(userDocument, "firebaseFirestore.collec\u2026s\").document(firebaseUid)");
            // Only the profilePicUrl field is updated. The returned task is not awaited, so the
            // next screen starts straight away whatever the write's outcome.
            j_2<Void> updateTask = userDocument.h("profilePicUrl", String.valueOf(uri));
            SignInFailureListener failureListener = SignInFailureListener.INSTANCE;
            c.c.b.c.m.j0<Void> pendingUpdate = (c.c.b.c.m.j0) updateTask;
            if (pendingUpdate != null) {
                // SignInFailureListener.INSTANCE is attached with l_2.a as the first argument, so
                // any exception from the update reaches its b method.
                pendingUpdate.g(l_2.a, failureListener);
                g.d("signin", "tag");
                this.activity.startActivity(new Intent(this.activity, StudioMasterActivity.class));
                Button button = (Button) this.activity.findCachedViewById(R.id.buttonSignIn);
                g.c(button, "buttonSignIn");
                button.setEnabled(true);
                SignInButton signInButton = (SignInButton) this.activity.findCachedViewById(R.id.sign_in_button);
                g.c(signInButton, "sign_in_button");
                signInButton.setEnabled(true);
                ConstraintLayout constraintLayout = (ConstraintLayout) this.activity.findCachedViewById(R.id.overlayFrame);
                g.c(constraintLayout, "overlayFrame");
                constraintLayout.setVisibility(4);
                return;
            }
            throw null;
        }
        // Reached when task.r() is false: no screen change happens, and the controls are restored
        // so sign-in can be tried again.
        Button button2 = (Button) this.activity.findCachedViewById(R.id.buttonSignIn);
        g.c(button2, "buttonSignIn");
        button2.setEnabled(true);
        SignInButton signInButton2 = (SignInButton) this.activity.findCachedViewById(R.id.sign_in_button);
        g.c(signInButton2, "sign_in_button");
        signInButton2.setEnabled(true);
        ConstraintLayout constraintLayout2 = (ConstraintLayout) this.activity.findCachedViewById(R.id.overlayFrame);
        g.c(constraintLayout2, "overlayFrame");
        constraintLayout2.setVisibility(4);
        task.m();
        g.d("signin", "tag");
    }

    public SignInCompleteListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }
}
