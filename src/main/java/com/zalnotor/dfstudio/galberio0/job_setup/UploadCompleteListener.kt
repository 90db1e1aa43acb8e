/*
 * Runs when the upload task for the selected file at index completes. A failure sets state 804.
 * For the single video types, a success writes the device path and the name from viewModel.v into
 * the job document. For multiple images it counts completions, and once the count reaches the
 * number of selected files it writes the whole URI list. If those writes fail, refreshSelection is
 * called, and if they succeed the count is raised through the callbacks.
 */
package com.zalnotor.dfstudio.galberio0.job_setup

import android.widget.TextView
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

class UploadCompleteListener(
    val upload: JobSetupTabUpload,
    val index: Int
): OnCompleteListener<Any?> {
    override fun onComplete(task: Task<Any?>) {
        if (!task.isSuccessful) {
                upload.setUploadState(804)
                task.exception?.message
            } else {
                if (
                    upload.uploadType == "singleVideo" ||
                    upload.uploadType == "singleVideoSmall" ||
                    upload.uploadType == "singleVideoLarge"

                ) {
                    // On success UploadProgressCallback branch 0 adds one to the count. On failure
                    // UploadFailureListener branch 1 calls refreshSelection.
                    upload.jobsCollection.l(upload.jobId).g(
                        upload.selectedPaths[index],
                        "sourceVideoUserDevicePath",
                        "videoName",
                        upload.viewModel.v.d()
                    )
                    .addOnFailureListener(
                        UploadFailureListener(
                            upload,
                            1
                        )
                    )
                        .addOnSuccessListener(
                            JobSetupSuccessListener(
                                10,
                                UploadProgressCallback(upload, index, 0)
                            )
                        )

                } else if (upload.uploadType == "multipleImage") {
                    // The count is compared before it is raised, so the final write happens on the
                    // completion that finds it already equal to the number of selected files.
                    if (upload.getUploadCount2() == upload.selectedPaths.size) {
                        // The status text is changed only when R is non-null.
                        if (upload.R != null) {
                            val size = upload.selectedPaths.size
                            val message = "$size Upload(s) successful!"
                            (upload.binding.t as TextView).text = message
                        }

                        // Writes the image count and the full list together. A success raises the
                        // count once more through UploadStepCallback branch 2.
                        upload.jobsCollection.l(upload.jobId)
                            .g(upload.selectedPaths.size,
                                "multipleImageCount",
                                "sourceMultipleImageUserDevicePath",
                                upload.selectedPaths)
                            .addOnFailureListener(
                                UploadFailureListener(
                                    upload,
                                    2
                                )
                            )
                            .addOnSuccessListener(
                                JobSetupSuccessListener(
                                    11,
                                    UploadStepCallback(upload, 2)
                                )
                            )
                    } else {
                        // The message shows the count before this increment, e.g. "Uploading 1 of
                        // 3..." when the count was 1.
                        if (upload.R != null) {
                            val message =
                                "Uploading ${upload.getUploadCount2()} of ${upload.selectedPaths.size}..."
                            (upload.binding.t as TextView).text = message
                        }
                        upload.setUploadCount(upload.getUploadCount2()+1)
                    }
                }

            }
        }
}
