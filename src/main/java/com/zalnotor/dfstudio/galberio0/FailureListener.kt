/*
 * Failure listener over a kind that only reads the exception's message (the job folder lookup
 * before a multi-image upload, kind 2; the faceset adapter, 3; the messaging token, 7).
 */
package com.zalnotor.dfstudio.galberio0

import com.google.android.gms.tasks.OnFailureListener

class FailureListener(val kind: Int) : OnFailureListener {
    override fun onFailure(e: Exception) {
        e.message
    }
}
