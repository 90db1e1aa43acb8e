/*
 * Adapts a Kotlin function to OnSuccessListener by passing the task result, possibly null,
 * unchanged to that function.
 */
package com.zalnotor.dfstudio.galberio0.tabs

import com.google.android.gms.tasks.OnSuccessListener

class FunctionSuccessListener(private val paramId: Int,
                              private val listener: (Any?) -> Unit
                              ) : OnSuccessListener<Any> {
    override fun onSuccess(result: Any?) {
        listener(result)
    }
}
