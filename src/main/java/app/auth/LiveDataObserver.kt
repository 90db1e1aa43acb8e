package app.auth

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

class LiveDataObserver(private val callback: (Any?) -> Unit): Observer<Any?>, FunctionAdapter {

    override val functionDelegate: Function<*>
        get() = callback

    override fun onChanged(s: Any?) {
        callback(s)
    }

    override fun equals(other: Any?): Boolean {
        if (other is Observer<*> && other is FunctionAdapter) {
            return callback == other.functionDelegate
        }
        return false
    }

    override fun hashCode(): Int = callback.hashCode()
}
