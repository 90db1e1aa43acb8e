/*
 * Handles failed tasks for StudioMasterActivity. Variant 0 loads the banner ad with a new request,
 * and any other value shows Logged out and finishes the activity.
 */
package com.zalnotor.dfstudio.galberio0

import android.widget.Toast
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.tasks.OnFailureListener

class ActivityFailureListener(
    private val activity: StudioMasterActivity,
    private val variant: Int
) : OnFailureListener {
    override fun onFailure(e: Exception) {
        when (variant) {
            0 -> {
                // Variant 0 is the purchase lookup in onCreate. It reads activity.binding, which
                // onCreate sets before registering this listener.
                val request = AdRequest.Builder().build()

                (activity.binding.adView as AdView).loadAd(request)
            }
            // Variant 1 comes from the onResume reload, and variant 2, which falls to else, comes
            // from the onCreate reload.
            1 -> {
                Toast.makeText(activity, "Logged out", Toast.LENGTH_SHORT).show()
                activity.finish()
            }
            else -> {
                Toast.makeText(activity, "Logged out", Toast.LENGTH_SHORT).show()
                activity.finish()
            }
        }
    }
}
