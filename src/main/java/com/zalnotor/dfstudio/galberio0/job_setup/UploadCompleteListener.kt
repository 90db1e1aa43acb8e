/*
 * Runs when the upload task for the selected file at index completes. A failure sets state 804.
 * For the single video types, a success writes the device path and the name from viewModel.jobName
 * into the job document, and for a single image its device path. For multiple images it counts completions, and once the count reaches the
 * number of selected files it writes the whole URI list. If those writes fail, refreshSelection is
 * called, and if they succeed the count is raised through the callbacks.
 */
package com.zalnotor.dfstudio.galberio0.job_setup

import android.widget.TextView
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

class UploadCompleteListener<T>(
    val upload: JobSetupTabUpload,
    val index: Int
): OnCompleteListener<T> {
    override fun onComplete(task: Task<T>) {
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
                    upload.jobsCollection.document(upload.jobId).update(
                        "sourceVideoUserDevicePath",
                        upload.selectedPaths[index],
                        "videoName",
                        upload.viewModel.jobName.value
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
                        // The status text is changed only while the tab has a view.
                        if (upload.view != null) {
                            val size = upload.selectedPaths.size
                            val message = "$size Upload(s) successful!"
                            (upload.binding.resultText as TextView).text = message
                        }

                        // Writes the image count and the full list together. A success raises the
                        // count once more through UploadStepCallback branch 2.
                        upload.jobsCollection.document(upload.jobId)
                            .update("multipleImageCount",
                                upload.selectedPaths.size,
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
                        if (upload.view != null) {
                            val message =
                                "Uploading ${upload.getUploadCount2()} of ${upload.selectedPaths.size}..."
                            (upload.binding.resultText as TextView).text = message
                        }
                        upload.setUploadCount(upload.getUploadCount2()+1)
                    }
                } else if (upload.uploadType == "singleImage") {
                    // A single image stores its device path; a success raises the count past the
                    // one file, which ends the run.
                    upload.jobsCollection.document(upload.jobId)
                        .update("sourceImageUserDevicePath", upload.selectedPaths[index])
                        .addOnFailureListener(UploadFailureListener(upload, 1))
                        .addOnSuccessListener(JobSetupSuccessListener(10, UploadProgressCallback(upload, index, 0)))
                }

            }
        }
}
