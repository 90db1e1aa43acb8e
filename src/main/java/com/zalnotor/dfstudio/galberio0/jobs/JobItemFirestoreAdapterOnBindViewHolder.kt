/*
 * Suspends while the deleteJob function is called with the job document's id as URL parameter.
 * Then, through runOnUiThread on owner.Q(), it passes the result, item, job type, faceset id and
 * holder to handleJobDelete.
 */
package com.zalnotor.dfstudio.galberio0.jobs

import app.firestore.DocumentSnapshot
import app.auth.UserRequestHelper

internal suspend fun JobItemFirestoreAdapter.deleteJobFromHolder(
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
    owner.Q().runOnUiThread {

        handleJobDelete(
            result,
            curItem,
            jobType,
            facesetId,
            holder
        )
    }

}
