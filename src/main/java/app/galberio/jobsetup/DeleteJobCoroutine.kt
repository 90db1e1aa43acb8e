/*
 * Asks a backend function to delete a job, then on the UI thread shows the outcome and, on
 * success, deletes the files in the job's Storage folder. The suspend call must return before any
 * UI work, because the reply picks the branch, and a null reply is shown as a network error.
 */
package app.galberio.jobsetup

import app.login.RequestManager
import com.zalnotor.dfstudio.galberio0.job_setup.JobSetup
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.TaskExecutors
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.ListResult

object DeleteJobCoroutine {
    // A COROUTINE BASED FUNCTION FOR AWAITING THE JOB DELETION OUTCOME
    suspend fun deleteJob(fragment: JobSetupTabSubmit, jobId: String, jobSetup: JobSetup) {
        val context = fragment.requireContext()
        val url = "https://cloud-functions.example/deleteJob-deleteJob"
        val result = RequestManager.getInstance(context).callFunction(url, jobId)
        jobSetup.runOnUiThread {
            if (result != null) {
                val errorCode = result.get("error")
                if (errorCode == 0) {
                    val message = result.getString("message")
                    jobSetup.showJobRestriction(message, true)
                    // delete the job folder
                    val firebaseStorage = FirebaseStorage.getInstance()
                    // The path uses the userId that callFunction copies into the reply, so for
                    // user u1 and job j9 it is /users/u1/jobs/j9.
                    val jobLoc = "/users/" + result.getString("userId") + "/jobs/" + jobId
                    val jobStorageRef = firebaseStorage.reference.child(jobLoc)
                    // Only the listed items are deleted, and each delete is started without
                    // waiting for it; subfolders returned as prefixes are left alone.
                    jobStorageRef.listAll().addOnSuccessListener(TaskExecutors.MAIN_THREAD, DeleteFilesListener.instance)
                } else {
                    val message = result.getString("message")
                    jobSetup.showJobRestriction("Error $errorCode: $message", true)
                }
            } else {
                jobSetup.showJobRestriction("Network error", true)
            }
        }
    }

    class DeleteFilesListener : OnSuccessListener<ListResult> {
        companion object {
            val instance = DeleteFilesListener()
        }
        override fun onSuccess(listResult: ListResult?) {
            val fileRefs = listResult!!.items
            for (ref in fileRefs) {
                ref.delete()
            }
        }
    }
}
