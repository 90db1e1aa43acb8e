/*
 * Property delegate whose afterChange pushes a newly assigned value outward, chosen by kind. Kind
 * 0 forwards a selected faceset id to the view model's facesetId. Kind 1 forwards a faceset
 * name to the view model's facesetName and to the selected-name label. Kind 2 shows or hides MainActivity's
 * loading overlay. Because afterChange runs after every assignment, setting the delegated property
 * is all a caller needs to do.
 */
package com.zalnotor.dfstudio.galberio0.job_setup

import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.zalnotor.dfstudio.MainActivity
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

// kind 0: selected faceset id, 1: selected faceset name, 2: loading overlay of MainActivity
class FacesetPropertyObserver private constructor(
    val kind: Int,
    val owner: Any,
    initialValue: Any
) : ObservableProperty<Any>(initialValue) {

    /**
     * The faceset form starts from an empty string, so kinds 0 and 1 always hold text.
     */
    constructor(faceset: JobSetupTabFaceset, kind: Int) : this(kind, faceset, "")

    /**
     * The activity form is always kind 2, starting with the overlay state false.
     */
    constructor(activity: MainActivity) : this(2, activity, false)

    override fun afterChange(property: KProperty<*>, oldValue: Any, newValue: Any) {
        when (kind) {
            0 -> {
                val newText = newValue as String
                try {
                    // The string "null", which is what a null id becomes once turned into text, is
                    // never sent to the filter.
                    if (newText != "null") {
                        val faceset = owner as JobSetupTabFaceset
                        faceset.viewModel.facesetId.value = newText
                    }
                } catch (e: Exception) {
                    e.message
                }
            }

            1 -> {
                val faceset = owner as JobSetupTabFaceset
                val newText = newValue as String
                try {
                    faceset.viewModel.facesetName.value = newText
                    (faceset.binding.selectedFacesetText as TextView).text = newText
                } catch (e: Exception) {
                    e.message
                }
            }

            else -> {
                val visible = newValue as Boolean
                val activity = owner as MainActivity
                // false uses INVISIBLE, so the overlay keeps its layout space while hidden.
                if (visible) {
                    (activity.binding.loginContent.progressLayout as ConstraintLayout).visibility = View.VISIBLE
                } else {
                    (activity.binding.loginContent.progressLayout as ConstraintLayout).visibility = View.INVISIBLE
                }
            }
        }
    }
}
