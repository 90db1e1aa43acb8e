/*
 * Reacts to events for the selected file at index. Branch 0 counts one finished file. Other
 * branches turn a storage snapshot into a 0–100 value and store it through uploadProgressDelegate.
 */
package com.zalnotor.dfstudio.galberio0.job_setup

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
                val uploadSnapShot = result as com.google.firebase.storage.y_2
                val metaData = uploadSnapShot.c
                metaData.n
                // Multiple images report files done, e.g. index 2 of 5 gives 60. Other types use b
                // over n, e.g. 50 over 200 gives 25.
                val progress = if (upload.uploadType == "multipleImage") {
                        (((index + 1.0) / (upload.selectedPaths.size * 1.0)) * 100.0).toInt()
                } else {
                        (((uploadSnapShot.b*1.0) / (metaData.n*1.0)) * 100.0).toInt()
                }
                upload.uploadProgressDelegate.k(
                    JobSetupTabUpload.delegatedProperties[1],
                    progress
                )
            }
        }

    }

}
