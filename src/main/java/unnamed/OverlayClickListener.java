package unnamed;

import android.view.View;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.renrara.jobs.RenraraFragment;
import app.login.IdRegistry;

/**
 * host is a RenraraFragment. Kind 0 refreshes the active job, and kind 1 hides the create
 * overlay together with its restricted card. Other kinds throw NullPointerException.
 */
public final class OverlayClickListener implements View.OnClickListener {
    public final int kind;
    public final Object host;

    public OverlayClickListener(int kind, Object host) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                ((RenraraFragment)host).refreshActiveJob();
                return;
            case 1:
                ((ConstraintLayout) ((RenraraFragment)host).getCachedView(IdRegistry.overlayFrameCreate)).setVisibility(View.INVISIBLE);
                ((CardView) ((RenraraFragment)host).getCachedView(IdRegistry.jobCreateRestrictedCardView)).setVisibility(View.INVISIBLE);
                return;
            default:
                throw null;
        }
    }
}
