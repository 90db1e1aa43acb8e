/*
 * Failure listener of JobAdapter's video download: the metadata of the job's video could not be
 * read, so no download starts and the jobs tab's download flag is cleared again.
 */
package com.zalnotor.dfstudio.galberio0.jobs

import com.google.android.gms.tasks.OnFailureListener

class FailureCallback(private val adapter: JobAdapter, private val kind: Int) : OnFailureListener {
    override fun onFailure(exception: Exception) {
        exception.message
        adapter.tabNavigationJobs.downloadStarted = false
    }
}
