/*
 * Wraps a Kotlin callback as a Play services OnSuccessListener that passes each task result on
 * unchanged; kind is stored but never read.
 */
package com.zalnotor.dfstudio.galberio0.job_setup

import com.google.android.gms.tasks.OnSuccessListener

class JobSetupSuccessListener(
    private val kind: Int,
    private val callback: (Any?) -> Any?
) : OnSuccessListener<Any?> {

    override fun onSuccess(result: Any?) {
        // every kind hands the result to the wrapped callback
        callback(result)
    }
}
