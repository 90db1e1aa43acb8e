/*
 * Continues UserRequestHelper.requestWithUser once the Firebase ID token fetch completes. It
 * builds a JSON body from the caller's params plus userId, jobId and the token. It then queues a
 * Volley request on the owner's lazy queue, with FacesetTabBinding as the response listener and a
 * UserRequestHelper that wraps the same continuation as the error listener. If the token fetch
 * fails, the continuation resumes with errorJson.
 */
package app.auth

import app.faceset.FacesetTabBinding
import com.android.volley.DefaultRetryPolicy
import com.android.volley.RequestQueue
import com.android.volley.toolbox.JsonObjectRequest
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.GetTokenResult
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class TokenFetchListener(
    private val result: Ref.ObjectRef<MutableMap<String, Any?>?>,
    private val params: Map<String, Any?>?,
    private val userId: String,
    private val jobId: String,
    private val url: String,
    private val owner: UserRequestHelper,
    private val continuation: Continuation<JSONObject?>,
    private val errorJson: JSONObject
) : OnCompleteListener<GetTokenResult> {

    override fun onComplete(it: Task<GetTokenResult>) {
        if (it.isSuccessful) {
            val idToken: String = it.result?.token.toString()
            // result starts as the error map {error, message}, and this clears it. Non-empty
            // params then replace it with a copy. With null or empty params the cleared map is
            // reused, so the body holds just userId, jobId and firebaseTokenId.
            result.element?.clear()
            params?.run {
                if (isNotEmpty()) {
                    result.element = HashMap(params)
                }
            }
            result.element?.run {
                put("userId", userId)
                put("jobId", jobId)
                put("firebaseTokenId", idToken)
            }

            val parameters = JSONObject(result.element as Map<*, *>)
            val _url = url
            val listener = FacesetTabBinding(userId, jobId, idToken, continuation)
            val errorListener = UserRequestHelper(continuation)
            val request = JsonObjectRequest(_url, parameters, listener, errorListener)
            request.setRetryPolicy(
                DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
            )
            // The owner holds the lazily created request queue
            val queue = (owner.value as Lazy<*>).value as RequestQueue
            queue.add(request)
        } else {
            continuation.resume(errorJson)
        }
    }
}
