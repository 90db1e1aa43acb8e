/*
 * Adapts a Kotlin callback to the Play services OnSuccessListener interface: onSuccess forwards
 * the task result to the callback unchanged, and every kind value takes the same path. T is the
 * result type the callback takes (Any? for callbacks that cast it themselves).
 */
package com.zalnotor.dfstudio.galberio1

import com.google.android.gms.tasks.OnSuccessListener

class SuccessDispatcher<T>(
    val kind: Int,
    val callback: (T) -> Unit
) : OnSuccessListener<T> {

    override fun onSuccess(obj: T) {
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
