/*
 * Handles the JSON reply to a request about one job card and reports the outcome in a Toast. On
 * success, where error is 0, it lists the job's Storage folder for a JobSuccessCallback; for
 * facesetExtract jobs it also empties the local facesets/<jobId>/source directory. After any
 * reply it re-enables the card's action button; a parsed reply also asks the jobs tab to
 * refresh, while a null reply shows a network error.
 */
package com.zalnotor.dfstudio.galberio0.jobs

import android.widget.Toast

import com.zalnotor.dfstudio.galberio0.JobSuccessCallback
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.firestore.DocumentSnapshot

import org.json.JSONObject

import java.io.File

class JobResponseRunnable(val response: JSONObject?, val adapter: JobAdapter, val job: DocumentSnapshot, val jobType: String, val jobId: String, val holder:JobItemViewHolder) :
    Runnable {
    override fun run() {
        if (response != null) {
            // JSONObject.get throws JSONException when the key is absent, and so does getString
            // below.
            val error = response.get("error")
            // error is an Any compared with 0, so only a JSON integer 0 counts as success; a
            // string "0" or a 0.0 double takes the error branch.
            if (error == 0) {
                Toast.makeText(adapter.context,response.getString("message"),Toast.LENGTH_SHORT).show()
                val storageRef = FirebaseStorage.getInstance().reference
                    .child("/users/${response.getString("userId")}/jobs/${job.id}")
                val successCallback = JobSuccessCallback(2)

                storageRef.listAll().addOnSuccessListener(SuccessCallbackDispatcher(12, successCallback))

                if(jobType == "facesetExtract"){
                    val appDirectory = File(adapter.context.filesDir, "facesets")
                    if (!appDirectory.exists()) {
                        appDirectory.mkdir()
                    }
                    val jobDirectory = File(appDirectory, jobId)
                    if (!jobDirectory.exists()) {
                        jobDirectory.mkdir()
                    }
                    // Only the plain files directly inside source are deleted. The facesets and
                    // job directories are created first when missing, and any subdirectory, or any
                    // file whose delete returns false, stays in place.
                    val targetDirectory = File(jobDirectory, "source")
                    if(targetDirectory.exists()){
                        val toFiles = targetDirectory.listFiles()
                        if(toFiles != null && toFiles.isNotEmpty()) {
                            targetDirectory.absolutePath.toString()
                            for (file in toFiles){
                                try {
                                    file.delete()
                                    file.absolutePath.toString()
                                } catch (e: java.lang.Exception) {
                                    file.absolutePath.toString()
                                }
                            }
                        }
                    }
                }

            }else{
                Toast.makeText(adapter.context, "Error ${error}: ${response.getString("message")}",
                    Toast.LENGTH_SHORT).show()
            }

            // Runs for both success and error replies; a null reply re-enables the button below
            // and skips the refresh.
            holder.actionButton.isClickable = true
            holder.actionButton.isEnabled = true
            adapter.tabNavigationJobs.refreshJobs()
        } else {
            Toast.makeText(adapter.context, "Network error", Toast.LENGTH_SHORT).show()
            holder.actionButton.isClickable = true
            holder.actionButton.isEnabled = true
        }

    }
}
