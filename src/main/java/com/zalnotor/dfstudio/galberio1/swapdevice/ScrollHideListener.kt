/*
 * Hides the fragment's media controller on any scroll, ignoring the offsets.
 */
package com.zalnotor.dfstudio.galberio1.swapdevice

import android.view.View

class ScrollHideListener(private val fragment: V6SwapMainFragment) : View.OnScrollChangeListener {
    override fun onScrollChange(v: View, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
        fragment.mediaController.hide()
    }
}
