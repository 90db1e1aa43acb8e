/*
 * Turns an authenticated POST to a backend function into a suspend call. callFunction fetches a
 * fresh ID token for the signed-in user, and IdTokenListener then builds the JSON body, queues it
 * on a lazily built Volley queue and resumes the coroutine once with the reply, with null on a
 * Volley error, or with a preset "Not Logged In" object.
 */
package app.login

import android.content.Context
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskExecutors
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GetTokenResult
import org.json.JSONObject
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class RequestManager(context: Context) {

    private val queueLazy = lazy { Volley.newRequestQueue(context.applicationContext) }

    fun <T> addToQueue(request: Request<T>) {
        val queue = queueLazy.value
        queue.add(request)
    }

    // A COROUTINE BASED FUNCTION FOR AWAITING A CLOUD FUNCTION RESPONSE
    suspend fun callFunction(url: String, jobId: String, dataMap: MutableMap<String, Any>? = null): JSONObject? {
        // This map is also the fallback reply, with error "7" and "Not Logged In"; after a token
        // success the same map is cleared and reused as the request body.
        val data = hashMapOf<String, Any>(
            "error" to "7",
            "message" to "Not Logged In"
        )
        val errorObject = JSONObject(data)
        val auth = FirebaseAuth.getInstance()
        val user = auth.currentUser
        return suspendCoroutine { continuation ->
            if (user == null) {
                continuation.resume(errorObject)
            } else {
                val uid = user!!.getUid()
                // Passing true forces a token refresh, so the token sent is newly issued.
                val result = user.getIdToken(true)
                result.addOnCompleteListener(
                    TaskExecutors.MAIN_THREAD,
                    IdTokenListener(data, dataMap, uid, jobId, url, errorObject, continuation)
                )
            }
        }
    }

    inner class IdTokenListener constructor(private var data: MutableMap<String, Any>, private val dataMap: MutableMap<String, Any>?, private val uid: String, private val jobId: String, private val url: String, private val errorObject: JSONObject, private val continuation: Continuation<JSONObject?>) : OnCompleteListener<GetTokenResult> {
        override fun onComplete(task: Task<GetTokenResult>) {
            if (task.isSuccessful) {
                val tokenId = task.result?.token
                val newData = tokenId.let {
                    data.clear()
                    if (dataMap != null && dataMap.isNotEmpty()) {
                        // the caller's map becomes the request body
                        data = dataMap
                    }
                    data
                }
                // When a non-empty dataMap was given, these keys are written into the caller's own
                // map, so a submitted dataMap gains userId, jobId and firebaseTokenId.
                newData["userId"] = uid
                newData["jobId"] = jobId
                newData["firebaseTokenId"] = tokenId.toString()
                val requestObject = JSONObject(data)
                val jsonObjectRequest = JsonObjectRequest(Request.Method.POST, url, requestObject,
                    { response ->
                        response.put("userId", uid)
                        response.put("jobId", jobId)
                        response.put("firebaseTokenId", tokenId.toString())
                        // The reply is resumed with the identifiers added, which is where
                        // DeleteJobCoroutine reads userId for the folder path.
                        continuation.resume(response)
                        val message = response.optString("message")
                    },
                    { error ->
                        val statusCode = error?.networkResponse?.statusCode
                        val message = "$statusCode: ${error?.message}"
                        // Any Volley failure, HTTP error statuses included, resumes with null,
                        // which callers show as a network error.
                        continuation.resume(null)
                    })
                jsonObjectRequest.setRetryPolicy(DefaultRetryPolicy(
                    0,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                ))
                addToQueue(jsonObjectRequest)
            } else {
                // A failed token fetch gets the same "Not Logged In" object as a missing user.
                continuation.resume(errorObject)
            }
        }
    }

    companion object {
        @Volatile
        private var INSTANCE: RequestManager? = null
        /**
         * Double-checked locking: the volatile read skips the lock once the instance is set, the
         * second check stops two threads from both creating one, and the first caller's context is
         * the one kept.
         */
        fun getInstance(context: Context) =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: RequestManager(context).also { INSTANCE = it }
            }
    }
}
