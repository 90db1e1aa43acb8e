/*
 * Each value given to a is passed unchanged to the wrapped SuccessCallback, and the adapter keeps
 * no state of its own.
 */
package com.zalnotor.dfstudio.galberio0.jobs

import com.google.firebase.storage.g_2

/**
 * A Firebase Storage task listener that forwards each event to a [SuccessCallback].
 */
class SuccessCallbackAdapter(val callback: SuccessCallback) : g_2<Any> {
    override fun a(snapshot: Any) {
        callback.invoke(snapshot)
    }
}
