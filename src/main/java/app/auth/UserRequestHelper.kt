package app.auth

import android.content.Context
import com.google.firebase.auth.FirebaseAuth
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class UserRequestHelper private constructor(
    val value: Any
) {

    constructor(continuation: Continuation<Any?>) : this(value = continuation as Any)
    constructor(ctx: Context) : this(value = lazy { ContextInitializer(0, ctx).get() } as Any)

    suspend fun requestWithUser(
        url: String, jobId: String, params: MutableMap<String, Any?>?
    ) = suspendCoroutine<Any?> { continuation ->
        val result = Ref.ObjectRef<MutableMap<String, Any?>?>()
        val errorMap: MutableMap<String, Any?> = HashMap()
        result.element = errorMap
        result.element?.put("error", "7")
        result.element?.put("message", "Not Logged In")
        val errorJson = JSONObject(result.element as Map<*, *>)

        val currentUser = FirebaseAuth.getInstance().currentUser
        currentUser?.run {
            val userId = uid

            getIdToken(false)
            .addOnCompleteListener(
                TokenFetchListener(
                    result,
                    params,
                    userId,
                    jobId,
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

    companion object {
        @Volatile
        private var instance: UserRequestHelper? = null
    }

}
