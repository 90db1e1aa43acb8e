/*
 * Click handler for the upload tab. Kinds 0 and 1 open the file picker, kind 2 starts the upload,
 * and any other kind opens the job-creation help screen. The upload path stops the upload
 * animation, reads the job document under the signed-in user's jobs collection, and hands it to
 * UploadStepCallback 1, which starts the upload only while the job is not_started.
 */
package com.zalnotor.dfstudio.galberio0.job_setup

import android.content.Intent
import android.view.View
import com.zalnotor.dfstudio.utils.JobCreateHelpActivity
import com.google.firebase.auth.FirebaseAuth

class UploadClickListener constructor(val upload: JobSetupTabUpload, val kind: Int) : View.OnClickListener {

    override fun onClick(view: View) {
        when (kind) {
            0, 1 -> titleCardLaunch()
            2 -> uploadBtnLaunch()
            else -> titleCardLaunch(view)
        }
    }

    private fun titleCardLaunch() {
        upload.openFilePicker()
    }

    private fun uploadBtnLaunch() {
        upload.pulseAnimator?.end()
        upload.pulseAnimator?.cancel()
        // Needs at least one selected path and a non-empty job id; otherwise the click only stops
        // the animation.
        if (!upload.selectedPaths.isEmpty() && upload.jobId != "") {
            // The user is read again at click time, and with no signed-in user nothing is written.
            upload.currentUser = FirebaseAuth.getInstance().currentUser
            if (upload.currentUser != null) {
                // For example, uid abc gives the collection path "/users/abc/jobs".
                upload.jobsCollection = upload.firestore.collection(
                    "/users/" + upload.currentUser!!.uid + "/jobs"
                )
                upload.jobsCollection.document(upload.jobId).get()
                    .addOnFailureListener(UploadFailureListener(upload, 3))
                    .addOnSuccessListener(JobSetupSuccessListener(8, UploadStepCallback(upload, 1)))
                    .addOnFailureListener(UploadFailureListener(upload, 0))
            }
        }
    }

    private fun titleCardLaunch(v: View?) {
        val backActivity =
            Intent(upload.activity, JobCreateHelpActivity::class.java)
        upload.startActivity(backActivity)
    }
}
