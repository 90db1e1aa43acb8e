package app.faceset

import com.android.volley.Response
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import org.json.JSONObject

/**
 * The response listener of a UserRequestHelper request: adds the user id, the job id and the
 * token that the request carried to the reply and resumes the waiting caller with it.
 */
class FacesetTabBinding(
    private val userId: String,
    private val jobId: String,
    private val idToken: String,
    private val continuation: Continuation<JSONObject?>
) : Response.Listener<JSONObject> {

    override fun onResponse(response: JSONObject) {
        response.put("userId", userId)
        response.put("jobId", jobId)
        response.put("firebaseTokenId", idToken)
        continuation.resume(response)
    }
}
