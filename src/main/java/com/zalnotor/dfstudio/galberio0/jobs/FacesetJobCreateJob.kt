/*
 * Suspends while extraParams is posted to the createJob function as the signed-in user. Then, on
 * the UI thread, it passes the result to handleJobCreate and shows a confirmation toast.
 */
package com.zalnotor.dfstudio.galberio0.jobs

import android.widget.Toast
import app.auth.UserRequestHelper

internal suspend fun FacesetJob.createJobRequest(context: FacesetJob, extraParams: Map<String, Any?>) {

    val result = UserRequestHelper.getInstance(context).requestWithUser(
        "https://functions.example/createJob-createJob",
        urlParam = "",
        jsonBody = extraParams
    )
    runOnUiThread {

        handleJobCreate(result, context)

        Toast.makeText(this, "Job has been created", Toast.LENGTH_SHORT).show()
    }
}
