/*
 * Writes the user's credits from a loaded document into the fragment and shows them as "Credits:
 * N". The value from d("credits") goes through toString and toInt, so 25 gives "Credits: 25",
 * while a string form that is not a plain integer, such as "null" or "25.0", makes toInt throw
 * NumberFormatException. Kinds 0 and 1 behave the same; other kinds throw NullPointerException.
 */
package app.renrara.jobs

import android.widget.TextView
import c.c.b.c.m.g
import c.c.d.y.k_2
import com.zalnotor.dfstudio.R

class CreditsLoadListener(
    private val kind: Int,
    private val listener: CreateJobListener
) : g<k_2> {
    override fun a(documentSnapshot: k_2) {
        when (kind) {
            0 -> {
                listener.fragment.credits = documentSnapshot.d("credits").toString()
                    .toInt()
                listener.fragment.requireView().findViewById<TextView>(R.id.textViewCreditsCount)
                    .setText("Credits: " + listener.fragment.credits.toString())
            }
            1 -> {
                listener.fragment.credits = documentSnapshot.d("credits").toString()
                    .toInt()
                listener.fragment.requireView().findViewById<TextView>(R.id.textViewCreditsCount)
                    .setText("Credits: " + listener.fragment.credits.toString())
            }
            else -> throw NullPointerException()
        }
    }
}
