/*
 * Handles the query that decides whether the unlock panel is shown. With ten or more returned
 * documents it only reloads jobs; otherwise it fills in the panel and makes it visible. The
 * multipleImage and singleVideoSmall upload types get a narrowed purchase button beside an ad
 * button that uses UnlockClickListener type 1, and the purchase button uses type 2. Other types
 * hide the ad button and get a full-width purchase button of type 0. Both branches fetch the user
 * document to refresh statusText.
 */
package com.zalnotor.dfstudio.galberio0.tabs

import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.zalnotor.dfstudio.R
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.QuerySnapshot
import app.faceset.NoOpClickListener

class UnlockQueryListener<T>(
    private val owner: Renrara,
    private val unlockUploadType: String,
    private val adButton: Button,
    private val purchaseButton: Button,
    private val credits: Int,
    private val titleText: TextView,
    private val unlockDescription: String,
    private val costText: TextView,
    private val layout: ConstraintLayout,
    private val loadingView: TextView,
    private val statusText: TextView
) : OnCompleteListener<T> {

    private val unlockJobType = "galberio"

    override fun onComplete(query: Task<T>) {
        if (!query.isSuccessful) return

        val querySnapshot = query.result!! as QuerySnapshot
        // The limit is inclusive: 9 documents still show the panel, 10 do not.
        if (querySnapshot.documents.size >= 10) {
            owner.loadJobs()
            return
        }

        if (owner.context == null) return
        val userDocument = owner.userDocument
        val isMultipleImage = unlockUploadType == "multipleImage"

        if (isMultipleImage || unlockUploadType == "singleVideoSmall") {
            val params = purchaseButton.layoutParams as ConstraintLayout.LayoutParams
            // Unit 1 is COMPLEX_UNIT_DIP, so the value is converted from dp to pixels; at density
            // 2.0, 16dp becomes 32px. The end margin here is 132dp, against 16dp in the other
            // branch.
            params.marginStart = TypedValue.applyDimension(
                1, 16.0f, owner.context!!.resources.displayMetrics
            ).toInt()
            params.marginEnd = TypedValue.applyDimension(
                1, 132.0f, owner.context!!.resources.displayMetrics
            ).toInt()
            purchaseButton.layoutParams = params

            // Show ad button and load rewarded ad
            adButton.visibility = View.VISIBLE
            val activity = owner.studioMasterActivity
            if (activity != null) {
                // The loading label is set only while an ad is loading or a request is in flight; if
                // getString throws, the literal text is used.
                if (activity.isAdLoading || owner.adRequestInFlight) {
                    try {
                        adButton.text = owner.getString(R.string.loadingads)
                    } catch (e: Exception) {
                        adButton.text = "Loading Ads..."
                    }
                }
                adButton.setOnClickListener(
                    UnlockClickListener(owner, unlockUploadType, layout, 1)
                )
                // studioMasterActivity is read again with !!, and a new ad load is requested only
                // when none is loading.
                if (!owner.studioMasterActivity!!.isAdLoading) {
                    owner.refreshRewardedAdButton()
                }
            } else {
                adButton.text = "No Ads"
                adButton.isEnabled = false
            }

            // Both branches store the credit cost in activeJobCount before the user chooses.
            owner.activeJobCount = credits
            purchaseButton.text = "$credits Credits"
            titleText.text = unlockDescription
            costText.text = "Purchase with $credits Credits or watch an Ad"
            layout.visibility = View.VISIBLE
            loadingView.visibility = View.INVISIBLE
            // The purchase button starts disabled, and this class never enables it.
            purchaseButton.isEnabled = false
            purchaseButton.setOnClickListener(
                UnlockClickListener(owner, unlockUploadType, layout, 2)
            )

            // Refresh the status text from the user document
            userDocument.get()
                .addOnSuccessListener(FunctionSuccessListener(5, CreditsUpdateCallback(owner, statusText, 2)))
                .addOnFailureListener(CreditsFailureListener(owner, statusText, 2))
        } else {
            // No ad button
            adButton.setOnClickListener(NoOpClickListener(0))
            // GONE rather than INVISIBLE, so the hidden ad button takes no layout space.
            adButton.visibility = View.GONE

            // Give purchase button full width
            val params = purchaseButton.layoutParams as ConstraintLayout.LayoutParams
            params.marginStart = TypedValue.applyDimension(
                1, 16.0f, owner.context!!.resources.displayMetrics
            ).toInt()
            params.marginEnd = TypedValue.applyDimension(
                1, 16.0f, owner.context!!.resources.displayMetrics
            ).toInt()
            purchaseButton.layoutParams = params

            owner.activeJobCount = credits
            purchaseButton.text = "Purchase"
            titleText.text = unlockDescription
            costText.text = "Cost: $credits Credits"
            layout.visibility = View.VISIBLE
            loadingView.visibility = View.INVISIBLE
            purchaseButton.isEnabled = false
            // Type 0 creates the job directly, the same as type 2 in UnlockClickListener.
            purchaseButton.setOnClickListener(
                UnlockClickListener(owner, unlockUploadType, layout, 0)
            )

            // Refresh the status text from the user document
            userDocument.get()
                .addOnSuccessListener(FunctionSuccessListener(4, CreditsUpdateCallback(owner, statusText, 1)))
                .addOnFailureListener(CreditsFailureListener(owner, statusText, 1))
        }
    }
}
