/*
 * Wraps a TrainCallback as a Predicate; only its case 0 yields a Boolean.
 */
package com.zalnotor.dfstudio.galberio1.swapdevice

import java.util.function.Predicate

class PredicateAdapter(private val delegate: TrainCallback) : Predicate<Any?> {
    override fun test(t: Any?): Boolean {
        val tmp0 = delegate
        return tmp0.invoke(t) as Boolean
    }
}
