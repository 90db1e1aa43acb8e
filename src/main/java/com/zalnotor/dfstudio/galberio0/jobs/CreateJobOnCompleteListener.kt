/*
 * Final step of job creation. Given the pending-jobs result, it creates a facesetExtract job only
 * when that result is empty; otherwise it disables submit and shows a message.
 */
package com.zalnotor.dfstudio.galberio0.jobs

import androidx.lifecycle.lifecycleScope
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import kotlinx.coroutines.launch

class CreateJobOnCompleteListener(
    val job: FacesetJob
) : OnCompleteListener<L4.u_2> {

    override fun onComplete(task: Task<L4.u_2>) {
        if (task.result!!.e().isEmpty()) {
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
                createJob(
                    jobData,
                    job
                )
            }
        } else {
            job.binding.submitJobButton.isEnabled = false
            job.setupNavigation(
                job.getString(2131886217),
                true
            )
        }
    }



}
