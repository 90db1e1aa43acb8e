/*
 * Forwards every progress snapshot received through onProgress, unchanged, to the wrapped handler
 * function.
 */
package com.zalnotor.dfstudio.galberio1.swapdevice

import com.google.firebase.storage.OnProgressListener

class FunctionListenerAdapter<T>(
    val kind: Int,
    val handler: Function1<T, Any?>,
) : OnProgressListener<T> {
    override fun onProgress(p0: T) {
        handler.invoke(p0)
    }
}
