/*
 * Final step of job creation. Given the pending-jobs result, it creates a facesetExtract job only
 * when that result is empty; otherwise it disables submit and shows a message.
 */
package com.zalnotor.dfstudio.galberio0.jobs

import androidx.lifecycle.lifecycleScope
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.QuerySnapshot
import com.zalnotor.dfstudio.R
import kotlinx.coroutines.launch

class CreateJobOnCompleteListener(
    val job: FacesetJob
) : OnCompleteListener<QuerySnapshot> {

    override fun onComplete(task: Task<QuerySnapshot>) {
        if (!task.isSuccessful) {
            job.setupNavigation("An error has occurred. Please try again.", false)
            return
        }
        if (task.result!!.documents.isEmpty()) {
            val jobData = hashMapOf<String, Any?>(
                "jobType" to "facesetExtract",
                "uploadType" to "multipleImage",
                "createdFromAd" to false,
                "facesetId" to job.facesetId,
                "facesetName" to job.facesetName
            )
            // lifecycleScope ties the coroutine to the activity, so it is cancelled if the
            // activity is destroyed.
            job.lifecycleScope.launch {
                job.createJobRequest(
                    job,
                    jobData
                )
            }
        } else {
            job.binding.submitJobButton.isEnabled = false
            job.setupNavigation(
                job.getString(R.string.has_active_job),
                true
            )
        }
    }



}
