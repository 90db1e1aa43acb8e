/*
 * Wraps a Kotlin function as a task OnSuccessListener, passes each result straight to it and
 * ignores its return value.
 */
package com.zalnotor.dfstudio.galberio1.userIssue

import com.google.android.gms.tasks.OnSuccessListener

class OnSuccessForwarder(private val handler: (Any?) -> Any?) : OnSuccessListener<Any> {
    override fun onSuccess(result: Any?) {
        handler.invoke(result)
    }

}
