package app.auth

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

class LiveDataObserver<T>(private val callback: (T) -> Any?): Observer<T>, FunctionAdapter {

    /**
     * The form galberio0.LambdaObserver(kind, fn) callers use; kind tells the caller's observers
     * apart and changes nothing.
     */
    constructor(kind: Int, callback: (T) -> Any?) : this(callback)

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
