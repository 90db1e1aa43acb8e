/*
 * Adapts a Kotlin function to OnSuccessListener by passing the task result, possibly null,
 * unchanged to that function.
 */
package com.zalnotor.dfstudio.galberio0.tabs

import com.google.android.gms.tasks.OnSuccessListener

class FunctionSuccessListener<T>(private val paramId: Int,
                              private val listener: (T) -> Unit
                              ) : OnSuccessListener<T> {
    override fun onSuccess(result: T) {
        listener(result)
    }
}
