/*
 * Reacts to events for the selected file at index. Branch 0 counts one finished file. Other
 * branches turn a storage snapshot into a 0–100 value and store it in uploadProgressValue.
 */
package com.zalnotor.dfstudio.galberio0.job_setup

import com.google.firebase.storage.UploadTask

class UploadProgressCallback(
    val upload: JobSetupTabUpload,
    val index: Int,
    val branch: Int
) : Function1<Any?, Any?> {
    override fun invoke(result: Any?) {
        when (branch) {
            0 -> {
                upload.setUploadCount(upload.getUploadCount2() + 1)
                upload.selectedPaths[index]
            }
            else -> {
                val uploadSnapShot = result as UploadTask.TaskSnapshot
                val metaData = uploadSnapShot
                metaData.totalByteCount
                // Multiple images report files done, e.g. index 2 of 5 gives 60. Other types use
                // the bytes transferred over the total, e.g. 50 over 200 gives 25.
                val progress = if (upload.uploadType == "multipleImage") {
                        (((index + 1.0) / (upload.selectedPaths.size * 1.0)) * 100.0).toInt()
                } else {
                        (((uploadSnapShot.bytesTransferred*1.0) / (metaData.totalByteCount*1.0)) * 100.0).toInt()
                }
                upload.uploadProgressValue = progress
            }
        }

    }

}
