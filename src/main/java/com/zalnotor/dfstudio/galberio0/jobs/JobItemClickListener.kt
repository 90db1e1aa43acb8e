/*
 * Handles a tap on a job row's action button by disabling the button at once, so repeated taps do
 * nothing, and then running the adapter's deleteJobFromHolder in a coroutine.
 */
package com.zalnotor.dfstudio.galberio0.jobs

import android.view.View
import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class JobItemClickListener(
    val holder: JobItemViewHolder,
    val owner: JobAdapter,
    val curItem: DocumentSnapshot,
    val jobType: String,
    val facesetId: String
) : View.OnClickListener {

    override fun onClick(view: View) {
        holder.actionButton.isClickable = false
        holder.actionButton.isEnabled = false

        // GlobalScope ties this work to no lifecycle, and nothing here re-enables the button.
        GlobalScope.launch {
            owner.deleteJobFromHolder(curItem, jobType, facesetId, holder)
        }
    }
}
