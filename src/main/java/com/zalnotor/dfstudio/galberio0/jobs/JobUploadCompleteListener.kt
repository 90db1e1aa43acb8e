/*
 * Handles task completion for the faceset job screen in two modes chosen by the action code.
 * UPLOAD_FINISHED re-checks the 500-image cap to set the submit button. It then resets all upload
 * and selection state on the FacesetJob and sends a request on userRef keyed by facesetId.
 * CHECK_JOB_LIMIT follows JobClickListener's CREATE_JOB request: below 10 results it builds a
 * second request on the same userRef for queued, started or not_started jobs, using queuedTime
 * ascending. That result goes to CreateJobOnCompleteListener.
 */
package com.zalnotor.dfstudio.galberio0.jobs

import android.view.View
import android.widget.Toast
import com.zalnotor.dfstudio.R
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.Query

/**
 * userRef is reused for the follow-up request in each branch; coming from CREATE_JOB, it is the
 * user's jobs path.
 */
class JobUploadCompleteListener(
    val job: FacesetJob,
    val userRef: L4.b_2,
    val action: Int
) : OnCompleteListener<L4.u_2> {

    override fun onComplete(task: Task<L4.u_2>) {
        when (action) {
            UPLOAD_FINISHED -> {
                if (task.isSuccessful) {
                    val size = job.mItems.size
                    val facesetLimit = 500
                    // Submit is disabled when mItems alone reaches 500, when pendingItems plus
                    // mItems reaches 500 (for example 300 + 200), or when nothing is pending. Only
                    // otherwise, and only with no faceset loaded, is it enabled; because the test
                    // is >=, exactly 500 already blocks.
                    if (size >= facesetLimit) {
                        val tooManyImages = "Images more than $facesetLimit. Please delete some from set to submit."
                        Toast.makeText(job, tooManyImages, Toast.LENGTH_SHORT).show()
                        job.binding.submitJobButton.isEnabled = false
                    } else if (job.pendingItems.size + job.mItems.size >= facesetLimit) {
                        val tooManyImages = "Images more than $facesetLimit. Please delete some from set to submit."
                        Toast.makeText(job, tooManyImages, Toast.LENGTH_SHORT).show()
                        job.binding.submitJobButton.isEnabled = false
                    } else if (job.pendingItems.size < 1) {
                        val imagesLessThan = "Images less than $facesetLimit. Please upload images to submit."
                        Toast.makeText(job, imagesLessThan, Toast.LENGTH_SHORT).show()
                        job.pendingItems.size
                        job.binding.submitJobButton.isEnabled = false
                    } else if (!job.isFacesetLoaded) {
                        job.binding.submitJobButton.isEnabled = true
                    }
                    // pendingCount is read for the status text before being reset to 0.
                    val uploaded = job.pendingCount
                    job.binding.uploadStatusText.text = "Error while uploading. " +
                            "Uploaded partial images: $uploaded"
                    job.pendingCount = 0
                    job.setUploadCount(0)
                    job.binding.progressBar.visibility = View.INVISIBLE
                    // The lists are cleared only after the cap check above, because that check
                    // reads pendingItems and mItems.
                    job.sourceItems.clear()
                    job.binding.uploadButton.isEnabled = false
                    job.binding.selectImagesButton.isEnabled = true
                    job.setUploading(false)
                    job.selectedItems.clear()
                    job.extractedItems.clear()
                    job.pendingItems.clear()
                    job.mItems.clear()
                    job.binding.sourceRecyclerView.adapter?.c()
                    job.binding.extractedRecyclerView.adapter?.c()
                    // The result goes through SuccessCallbackDispatcher code 6 to SuccessCallback
                    // code 7; no failure listener is attached.
                    userRef.l(job.facesetId).e()
                        .addOnSuccessListener(
                            SuccessCallbackDispatcher(
                                6,
                                SuccessCallback(job, 7)
                            )
                        )
                } else {
                    // On failure the selection is kept, unlike on success, and only the picker
                    // button is enabled again.
                    job.binding.progressBar.visibility = View.INVISIBLE
                    job.binding.uploadStatusText.text = "Upload failed!"
                    job.binding.uploadButton.isEnabled = false
                    job.binding.selectImagesButton.isEnabled = true
                    task.exception?.message
                }
            }
            else -> {
                if (task.isSuccessful) {
                    // Fewer than 10 returned documents lets creation go on; at 10 or more, submit
                    // is disabled and jobLimitFree is shown. task.result is asserted non-null only
                    // after isSuccessful is checked.
                    if (task.result!!.e().size < 10) {
                        userRef
                            .j(
                                listOf("queued", "started", "not_started")
                            )
                            .e(
                                "queuedTime",
                                Query.Direction.ASCENDING
                            )
                            .c()
                            .addOnCompleteListener(
                                CreateJobOnCompleteListener(job)
                            )
                    } else {
                        job.binding.submitJobButton.isEnabled = false
                        job.setupNavigation(
                            job.getString(R.string.jobLimitFree),
                            true
                        )
                    }
                } else {
                    task.exception?.message
                    // Failures show a generic retry message and pass false, where the limit case
                    // passes true.
                    job.setupNavigation("An error has occurred. Please try again.", false)
                }
            }
        }
    }

    companion object {
        const val UPLOAD_FINISHED = 0
        const val CHECK_JOB_LIMIT = 1
    }
}
