/*
 * Handles a finished Task by mode, and casts activity to a different type in each branch. Mode 0
 * refreshes the user token on success; on failure it re-enables sign-up and sign-in and hides the
 * loading layout. Mode 1 puts the first result entry into selectedJob, or clears it and resets the
 * form when there are none. Mode 2 passes an Intent to IntentDispatcher, mode 3 completes a
 * PendingRequest, and other modes cancel a ScheduledFuture without interrupting it.
 */
package app.auth

import android.content.Intent
import android.view.View
import app.intent.IntentDispatcher
import app.intent.PendingRequest
import com.zalnotor.dfstudio.MainActivity
import com.zalnotor.dfstudio.utils.JobHandler
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.QuerySnapshot
import java.util.concurrent.ScheduledFuture

class TaskCompleteHandler<T>(val activity: Any?, val mode: Int) :
    OnCompleteListener<T> {

    override fun onComplete(task: Task<T>) {
        when (mode) {

            0 -> {
                val home = activity as MainActivity
                if (task.isSuccessful) {
                    home.refreshUserToken()
                } else {
                    home.binding.loginContent.loginButton.isEnabled = true
                    home.binding.loginContent.googleSignInButton.isEnabled = true
                    home.binding.loginContent.progressLayout.visibility = View.INVISIBLE
                    val exception = task.exception
                }
            }

            1 -> {
                val jobHandler = activity as JobHandler
                // getResult throws when the task failed, so a failed task leaves the branch early;
                // a null result fails the non-null assertion.
                if (!task.isSuccessful) return
                val result = task.getResult()!! as QuerySnapshot
                val documents = result.documents
                if (documents.isEmpty()){
                    jobHandler.selectedJob.value = null
                    jobHandler.resetForm()
                }else {

                    val count = documents.size
                    documents[0].get("jobType").toString()
                    documents[0].get("jobStatus").toString()

                    jobHandler.selectedJob.value = documents[0]
                }
            }

            2 -> {
                IntentDispatcher.dispatch(activity as Intent)
            }

            // trySetResult returns false instead of throwing when the completion already has a
            // value, so a repeated call does no harm.
            3 -> {
                (activity as PendingRequest).completion.trySetResult(null)
            }

            else -> {
                (activity as ScheduledFuture<*>).cancel(false)
            }
        }
    }
}
