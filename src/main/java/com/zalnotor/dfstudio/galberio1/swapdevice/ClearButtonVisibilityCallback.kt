/*
 * Sets the clear-video button through updateActionButton, either from a Boolean flag or from an
 * Int extraction state.
 */
package com.zalnotor.dfstudio.galberio1.swapdevice

import com.google.android.material.floatingactionbutton.FloatingActionButton

class ClearButtonVisibilityCallback(
    private val fragment: V6SwapMainFragment,
    private val clearVideoButton: FloatingActionButton,
    private val caseId: Int
) : Function1<Any?, Any?> {
    override fun invoke(obj: Any?): Any? {
        when (caseId) {
            0 -> {
                // The flag is inverted, so true passes false.
                fragment.updateActionButton(clearVideoButton, !(obj as Boolean))
            }

            else -> {
                val extracting = obj as Int?
                if (extracting == 1) {
                    fragment.updateActionButton(clearVideoButton, false)
                } else {
                    fragment.updateActionButton(clearVideoButton, true)
                }
            }
        }
        return Unit
    }
}
