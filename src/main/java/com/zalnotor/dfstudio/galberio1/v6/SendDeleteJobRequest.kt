/*
 * Deletes a swap-image job on the server after local checks. The job must exist and must not have
 * started. On success, the job is removed locally and its output file is deleted from Firebase
 * Storage. networkBusy is cleared on every exit path, and pendingStatus receives faceModelId only
 * on success, otherwise empty text.
 */
package com.zalnotor.dfstudio.galberio1.v6

import android.util.Log
import app.auth.UserRequestHelper
import com.zalnotor.dfstudio.galberio1.swapdevice.V6SwapImageOnlineManager
import com.google.firebase.storage.FirebaseStorage
import org.json.JSONObject

internal suspend fun V6SwapImageOnlineManager.sendDeleteJobRequest(swapImageJobId: String, faceModelId: String) {
        val job = getSwapImageJob(swapImageJobId) //!!!!!!!!! How about do the status check in server
        if (job == null) {
            networkBusy = false
            pendingStatus.value = ""
            errorMessage.value = "Job does not exist"
            return
        }
        if (job.get("jobStatus") == "started") {
            networkBusy = false
            pendingStatus.value = ""
            errorMessage.value = "Already started..."
            return
        }
        val userRequestHelper = UserRequestHelper.getInstance(context)
        // The payload joins user id and job id with an underscore: user "u1" and job "j9" give
        // "u1_j9".
        val data = "${userId}_$swapImageJobId"
        val result =
            userRequestHelper.requestWithUser("https://api.example/swappingJob-deleteSwapImageJob",
                data, null)
        val json = result as JSONObject?
        Log.d("SAI", "$json")
        if (json == null) {
            pendingStatus.value = ""
            errorMessage.value = "Network error"
        } else {
            val error = json["error"]
            // Only an error value equal to 0 counts as success.
            if (error == 0) {
                removeJob(swapImageJobId)
                // The storage delete is not awaited, so the function returns before it finishes.
                FirebaseStorage.getInstance().reference.child("users/$userId/swapImageJobs/$swapImageJobId").delete().addOnSuccessListener { _ ->
                    Log.d("SAI", "The output image removed")
                }
                pendingStatus.value = faceModelId
            } else {
                pendingStatus.value = ""
                errorMessage.value = "Network error"
                Log.d("SAI", "error = $error")
                Log.d("SAI", "message = ${json.getString("message")}")
            }
        }
        networkBusy = false
    }
