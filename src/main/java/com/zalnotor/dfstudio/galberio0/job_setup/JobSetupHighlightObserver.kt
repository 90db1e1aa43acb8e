/*
 * Observes a lifecycle value and tints the given view: the highlight colour when the value counts
 * as set, and transparent otherwise. Kind 0 expects an Int and highlights only for 202. Every
 * other kind expects a String and highlights for any non-empty value.
 */
package com.zalnotor.dfstudio.galberio0.job_setup

import android.graphics.Color
import androidx.lifecycle.Observer
import com.google.android.material.tabs.TabLayout

class JobSetupHighlightObserver(
    private val view: TabLayout.TabView?,
    private val kind: Int
) : Observer<Any?> {

    /**
     * A null view turns every branch into a no-op.
     */
    override fun onChanged(state: Any?) {
        when (kind) {
            0 -> {
                // The cast throws if the observed value is not an Int; null passes the cast and
                // clears the tint.
                val step2Value = state as Int?

                if (step2Value == 202) {
                    view?.setBackgroundColor(Color.parseColor("#8058B164"))
                } else {
                    view?.setBackgroundColor(Color.parseColor("#00000000"))
                }
            }
            1 -> {
                val status = state as String?

                if (status == "" || status == null) {


                    view?.setBackgroundColor(Color.parseColor("#00000000"))
                } else {

                    view?.setBackgroundColor(Color.parseColor("#8058B164"))
                }
            }
            else -> {
                // This follows the same rule as kind 1: "" or null clears the tint, and any other
                // text such as "x" highlights.
                val status = state as String?

                if (status == "" || status == null) {


                    view?.setBackgroundColor(Color.parseColor("#00000000"))
                } else {

                    view?.setBackgroundColor(Color.parseColor("#8058B164"))
                }
            }
        }
    }
}
