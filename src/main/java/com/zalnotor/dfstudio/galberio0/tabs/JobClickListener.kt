/*
 * Handles two job-screen actions, and which public constructor is used picks the action: the
 * Button form gives code 0 and the other form gives code 1. Both show the overlay first and leave
 * it visible, while listeners deal with the asynchronous Firestore result. Code 0 disables the
 * button and refreshes the credit count from the user document. Code 1 reads application/queue and
 * passes the result, the label and the action view to TaskCompletionHandler.
 */
package com.zalnotor.dfstudio.galberio0.tabs

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.faceset.TaskCompletionHandler

/**
 * Keeping this constructor private ties paramId to the view types, because code 0 casts actionView
 * to Button and only the Button constructor produces code 0.
 */
class JobClickListener private constructor(
    private val paramId: Int,
    private val actionView: TextView,
    private val overlay: ConstraintLayout,
    private val parent: Renrara,
    private val label: TextView,
) : View.OnClickListener {

    constructor(
        actionView: Button,
        overlay: ConstraintLayout,
        parent: Renrara,
        label: TextView
    ) : this(0, actionView, overlay, parent, label)

    constructor(
        overlay: ConstraintLayout,
        parent: Renrara,
        label: TextView,
        actionView: TextView
    ) : this(1, actionView, overlay, parent, label)

    override fun onClick(view: View) {
        when (paramId) {
            // The button is disabled before the request, so further taps fire nothing while the
            // fetch is pending.
            0 -> {
                (actionView as Button).isEnabled = false
                overlay
                    .visibility = View.VISIBLE
                parent
                    .userDocument
                    .get()
                    .addOnSuccessListener(
                        FunctionSuccessListener(
                            0,
                            CreditsUpdateCallback(
                                parent,
                                label,
                                0
                            )
                        )
                    )
                    .addOnFailureListener(
                        CreditsFailureListener(
                            parent,
                            label,
                            0
                        )
                    )
            }
            else -> {
                overlay.visibility = View.VISIBLE
                parent
                    .firestore
                    .collection("application")
                    .document("queue")
                    .get()
                    .addOnCompleteListener(
                        TaskCompletionHandler(
                            parent,
                            label,
                            actionView,
                            6
                        )
                    )
            }
        }
    }
}
