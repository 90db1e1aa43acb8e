/*
 * Runs the same versionCode check as the login screen, but on StudioMasterActivity. A value above
 * 43 shows the overlay and the update card and wires the update button to
 * StudioOpenPlayStoreClickListener. At 43 or below nothing changes, so this variant never hides
 * the overlay or touches sign-in controls.
 */
package app.studio;

import android.widget.Button;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import c.c.d.y.k_2;

import com.zalnotor.dfstudio.R;
import com.zalnotor.dfstudio.galberio0.StudioMasterActivity;

import m.m.c.g;

public final class StudioVersionListener<TResult> implements c.c.b.c.m.g {
    public final StudioMasterActivity activity;

    @Override
    public final void a(Object obj) {
        // A missing field becomes "null" through String.valueOf, and parseInt then throws.
        int parseInt = Integer.parseInt(String.valueOf(((k_2) obj).d("versionCode")));
        g.d("login.getNewVersionCode", "tag");
        g.d("login.getNewVersionCode", "tag");
        if (parseInt > 43) {
            ConstraintLayout constraintLayout = (ConstraintLayout) this.activity.findCachedViewById(R.id.overlayFrame);
            g.c(constraintLayout, "overlayFrame");
            constraintLayout.setVisibility(0);
            CardView cardView = (CardView) this.activity.findCachedViewById(R.id.cardViewOpenPlayStoreForUpdate);
            g.c(cardView, "cardViewOpenPlayStoreForUpdate");
            cardView.setVisibility(0);
            ((Button) this.activity.findCachedViewById(R.id.buttonOpenPlayStoreForUpdate)).setOnClickListener(new StudioOpenPlayStoreClickListener(this));
        }
    }

    public StudioVersionListener(StudioMasterActivity studioMasterActivity) {
        this.activity = studioMasterActivity;
    }
}
