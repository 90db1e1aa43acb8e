/*
 * Passes every successful Task result to handler unchanged; every mode branch makes the same call,
 * so the mode value never changes the behaviour.
 */
package app.auth

import com.google.android.gms.tasks.OnSuccessListener

class SuccessForwarder(
    val mode: Int,
    val handler: Function1<Any?, Unit>
) : OnSuccessListener<Any?> {

    override fun onSuccess(result: Any?) {
        when (mode) {
            0, 1, 2 -> handler.invoke(result)
            3, 4, 5, 6 -> handler.invoke(result)
            7, 8, 9, 10 -> handler.invoke(result)
            11, 12 -> handler.invoke(result)
            else -> handler.invoke(result)
        }
    }
}
