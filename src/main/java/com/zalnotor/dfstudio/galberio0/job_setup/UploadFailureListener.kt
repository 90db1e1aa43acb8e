/*
 * Handles a failed task on the upload screen by branch: branches 1 and 2 call refreshSelection so
 * the user can pick again, while 0 and any other value finish the host activity.
 */
package com.zalnotor.dfstudio.galberio0.job_setup

import com.google.android.gms.tasks.OnFailureListener

class UploadFailureListener(
    val upload: JobSetupTabUpload,
    val branch: Int
): OnFailureListener {

    override fun onFailure(e: Exception) {
        when (branch) {
            0 -> {
                upload.activity?.finish()
            }
            1 -> {
                e.message
                upload.refreshSelection()
            }
            2 -> {
                e.message
                upload.refreshSelection()
            }
            else -> {
                e.message
                upload.activity?.finish()
            }
        }
    }
}
