/*
 * Reads the credits field from a DocumentSnapshot, stores it in parent.pendingJobCount and shows
 * it as "Credits: N" in the given view.
 */
package com.zalnotor.dfstudio.galberio0.tabs

import android.widget.TextView
import com.google.firebase.firestore.DocumentSnapshot

class CreditsUpdateCallback(private val parent: Renrara,
                            private val creditsView: TextView,
                            private val paramId: Int) : (Any?) -> Unit {

    /**
     * The argument must be a DocumentSnapshot or the cast throws.
     */
    override fun invoke(doc: Any?) {
        val document = doc as DocumentSnapshot
        when (paramId) {
            1 -> {
                val value = document["credits"].toString().toIntOrNull() ?: 0
                parent.pendingJobCount = value
                val displayText = "Credits: ${parent.pendingJobCount}"
                creditsView.text = displayText
            }
            0 -> {
                // Every code guards the parse. A missing field becomes "null", so toInt throws
                // and the count falls back to 0, as it also does for codes 1 and others.
                val credits = try {
                    document["credits"].toString().toInt()
                } catch (e: Exception) {
                    0
                }
                parent.pendingJobCount = credits
                creditsView.text = "Credits: ${parent.pendingJobCount}"
            }
            else -> {
                val credits = document["credits"].toString().toIntOrNull() ?: 0
                parent.pendingJobCount = credits
                val text = "Credits: ${parent.pendingJobCount}"
                creditsView.text = text
            }
        }
    }
}
