/*
 * On click, starts a credits unlock through RenraraFragment.unlockWithCredits with an empty first
 * argument, false, and the title and jobType of the given CreateJobListener, then hides the unlock
 * overlay. Kinds 0 and 1 run the same call; any other kind throws NullPointerException before the
 * overlay is touched.
 */
package app.renrara.jobs

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.zalnotor.dfstudio.R

class UnlockClickListener(
    private val kind: Int,
    private val listener: CreateJobListener
) :
    View.OnClickListener {
    override fun onClick(clickedView: View) {
        when (kind) {
            0 -> RenraraFragment.unlockWithCredits(
                listener.fragment,
                "",
                false,
                listener.title,
                listener.jobType
            )
            1 -> RenraraFragment.unlockWithCredits(
                listener.fragment,
                "",
                false,
                listener.title,
                listener.jobType
            )
            else -> throw NullPointerException()
        }
        // Visibility 4 is View.INVISIBLE, so the hidden overlay still keeps its space in the
        // layout.
        when (kind) {
            0 -> listener.fragment.requireView()
                .findViewById<ConstraintLayout>(R.id.overlayLayoutUnlock)
                .setVisibility(4)
            1 -> listener.fragment.requireView()
                .findViewById<ConstraintLayout>(R.id.overlayLayoutUnlock)
                .setVisibility(4)
        }
    }
}
