/*
 * Click handler of the message card's button (FacesetJob.setupNavigation): it either finishes the
 * job or hides the message card and the loading overlay, depending on finishOnClick.
 */
package com.zalnotor.dfstudio.galberio0.jobs

import android.view.View

class FacesetClickListener(val finishOnClick: Boolean, val job: FacesetJob) : View.OnClickListener {

    override fun onClick(view: View) {
        if (finishOnClick) {
            job.finish()
        } else {
            job.binding.navCard.visibility = View.INVISIBLE
            job.binding.progressBar.visibility = View.INVISIBLE
        }
    }

}
