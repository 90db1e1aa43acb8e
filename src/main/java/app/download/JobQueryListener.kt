/*
 * Checks whether the signed-in user may submit a new faceset extraction job and, if so, creates it
 * through a remote function call. onComplete receives the result of a query built elsewhere. Ten
 * or more documents block submission; otherwise a second query on jobUserRef looks for jobs that
 * are still queued, started or not started. Only when that second query returns nothing does a
 * coroutine send the creation request. On success the UI thread clears the source folder, reloads
 * the job list, may show an interstitial ad and finishes the activity, and every failure path ends
 * in an alert on the job screen.
 */
package app.download

import android.util.Log
import android.widget.Button
import android.widget.Toast
import app.login.RequestManager
import com.zalnotor.dfstudio.R
import com.zalnotor.dfstudio.galberio0.jobs.FacesetJob
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskExecutors
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * job serves as the Activity for view lookups, strings, alerts, toasts and the request manager,
 * while jobUserRef is the collection the active-job query runs against.
 */
class JobQueryListener(private val job: FacesetJob, private val jobUserRef: CollectionReference) : OnCompleteListener<QuerySnapshot> {
    override fun onComplete(jobUserRefQuery: Task<QuerySnapshot>) {
        if (jobUserRefQuery.isSuccessful) {
            // A result of 9 documents falls through to the active-job check, while 10 or more
            // disable the submit button and show the job-limit alert.
            if (jobUserRefQuery.result!!.documents.size >= 10) {
                job.findViewById<Button>(R.id.buttonSubmitJob).isEnabled = false
                job.showAlert(job.getString(R.string.user_10_jobs_alert), true)
            } else {
                // The result is ordered oldest first by queuedTime, but only whether it is empty
                // is used below.
                val querySnapshot = jobUserRef.whereIn(
                    "jobStatus", listOf("queued", "started", "not_started"))
                    .orderBy("queuedTime", Query.Direction.ASCENDING).get()
                val filterJobsListener = OnCompleteListener<QuerySnapshot> { userJobQuery ->
                    if (!userJobQuery.isSuccessful) {
                        // A failed active-job query leaves the submit button as it is and only
                        // reports the error.
                        Log.w("FacesetJob.createJob", "${userJobQuery.exception?.message}")
                        job.showAlert("An error has occurred. Please try again.")
                        return@OnCompleteListener
                    }
                    val userJobs: List<DocumentSnapshot> = userJobQuery.result!!.documents
                    if (userJobs.isEmpty()) {

                        val creationData: MutableMap<String, Any?> = HashMap()
                        creationData["jobType"] = "facesetExtract"
                        creationData["uploadType"] = "multipleImage"
                        creationData["createdFromAd"] = false
                        creationData["facesetId"] = job.facesetId
                        creationData["facesetName"] = job.facesetName

                        // The request runs off the main thread in GlobalScope, so it is not tied
                        // to the activity's lifetime, and all view work is handed back through
                        // runOnUiThread.
                        GlobalScope.launch {
                            val response: JSONObject? = RequestManager.getInstance(job).callFunction(
                                "https://cloud-functions.example/createJob-createJob",
                                "", creationData)

                            job.runOnUiThread {
                                val NAME = job.logTag + ".createJob"
                                Log.e(NAME, "Response: $response")
                                // A null response is reported as a network error, with no retry.
                                if (response != null) {
                                    // Any error value other than 0 is shown to the user together
                                    // with the response's message field.
                                    if (response["error"] == 0) {  // Job created
                                        Log.w(NAME, response.getString("message"))
                                        Toast.makeText(job, "Job created", Toast.LENGTH_LONG).show()
                                        // Only the direct children of sourceDir are removed.
                                        // File.delete reports failure by returning false, and each
                                        // exception is caught per file, so one failed deletion
                                        // does not stop the loop.
                                        if (job.sourceDir.exists()) {
                                            // Clear source path before finishing job
                                            val files = job.sourceDir.listFiles()
                                            // listFiles returns null when the path cannot be
                                            // listed as a directory, which skips deletion.
                                            if (files != null && files.isNotEmpty()) {
                                                Log.i("FacesetJob.createJob", "Deleting contents of " +
                                                        job.sourceDir.absolutePath)
                                                for (fileToDelete in files) {
                                                    try {
                                                        if (fileToDelete.delete()) {
                                                            Log.i("FacesetJob.createJob", "Deleted file " + fileToDelete.absolutePath)
                                                        } else {
                                                            Log.e("FacesetJob.createJob", "Could not delete file " + fileToDelete.absolutePath)
                                                        }
                                                    } catch (e: Exception) {
                                                        Log.e("FacesetJob.createJob", "Could not delete file " + fileToDelete.absolutePath)
                                                    }
                                                }
                                            }
                                        }
                                        // Runs before the ad and finish, so the reload happens
                                        // even if showing the ad throws.
                                        job.jobHandler.loadUserJobs()
                                        // finish is reached on both paths, so a failure to show
                                        // the interstitial ad never leaves the screen open.
                                        try {
                                            if (job.interstitialAd != null) {
                                                job.interstitialAd?.show(job)
                                            }
                                            job.finish()
                                        } catch (e: Exception) {
                                            job.finish()
                                        }
                                    } else {
                                        job.showAlert("Error " +
                                                response["error"] + ": " +
                                                response.getString("message"))
                                    }
                                } else {
                                    job.showAlert("Network error")
                                }
                            }
                        }
                    } else {
                        // Only one user job is allowed at a time, so disable button
                        job.findViewById<Button>(R.id.buttonSubmitJob).isEnabled = false
                        job.showAlert(job.getString(R.string.has_active_job_before_submit), true)
                    }
                }
                // MAIN_THREAD runs the listener on the UI thread, which the button and alert calls
                // inside it need.
                querySnapshot.addOnCompleteListener(TaskExecutors.MAIN_THREAD, filterJobsListener)
            }
        } else {
            // A failure of the first query leaves the submit button untouched.
            Log.w("FacesetJob.createJob", "${jobUserRefQuery.exception?.message}")
            job.showAlert("An error has occurred. Please try again.")
        }
    }
}
