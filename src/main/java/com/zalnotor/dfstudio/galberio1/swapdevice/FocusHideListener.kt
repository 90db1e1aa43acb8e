/*
 * Hides the media controller whether the view gains or loses focus.
 */
package com.zalnotor.dfstudio.galberio1.swapdevice

import android.view.View

class FocusHideListener(private val fragment: V6SwapMainFragment) : View.OnFocusChangeListener {
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        fragment.mediaController.hide()
    }
}
