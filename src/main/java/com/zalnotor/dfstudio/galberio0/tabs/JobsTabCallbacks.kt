/*
 * Serves JobsTabFragment in two roles: its pull-to-refresh listener and the callback for the
 * document picker launched through imagePicker. A picked document starts a download of the file at
 * downloadPath into it.
 */
package com.zalnotor.dfstudio.galberio0.tabs

import android.app.Activity
import android.provider.DocumentsContract
import android.widget.ImageView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.zalnotor.dfstudio.R
import com.google.firebase.storage.FirebaseStorage

class JobsTabCallbacks(private val jobsTab: JobsTabFragment): SwipeRefreshLayout.OnRefreshListener, ActivityResultCallback<ActivityResult> {
    override fun onRefresh() {
        jobsTab.refreshJobs()
        // The spinner is cleared at once, because refreshJobs only starts the query and its
        // listener refills the list later.
        jobsTab.binding.swipeRefresh.isRefreshing = false
    }

    override fun onActivityResult(result: ActivityResult) {
        val position = jobsTab.selectedPosition
        if (result.resultCode == Activity.RESULT_OK) {
            val uri = result.data?.data
            val contentResolver = jobsTab.context?.contentResolver
            // All four values are needed, so selectedPosition and downloadPath must be set on the
            // fragment before the picker is launched.
            if (uri != null && contentResolver != null && jobsTab.downloadPath != null && position != null) {
                // Failures while disabling the row's buttons are swallowed, so the download still
                // starts.
                try {
                    jobsTab.binding.recyclerJobs?.let {
                        jobsTab.binding.recyclerJobs.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<ImageView>(R.id.btnDownload).isEnabled = false
                        jobsTab.binding.recyclerJobs.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<ImageView>(R.id.job_thumbnail).isClickable = false
                    }
                } catch (e: Exception) { e.message }
                Toast.makeText(jobsTab.context, "Download started!", Toast.LENGTH_SHORT).show()
                // Setting this makes refreshJobs return early, so the list is not rebuilt while
                // the download runs.
                jobsTab.downloadStarted = true
                val downloadRef = FirebaseStorage.getInstance().reference.child(jobsTab.downloadPath!!)
                downloadRef.metadata
                    .addOnSuccessListener(FunctionSuccessListener(8, DownloadOrSubmitFunction(contentResolver, uri, downloadRef, jobsTab, position, 0)))
                    .addOnFailureListener {
                        jobsTab.downloadStarted = false
                        try {
                            jobsTab.binding.recyclerJobs.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<ImageView>(R.id.btnDownload).isEnabled = true
                            jobsTab.binding.recyclerJobs.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<ImageView>(R.id.job_thumbnail).isClickable = true
                        } catch (e: Exception) { e.message }
                        try {
                            DocumentsContract.deleteDocument(contentResolver, uri)
                        } catch (e: Exception) { e.message }
                    }
            } else if (contentResolver != null && uri != null) {
                // Nothing will be written into the picked document, so remove it
                DocumentsContract.deleteDocument(contentResolver, uri)
            }
        }
    }
}
