/*
 * Click handler that either finishes the job or hides its bottom bar and progress card, depending
 * on finishOnClick.
 */
package com.zalnotor.dfstudio.galberio0.jobs

import android.view.View

class FacesetClickListener(val finishOnClick: Boolean, val job: FacesetJob) : View.OnClickListener {

    override fun onClick(view: View) {
        if (finishOnClick) {
            job.finish()
        } else {
            job.binding.bottomBar.visibility = View.INVISIBLE
            job.binding.progressCard.visibility = View.INVISIBLE
        }
    }

}
