/*
 * Clears the owner's stored InterstitialAd reference when the ad is dismissed, using the same mapping from kind to
 * owner as JobSetupAdLoadCallback.
 */
package com.zalnotor.dfstudio.galberio0.job_setup

import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.FullScreenContentCallback
import com.zalnotor.dfstudio.galberio0.jobs.FacesetJob

class JobSetupFullScreenCallback(
    private val owner: AppCompatActivity,
    private val kind: Int
) : FullScreenContentCallback() {

    /**
     * This only casts owner, so its one possible effect is a ClassCastException when kind and
     * owner disagree.
     */
    override fun onAdShowedFullScreenContent() {
        when (kind) {
            0 -> owner as JobSetup
            else -> owner as FacesetJob
        }
    }

    override fun onAdDismissedFullScreenContent() {
        when (kind) {
            0 -> {
                val setup = owner as JobSetup

                setup.pagerAdapter = null
            }
            else -> {
                val job = owner as FacesetJob

                job.interstitialAd = null
            }
        }
    }
}
