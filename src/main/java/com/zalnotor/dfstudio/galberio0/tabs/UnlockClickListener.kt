/*
 * Click handler for the unlock panel's buttons. Type 1 shows the loaded rewarded ad with a
 * CallbackHolder that carries the owner, the upload type and the panel. Every other type
 * immediately creates a galberio job for the upload type and hides the panel.
 */
package com.zalnotor.dfstudio.galberio0.tabs

import android.view.View
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import app.tasks.CallbackHolder

class UnlockClickListener(
    private val owner: Renrara,
    private val unlockUploadType: String,
    private val layout: ConstraintLayout,
    private val type: Int
) : View.OnClickListener {

    private val unlockJobType = "galberio"

    override fun onClick(v: View) {
        when (type) {
            1 -> {
                // Show the rewarded ad if one is loaded
                val rewardedAd = owner.studioMasterActivity!!.rewardedAd
                if (rewardedAd != null) {
                    rewardedAd.show(
                        owner.requireActivity(),
                        CallbackHolder(owner, unlockUploadType, layout)
                    )
                } else {
                    // With no ad loaded, it requests a new one and tells the user the ad is not
                    // ready.
                    owner.refreshRewardedAdButton()
                    Toast.makeText(owner.context, "Ad not ready", Toast.LENGTH_LONG).show()
                }
            }

            // Types 2 and 0 act the same: they pass an empty document id, unlike
            // FacesetClickListener, which passes the faceset id.
            2 -> {
                owner.createJob("", unlockJobType, unlockUploadType, false)
                layout.visibility = View.INVISIBLE
            }

            else -> {
                owner.createJob("", unlockJobType, unlockUploadType, false)
                layout.visibility = View.INVISIBLE
            }
        }
    }
}
