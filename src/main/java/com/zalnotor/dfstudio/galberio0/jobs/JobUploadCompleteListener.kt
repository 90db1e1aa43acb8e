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
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot

/**
 * userRef is reused for the follow-up request in each branch; coming from CREATE_JOB, it is the
 * user's jobs path.
 */
class JobUploadCompleteListener<T>(
    val job: FacesetJob,
    val userRef: CollectionReference,
    val action: Int
) : OnCompleteListener<T> {

    override fun onComplete(task: Task<T>) {
        when (action) {
            UPLOAD_FINISHED -> {
                if (task.isSuccessful) {
                    val size = job.jobItems.size
                    val facesetLimit = 500
                    // Submit is disabled when jobItems alone reaches 500, when facesetItems plus
                    // jobItems reaches 500 (for example 300 + 200), or when nothing is pending. Only
                    // otherwise, and only with no faceset loaded, is it enabled; because the test
                    // is >=, exactly 500 already blocks.
                    if (size >= facesetLimit) {
                        val tooManyImages = "Images more than $facesetLimit. Please delete some from set to submit."
                        Toast.makeText(job, tooManyImages, Toast.LENGTH_SHORT).show()
                        job.binding.submitJobButton.isEnabled = false
                    } else if (job.facesetItems.size + job.jobItems.size >= facesetLimit) {
                        val tooManyImages = "Images more than $facesetLimit. Please delete some from set to submit."
                        Toast.makeText(job, tooManyImages, Toast.LENGTH_SHORT).show()
                        job.binding.submitJobButton.isEnabled = false
                    } else if (job.facesetItems.size < 1) {
                        val imagesLessThan = "Images less than $facesetLimit. Please upload images to submit."
                        Toast.makeText(job, imagesLessThan, Toast.LENGTH_SHORT).show()
                        job.facesetItems.size
                        job.binding.submitJobButton.isEnabled = false
                    } else if (!job.facesetLoaded) {
                        job.binding.submitJobButton.isEnabled = true
                    }
                    // pendingCount is read for the status text before being reset to 0.
                    val uploaded = job.pendingCount
                    job.binding.uploadStatusText.text = "Error while uploading. " +
                            "Uploaded partial images: $uploaded"
                    job.pendingCount = 0
                    job.uploadCount = 0
                    job.binding.progressBar.visibility = View.INVISIBLE
                    // The lists are cleared only after the cap check above, because that check
                    // reads facesetItems and jobItems.
                    job.sourceItems.clear()
                    job.binding.uploadButton.isEnabled = false
                    job.binding.selectImagesButton.isEnabled = true
                    job.refreshUi(false)
                    job.selectedItems.clear()
                    job.pendingItems.clear()
                    job.facesetItems.clear()
                    job.jobItems.clear()
                    job.binding.sourceRecyclerView.adapter?.notifyDataSetChanged()
                    job.binding.extractedRecyclerView.adapter?.notifyDataSetChanged()
                    // The result goes through SuccessCallbackDispatcher code 6 to SuccessCallback
                    // code 7; no failure listener is attached.
                    userRef.document(job.facesetId).get()
                        .addOnSuccessListener(
                            SuccessCallbackDispatcher(
                                6,
                                FacesetJobCallback(job, 7)
                            )
                        )
                } else {
                    // On failure the selection is kept, unlike on success; the counters are reset
                    // and only the picker button is enabled again.
                    job.pendingCount = 0
                    job.uploadCount = 0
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
                    if ((task.result as QuerySnapshot).documents.size < 10) {
                        userRef
                            .whereIn(
                                "jobStatus", listOf("queued", "started", "not_started")
                            )
                            .orderBy(
                                "queuedTime",
                                Query.Direction.ASCENDING
                            )
                            .get()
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
