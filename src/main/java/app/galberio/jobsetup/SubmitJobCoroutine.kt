/*
 * Sends a job and its data map to a backend queueing function, then on the UI thread shows the
 * returned message, or "Error <code>: <message>" when the error field is not 0.
 */
package app.galberio.jobsetup

import app.login.RequestManager
import com.zalnotor.dfstudio.galberio0.job_setup.JobSetup

object SubmitJobCoroutine {
    // A COROUTINE BASED FUNCTION FOR AWAITING THE JOB SUBMISSION OUTCOME
    suspend fun submitJob(fragment: JobSetupTabSubmit, jobId: String, dataMap: MutableMap<String, Any>, jobSetup: JobSetup) {
        val context = fragment.requireContext()
        val url = "https://cloud-functions.example/queueJob-queueJob"
        val response = RequestManager.getInstance(context).callFunction(url, jobId, dataMap)
        jobSetup.runOnUiThread {
            if (response != null) {
                val error = response.get("error")
                if (error != 0) {
                    val message = response.getString("message")
                    jobSetup.showJobRestriction("Error $error: $message", true)
                } else {
                    // The ad is shown only on success, before the message, and is skipped when
                    // interstitialAd is null.
                    jobSetup.interstitialAd?.show(jobSetup)
                    val message = response.getString("message")
                    jobSetup.showJobRestriction(message, true)
                }
            } else {
                jobSetup.showJobRestriction("Network error", true)
            }
            // Runs on every branch, so the job handler finishes after success, error or no reply.
            jobSetup.jobHandler.finish()
        }
    }
}
