/*
 * Recomputes the face set target in the bottom text whenever the count field changes, multiplying
 * the count by the number in sizeInput and formatting the product with the face_set_target string.
 * Both kinds run the same code, and the before and on change callbacks do nothing.
 */
package com.zalnotor.dfstudio.galberio1

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.TextView
import com.zalnotor.dfstudio.R

class FaceCountTextWatcher(
    private val countInput: EditText,
    private val editor: FaceSetEditor,
    private val sizeInput: EditText,
    private val kind: Int,
) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        when (kind) {
            0 -> {
                // Parse errors from either field, such as empty text while typing, are swallowed
                // and the text keeps its last value; count 4 with size 250 shows a target of 1000.
                try {
                    val count = countInput.text.toString().toInt()
                    val bottomText = editor.findViewById<TextView>(R.id.bottomText)
                    bottomText.text =
                        String.format(
                            editor.getString(R.string.face_set_target),
                            (sizeInput.text.toString().toInt() * count),
                        )
                } catch (e: Exception) {
                }
            }
            else -> {
                try {
                    val count = countInput.text.toString().toInt()
                    val bottomText = editor.findViewById<TextView>(R.id.bottomText)
                    bottomText.text =
                        String.format(
                            editor.getString(R.string.face_set_target),
                            (sizeInput.text.toString().toInt() * count),
                        )
                } catch (e: Exception) {
                }
            }
        }
    }

    /**
     * Only the finished text matters, so nothing happens before or during an edit.
     */
    override fun beforeTextChanged(
        s: CharSequence?,
        start: Int,
        count: Int,
        after: Int,
    ) {
        when (kind) {
            0 -> {}
            else -> {}
        }
    }

    override fun onTextChanged(
        s: CharSequence?,
        start: Int,
        before: Int,
        count: Int,
    ) {
        when (kind) {
            0 -> {}
            else -> {}
        }
    }
}
