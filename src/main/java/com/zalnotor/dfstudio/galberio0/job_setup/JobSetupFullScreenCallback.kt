/*
 * Clears the owner's stored p2.a_2 reference when b() fires, using the same mapping from kind to
 * owner as JobSetupAdLoadCallback.
 */
package com.zalnotor.dfstudio.galberio0.job_setup

import com.zalnotor.dfstudio.galberio0.jobs.FacesetJob

class JobSetupFullScreenCallback(
    private val owner: h.j,
    private val kind: Int
) : c2.j() {

    /**
     * This only casts owner, so its one possible effect is a ClassCastException when kind and
     * owner disagree.
     */
    override fun a() {
        when (kind) {
            0 -> owner as JobSetup
            else -> owner as FacesetJob
        }
    }

    override fun b() {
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
