/*
 * Runs on the main thread with the reply of a createJob request from the Swap tab (kind 15). A
 * missing reply or a non-zero error code is shown and the tab reloads its current job. A created
 * job is announced, and the user's open job is looked up so that JobQueryCompleteListener opens its
 * setup.
 */
package app.handlers

import android.widget.Toast
import com.zalnotor.dfstudio.galberio0.tabs.JobQueryCompleteListener
import com.zalnotor.dfstudio.galberio0.tabs.Renrara
import org.json.JSONObject

class StatisticsRunnable(
    private val kind: Int,
    private val target: Any?,
    private val reply: Any?
) : Runnable {

    override fun run() {
        val renrara = target as Renrara
        val response = reply as JSONObject?
        if (response == null) {
            if (renrara.context != null) {
                Toast.makeText(renrara.context, "Network error", Toast.LENGTH_LONG).show()
            }
            renrara.loadJobs()
            return
        }
        // Only an error value equal to 0 counts as success.
        if (response.get("error") != 0) {
            if (renrara.context != null) {
                Toast.makeText(
                    renrara.context,
                    "Error ${response.get("error")}: ${response.optString("message")}",
                    Toast.LENGTH_LONG
                ).show()
            }
            renrara.loadJobs()
            return
        }
        if (renrara.context != null) {
            Toast.makeText(renrara.context, "Job created", Toast.LENGTH_LONG).show()
        }
        // The new job is the user's open one; its setup opens unless it is a faceset extraction
        // or already started.
        renrara.jobsCollection
            .whereIn("jobStatus", listOf("queued", "started", "not_started"))
            .orderBy("queuedTime")
            .limit(1)
            .get()
            .addOnCompleteListener(JobQueryCompleteListener(renrara, 3))
    }
}
