/*
 * Routes the editor's button clicks by kind: scrolling the face grid, closing the progress
 * card, and the two edit actions, which are ignored while isExtracting is true. target is typed as
 * KeyEvent.Callback so the same class can wrap either the editor or a plain view.
 */
package com.zalnotor.dfstudio.galberio1

import android.view.KeyEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.zalnotor.dfstudio.R

/**
 * Kinds 0 to 4 require target to be a FaceSetEditor, and the else branch requires a View; any
 * other pairing throws ClassCastException.
 */
class ClickHandler(
    private val target: KeyEvent.Callback, private val kind: Int
) : View.OnClickListener {

    override fun onClick(v: View) {
        return when (kind) {
            0 -> {
                with(target as FaceSetEditor) {
                    val faceList = findViewById<RecyclerView>(R.id.face_editor_faces_list)
                    // With an empty face list the argument passed is -1.
                    faceList.scrollToPosition(saveData.extractedFaces.size - 1)
                }
            }
            1 -> {
                with(target as FaceSetEditor) {
                    hideProgressCard()
                }
            }
            2 -> {
                with(target as FaceSetEditor) {
                    if (isExtracting) {
                        // Ignored while extracting
                    } else {
                        handlePrimaryEditAction()
                    }
                }
            }
            3 -> {
                with(target as FaceSetEditor) {
                    if (isExtracting) {
                        // Ignored while extracting
                    } else {
                        handleSecondaryEditAction()
                    }
                }
            }
            4 -> {
                with(target as FaceSetEditor) {
                    val faceList = findViewById<RecyclerView>(R.id.face_editor_faces_list)
                    faceList.scrollToPosition(0)
                }
            }
            else -> {
                val view = target as View
                view.setVisibility(View.GONE)
            }
        }
    }

}
