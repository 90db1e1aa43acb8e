/*
 * Adapts a DispatchLambda to g_2 by passing each value given to a straight to it.
 */
package com.zalnotor.dfstudio.galberio0.tabs

import app.auth.DispatchLambda
import com.google.firebase.storage.g_2

class FunctionSuccessListener2(private val function: DispatchLambda): g_2<Any>  {
    override fun a(p0: Any) {
        function(p0)
    }
}
