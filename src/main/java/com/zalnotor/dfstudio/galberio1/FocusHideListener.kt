/*
 * Hides the editor's media controller whenever a view using this listener gains or loses focus.
 */
package com.zalnotor.dfstudio.galberio1

import android.view.View

class FocusHideListener(private val editor: FaceSetEditor, private val kind: Int) : View.OnFocusChangeListener {

    override fun onFocusChange(v: View, hasFocus: Boolean) {
        // Every kind runs the same call and hasFocus is never read, so kind and focus direction
        // make no difference.
        when (kind) {
            0 -> {
                with(editor) {
                    mediaController.hide()
                }
            }
            1 -> {
                with(editor) {
                    mediaController.hide()
                }
            }
            else -> {
                with(editor) {
                    mediaController.hide()
                }
            }
        }
    }
}
