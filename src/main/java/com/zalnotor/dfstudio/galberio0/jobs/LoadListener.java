/*
 * Handles failures of the faceset activity's Firestore reads, reacting by kind: 0 for the
 * purchases query, 1 for the faceset document.
 */
package com.zalnotor.dfstudio.galberio0.jobs;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.login.IdRegistry;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.tasks.OnFailureListener;

public final class LoadListener implements OnFailureListener {

    /**
     * Chooses the reaction in onFailure; FacesetJob passes 0 or 1.
     */
    public final int kind;
    public final Object job;

    @Override
    public final void onFailure(Exception it) {
        switch (this.kind) {
            // Used when the purchases query fails, so the ads load as they would for a user
            // without purchases.
            case 0:
                // banner loading failed: request the ads again
                AdRequest adRequest = new AdRequest.Builder().build();
                ((FacesetJob) this.job).getMAdView().loadAd(adRequest);
                FacesetJob.loadInterstitialAd((FacesetJob) this.job);
                break;
            case 1:
                // The overlay is hidden first, but showAlert shows it again behind the alert card,
                // and tapping the button closes the activity.
                ConstraintLayout overlayLoading = (ConstraintLayout) ((FacesetJob) this.job).findCachedView(IdRegistry.overlayLoading);
                overlayLoading.setVisibility(4);
                ((FacesetJob) this.job).showAlert("Error loading faceset!", true);
                break;
            default:
                throw (RuntimeException) null;
        }
    }

    /**
     * job is cast to FacesetJob whenever a failure is handled.
     */
    public LoadListener(int kind, Object job) {
        this.kind = kind;
        this.job = job;
    }
}
