/*
 * Passes each successful task result, null included, unchanged to the wrapped handler function.
 */
package com.zalnotor.dfstudio.galberio1.swapdevice

import com.google.android.gms.tasks.OnSuccessListener

class SuccessListenerAdapter(
    val kind: Int,
    val handler: Function1<Any?, Any?>,
) : OnSuccessListener<Any?> {
    override fun onSuccess(result: Any?) {
        handler.invoke(result)
    }
}
