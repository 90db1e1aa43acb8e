/*
 * Wraps one of two values. When made from a Context, it holds a lazily built Volley queue. When
 * made as a request's error listener, it holds a coroutine continuation, and any error resumes
 * that continuation with null. requestWithUser suspends until the token fetch, TokenFetchListener
 * and the Volley reply resume it. With no signed-in user, it resumes at once with an "error 7, Not
 * Logged In" JSON. getInstance shares one instance across callers.
 */
package app.auth

import android.content.Context
import com.android.volley.Response
import com.android.volley.VolleyError
import com.google.firebase.auth.FirebaseAuth
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class UserRequestHelper private constructor(
    val value: Any
) : Response.ErrorListener {

    constructor(continuation: Continuation<JSONObject?>) : this(value = continuation as Any)
    constructor(ctx: Context) : this(value = lazy { ContextInitializer(0, ctx).get() } as Any)

    /**
     * The error listener of a request: a network or HTTP failure answers null.
     */
    override fun onErrorResponse(error: VolleyError?) {
        (value as Continuation<JSONObject?>).resume(null)
    }

    suspend fun requestWithUser(
        url: String, urlParam: String, jsonBody: Map<String, Any?>?
    ) = suspendCoroutine<JSONObject?> { continuation ->
        val result = Ref.ObjectRef<MutableMap<String, Any?>?>()
        // This map also seeds result, which TokenFetchListener clears or replaces. errorJson keeps
        // its own copy of the entries, made before that happens.
        val errorMap: MutableMap<String, Any?> = HashMap()
        result.element = errorMap
        result.element?.put("error", "7")
        result.element?.put("message", "Not Logged In")
        val errorJson = JSONObject(result.element as Map<*, *>)

        val currentUser = FirebaseAuth.getInstance().currentUser
        currentUser?.run {
            val userId = uid

            // Passing false lets a cached token be used, so Firebase refreshes it only when it has
            // expired.
            getIdToken(false)
            .addOnCompleteListener(
                TokenFetchListener(
                    result,
                    jsonBody,
                    userId,
                    urlParam,
                    url,
                    this@UserRequestHelper,
                    continuation,
                    errorJson
                )
            )
        } ?: run {
            continuation.resume(errorJson)
        }
    }

    suspend fun requestReply(url: String, urlParam: String, jsonBody: Map<String, Any?>?): JSONObject? =
        requestWithUser(url, urlParam, jsonBody)

    companion object {
        @Volatile
        private var instance: UserRequestHelper? = null

        /**
         * The first caller's context builds the instance; contexts passed on later calls are
         * ignored.
         */
        fun getInstance(context: Context) =
            instance ?: synchronized(this) {
                // The second null check inside synchronized stops two threads that both passed the
                // first check from building two instances. @Volatile makes the assignment visible
                // to other threads.
                instance ?: UserRequestHelper(context).also { instance = it }
            }
    }

}
