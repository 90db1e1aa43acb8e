/*
 * Single failure listener whose type code picks the reaction and how target is cast. Codes 0 to 2
 * expect a FacesetJob and any other code expects a FacesetJobObservableProperty, so a mismatched
 * target throws ClassCastException.
 */
package com.zalnotor.dfstudio.galberio0.jobs

import android.view.View
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.tasks.OnFailureListener

    class FailureHandler constructor(val target: Any, val type: Int) : OnFailureListener {

    companion object {
        const val LOAD_AD = 0
        const val GET_CURRENT_USER_CREDITS = 1
        const val SET_FACESET_IMAGES = 2
        const val LOAD_REWARD_AD = 3
    }

    override fun onFailure(exception: Exception) {
        when (type) {
            // Builds a new request, hands it to mAdView, then calls loadInterstitialAd.
            LOAD_AD -> {
                val job = target as FacesetJob
                val adRequest = AdRequest.Builder().build()
                job.adView.loadAd(adRequest)
                job.loadInterstitialAd()
            }
            GET_CURRENT_USER_CREDITS -> {
                val job = target as FacesetJob
                job.lastRequestTime = 0L
                job.binding.creditsText.text = "Credits: Error"
            }
            SET_FACESET_IMAGES -> {
                val job = target as FacesetJob
                job.binding.progressBar.visibility = View.INVISIBLE
                exception.message
                job.setupNavigation("Error loading faceset!", true)
            }
            else -> {
                val property = target as FacesetJobObservableProperty<*>
                // LOAD_REWARD_AD and any unknown code land here.
                property.job.facesetLoaded = false
            }
        }
    }

}
