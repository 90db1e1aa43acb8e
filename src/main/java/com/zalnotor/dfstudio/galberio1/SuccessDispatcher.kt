/*
 * Adapts a Kotlin callback to the Play services OnSuccessListener interface: onSuccess forwards
 * the task result to the callback unchanged, and every kind value takes the same path.
 */
package com.zalnotor.dfstudio.galberio1

import com.google.android.gms.tasks.OnSuccessListener

class SuccessDispatcher(
    val kind: Int,
    val callback: (Any?) -> Unit
) : OnSuccessListener<Any?> {

    override fun onSuccess(obj: Any?) {
        when (kind) {
            0, 1 -> {
                callback.invoke(obj)
                return
            }
            2 -> {
                callback.invoke(obj)
                return
            }
            3 -> {
                callback.invoke(obj)
                return
            }
            else -> {
                callback.invoke(obj)
            }
        }
    }
}
