/*
 * Handles a failed credits load for CreateJobListener by setting the fragment's credits to 0 and
 * showing "Credits: Error" in the count label. Kinds 0 and 1 do the same; any other kind throws
 * NullPointerException.
 */
package app.renrara.jobs

import android.widget.TextView
import c.c.b.c.m.f
import com.zalnotor.dfstudio.R

class CreditsErrorListener(
    private val kind: Int,
    private val listener: CreateJobListener
) :
    f {
    override fun b(e: Exception) {
        when (kind) {
            0 -> {
                // Zeroing means a failed load never leaves an earlier balance in place.
                listener.fragment.credits = 0
                listener.fragment.requireView().findViewById<TextView>(R.id.textViewCreditsCount)
                    .setText("Credits: Error")
            }
            1 -> {
                listener.fragment.credits = 0
                listener.fragment.requireView().findViewById<TextView>(R.id.textViewCreditsCount)
                    .setText("Credits: Error")
            }
            else -> throw NullPointerException()
        }
    }
}
