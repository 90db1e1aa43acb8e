/*
 * Builds the job setup screen's binding. inflate creates activity_job_setup with no parent and
 * passes it to bind, which finds the 16 child views by id and hands them, together with the root,
 * to the constructor. A missing view stops bind with a NullPointerException naming its resource.
 */
package app.galberio

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewbinding.ViewBindings
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.zalnotor.dfstudio.R

/**
 * View binding of the job setup screen (layout activity_job_setup): title, progress bar, the tab
 * strip and pager of the steps, the previous/unlock/next bar, the blank overlay, the unlock panel
 * (credits, not-enough-credits text, unlock button) and the message layer with its card.
 */
class JobSetupBinding(
    @JvmField val root: ConstraintLayout,
    @JvmField val textViewTitle: TextView,
    @JvmField val progressBar: ProgressBar,
    @JvmField val tabLayout: TabLayout,
    @JvmField val viewPager: ViewPager2,
    @JvmField val previousButton: Button,
    @JvmField val actionButton: Button,
    @JvmField val nextLayout: ConstraintLayout,
    @JvmField val layoutOverlay: ConstraintLayout,
    @JvmField val layoutLoading: ConstraintLayout,
    @JvmField val textViewCredits: TextView,
    @JvmField val textViewNotEnoughCredits: TextView,
    @JvmField val buttonUnlockWithCredits: Button,
    @JvmField val layoutDialog: ConstraintLayout,
    @JvmField val messageCard: CardView,
    @JvmField val messageText: TextView,
    @JvmField val messageButton: Button
) {
    companion object {
        /**
         * With no parent, the root's layout_ attributes are dropped until the caller attaches it.
         */
        @JvmStatic
        fun inflate(inflater: LayoutInflater): JobSetupBinding = bind(inflater.inflate(R.layout.activity_job_setup, null, false))

        @JvmStatic
        fun bind(view: View): JobSetupBinding {
            // The local find closes over view and takes its type T from the constructor parameter
            // it fills. A view found under the id but of another type therefore fails with
            // ClassCastException rather than the NullPointerException.
            fun <T : View> find(id: Int): T = ViewBindings.findChildViewById<T>(view, id)
                ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))
            // Arguments are placed by position. Here each id has the same name as the field it
            // fills, so a new view must be added to both lists at the same place.
            return JobSetupBinding(
                view as ConstraintLayout,
                find(R.id.textViewTitle),
                find(R.id.progressBar),
                find(R.id.tabLayout),
                find(R.id.viewPager),
                find(R.id.previousButton),
                find(R.id.actionButton),
                find(R.id.nextLayout),
                find(R.id.layoutOverlay),
                find(R.id.layoutLoading),
                find(R.id.textViewCredits),
                find(R.id.textViewNotEnoughCredits),
                find(R.id.buttonUnlockWithCredits),
                find(R.id.layoutDialog),
                find(R.id.messageCard),
                find(R.id.messageText),
                find(R.id.messageButton)
            )
        }
    }
}
