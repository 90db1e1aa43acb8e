/*
 * Each progress snapshot is passed unchanged to the wrapped FacesetJobCallback, and the adapter
 * keeps no state of its own.
 */
package com.zalnotor.dfstudio.galberio0.jobs

import com.google.firebase.storage.OnProgressListener

/**
 * A Firebase Storage task listener that forwards each event to a [FacesetJobCallback].
 */
class SuccessCallbackAdapter(val callback: FacesetJobCallback) : OnProgressListener<Any> {
    override fun onProgress(snapshot: Any) {
        callback.invoke(snapshot)
    }
}
