/*
 * Reacts to value changes on behalf of the editor, with kind choosing the value type. Kind 1
 * starts from an empty string and writes each new value into the progress text, while kind 0
 * starts from 0 and treats each new value as a frame index.
 */
package com.zalnotor.dfstudio.galberio1

import android.widget.TextView
import com.zalnotor.dfstudio.R
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

/**
 * T is the type of the property it backs: String for kind 1, Int otherwise.
 */
@Suppress("UNCHECKED_CAST")
class FaceSetObservableProperty<T>(
    private val editor: FaceSetEditor,
    private val kind: Int,
) : ObservableProperty<T>(
        when (kind) {
            1 -> ""
            else -> 0
        } as T,
    ) {
    override fun afterChange(
        property: KProperty<*>,
        oldValue: T,
        newValue: T,
    ) {
        when (kind) {
            0 -> {
                val newImageCount = newValue as Int
                oldValue as Int
                // A new index starts extractNextFrame only when it is nonzero and within
                // pendingUris: with 5 pending, values 1 to 4 qualify while 0 and 5 do nothing.
                if (newImageCount != 0 && newImageCount <= editor.pendingUris.size - 1 && editor.pendingUris.isNotEmpty()) {
                    editor.extractNextFrame(newImageCount)
                }
            }
            else -> {
                val newStatus = newValue as String
                oldValue as String
                // Going through runOnUiThread lets the status be set from background callbacks.
                editor.runOnUiThread { editor.findViewById<TextView>(R.id.progressText).text = newStatus }
            }
        }
    }
}
