/*
 * Handles a failed credits fetch: every code resets parent.pendingJobCount to 0 and shows
 * "Credits: Error", so the count always has a defined value after a failure. The exception is not
 * shown.
 */
package com.zalnotor.dfstudio.galberio0.tabs

import android.widget.TextView
import com.google.android.gms.tasks.OnFailureListener

class CreditsFailureListener(private val parent: Renrara, private val creditsView: TextView, private val paramId: Int) : OnFailureListener {

    override fun onFailure(error: Exception) {
        when (paramId) {
            1 -> {
                parent.pendingJobCount = 0
                creditsView.text = "Credits: Error"
            }
            0 -> {
                parent.pendingJobCount = 0
                creditsView.text = "Credits: Error"
            }
            else -> {
                parent.pendingJobCount = 0
                creditsView.text = "Credits: Error"
            }
        }
    }
}
