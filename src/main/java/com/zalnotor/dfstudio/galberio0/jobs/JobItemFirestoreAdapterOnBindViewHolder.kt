/*
 * Suspends while the deleteJob function is called with the job document's id as URL parameter.
 * Then, through runOnUiThread on the jobs tab's activity, it passes the result, item, job type,
 * faceset id and holder to JobResponseRunnable.
 */
package com.zalnotor.dfstudio.galberio0.jobs

import com.google.firebase.firestore.DocumentSnapshot
import app.auth.UserRequestHelper

internal suspend fun JobAdapter.deleteJobFromHolder(
    curItem: DocumentSnapshot,
    jobType: String,
    facesetId: String,
    holder: JobItemViewHolder
) {

    val result = UserRequestHelper.getInstance(context).requestWithUser(
            "https://functions.example/deleteJob-deleteJob",
            curItem.id,
            jsonBody = null
    )
    result.toString()
    tabNavigationJobs.activity?.runOnUiThread {

        JobResponseRunnable(
            result,
            this,
            curItem,
            jobType,
            facesetId,
            holder
        ).run()
    }

}
