/*
 * Handles a click on the unlock overlay. It calls FacesetJob.submitJob for the owning job first
 * and then hides the overlay by setting its visibility to 4 (INVISIBLE).
 */
package app.download;

import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.login.IdRegistry;

import com.zalnotor.dfstudio.galberio0.jobs.FacesetJob;

public final class UnlockOverlayClickListener implements View.OnClickListener {
    public final FacesetJob facesetJob;

    public UnlockOverlayClickListener(FacesetJob facesetJob) {
        this.facesetJob = facesetJob;
    }

    @Override
    public final void onClick(View view) {
        // Submitting comes before hiding, so if submitJob throws, the overlay stays visible.
        FacesetJob.submitJob(this.facesetJob);
        ConstraintLayout constraintLayout = (ConstraintLayout) this.facesetJob.findCachedView(IdRegistry.overlayLayoutUnlock);
        m.m.c.g.c(constraintLayout, "overlayLayoutUnlock");
        constraintLayout.setVisibility(4);
    }
}
