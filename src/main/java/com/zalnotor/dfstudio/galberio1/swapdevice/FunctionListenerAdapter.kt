/*
 * Forwards every value received through a, unchanged, to the wrapped handler function.
 */
package com.zalnotor.dfstudio.galberio1.swapdevice

class FunctionListenerAdapter(
    val kind: Int,
    val handler: Function1<Any?, Any?>,
) : com.google.firebase.storage.g_2<Any> {
    override fun a(p0: Any) {
        handler.invoke(p0)
    }
}
