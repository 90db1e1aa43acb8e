/*
 * Adapts a callback to an OnSuccessListener by passing the task result straight to it. Every
 * selector value, listed or not, runs the same call, so selector does not change what happens.
 */
package com.zalnotor.dfstudio.galberio0.jobs

import com.google.android.gms.tasks.OnSuccessListener

class SuccessCallbackDispatcher(
    val selector: Int,
    val callback: (Any?) -> Unit,
) : OnSuccessListener<Any> {

    override fun onSuccess(result: Any?) {
        when (selector) {
            0 -> callback(result)
            1 -> callback(result)
            2 -> callback(result)
            3 -> callback(result)
            4 -> callback(result)
            5 -> callback(result)
            6 -> callback(result)
            7 -> callback(result)
            8 -> callback(result)
            9 -> callback(result)
            10 -> callback(result)
            11 -> callback(result)
            12 -> callback(result)
            else -> callback(result)
        }
    }
}
