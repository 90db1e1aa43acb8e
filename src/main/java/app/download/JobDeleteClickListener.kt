/*
 * Handles a tap on a job row's delete button. It calls the delete-job cloud function with the job
 * id on a background coroutine, then moves to the UI thread to report the result. On success it
 * lists the job's cloud storage folder and hands the listing to StorageDeleteCallback, which
 * removes each file in it. For faceset extraction jobs it also deletes the local source files. The
 * button stays disabled from the tap until a response or a network failure is handled, and every
 * non-null response reloads the fragment's job list.
 */
package app.download

import android.util.Log
import android.view.View
import android.widget.Toast
import app.login.RequestManager
import com.google.firebase.storage.FirebaseStorage
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.io.File

/**
 * OnClickListener that deletes a job through the cloud function and removes its stored files.
 */
class JobDeleteClickListener(
        private val adapter: JobItemFirestoreAdapter,
        private val viewHolder: JobItemFirestoreAdapter.JobItemViewHolder,
        private val job: JobItemFireStore) : View.OnClickListener
{

    override fun onClick(view: View) {

        // Disabled before the request so repeated taps cannot send more delete calls while one is
        // in flight. It is turned back on once the request finishes.
        viewHolder.deleteButton.isClickable = false
        viewHolder.deleteButton.isEnabled = false

        GlobalScope.launch {

            val rm = RequestManager.getInstance(adapter.context)
            val deleteJobPath = "https://cloud-functions.example/deleteJob-deleteJob"
            val rJob = rm.callFunction(deleteJobPath, job.jobId, null)

            Log.e("jobadapter deleteJob", "Response: $rJob")

            // If the fragment has no activity, nothing is posted to the UI thread. The result is
            // dropped and the button is left disabled.
            val main = adapter.jobsFragment.activity ?: return@launch
            main.runOnUiThread {
                if (rJob != null) {
                    val error = rJob.get("error")
                    if (error == 0) {
                        Toast.makeText(adapter.context, rJob.getString("message"), Toast.LENGTH_SHORT).show()

                        val storage = FirebaseStorage.getInstance()
                        val uid = rJob.getString("userId")
                        val jobId = job.jobId
                        // The storage path is /users/<uid>/jobs/<jobId>, with the user id taken
                        // from the response rather than from the local job.
                        val storageRef = storage.getReference().child("/users/" + uid + "/jobs/" + jobId)
                        // The listing is asynchronous, so the cloud files are removed later in the
                        // callback, possibly after the job list below has already been refreshed.
                        val task = storageRef.listAll()
                        task.addOnSuccessListener(StorageDeleteCallback)

                        if (job.jobType == "facesetExtract") {
                            // delete the source images
                            val studioDir = File(adapter.context.filesDir, "facesets")
                            if (!studioDir.exists()) {
                                studioDir.mkdir()
                            }

                            val jobDir = File(studioDir, job.facesetId)
                            if (!jobDir.exists()) {
                                jobDir.mkdir()
                            }

                            val sourceDir = File(jobDir, "source")
                            if (sourceDir.exists()) {
                                val files = sourceDir.listFiles()

                                // listFiles returns null when the folder cannot be read, so both a
                                // null and an empty result skip the loop.
                                if ((files != null) && (files.isNotEmpty())){
                                    Log.v("FacesetJob.createJob", "Attempting to delete: " + files.size + " files from " + sourceDir.absolutePath)
                                    for (file in files) {
                                        try {
                                            file.delete()
                                            Log.v("FacesetJob.createJob", "Source Video Deleted: " + file.absolutePath)
                                        } catch (e: Exception){
                                            Log.e("FacesetJob.createJob", "Error attempting to delete " + file.absolutePath + ": " + e)
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else {
                        val errorMsg = rJob.getString("message")
                        Toast.makeText(adapter.context, "Error $error: $errorMsg", Toast.LENGTH_SHORT).show()
                    }

                    // The button is turned back on for both success and error responses, since
                    // either way the request has finished.
                    viewHolder.deleteButton.isClickable = true
                    viewHolder.deleteButton.isEnabled = true
                    // Update job list
                    adapter.jobsFragment.refreshJobs()
                }
                else {
                    Toast.makeText(adapter.context, "Network error", Toast.LENGTH_SHORT).show()
                    viewHolder.deleteButton.isClickable = true
                    viewHolder.deleteButton.isEnabled = true
                }
            }
        }
    }
}
