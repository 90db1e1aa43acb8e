/*
 * Adapts a DispatchLambda to OnProgressListener by passing each progress snapshot straight to it.
 */
package com.zalnotor.dfstudio.galberio0.tabs

import app.auth.DispatchLambda
import com.google.firebase.storage.OnProgressListener

class FunctionProgressListener(private val function: DispatchLambda): OnProgressListener<Any>  {
    override fun onProgress(p0: Any) {
        function(p0)
    }
}
