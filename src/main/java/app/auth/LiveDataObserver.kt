package app.auth

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

class LiveDataObserver<T>(private val callback: (T) -> Any?): Observer<T>, FunctionAdapter {

    override fun getFunctionDelegate(): Function<*> = callback

    override fun onChanged(s: T) {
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
