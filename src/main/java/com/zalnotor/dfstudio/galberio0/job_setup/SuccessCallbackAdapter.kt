/*
 * Lets a storage listener interface drive UploadProgressCallback, whose branch decides what each
 * value means.
 */
package com.zalnotor.dfstudio.galberio0.job_setup

// Forwards storage task events to the wrapped callback
class SuccessCallbackAdapter(val callback: UploadProgressCallback): com.google.firebase.storage.OnProgressListener<Any> {
    override fun onProgress(value: Any) {
        callback(value)
    }
}
