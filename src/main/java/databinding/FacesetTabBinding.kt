package databinding

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBindings
import com.zalnotor.dfstudio.R

/**
 * View binding of the job setup Faceset tab (layout fragment_job_setup_facesets_tab): the own
 * (firstButton) and studio (secondButton) list switches, the selected faceset's name and the grid.
 */
class FacesetTabBinding(
    @JvmField val root: ConstraintLayout,
    @JvmField val firstButton: Button,
    @JvmField val secondButton: Button,
    @JvmField val selectedFacesetText: TextView,
    @JvmField val recyclerView: RecyclerView
) {
    companion object {
        @JvmStatic
        fun bind(view: View): FacesetTabBinding {
            fun <T : View> find(id: Int): T = ViewBindings.findChildViewById<T>(view, id)
                ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))
            return FacesetTabBinding(
                view as ConstraintLayout,
                find(R.id.firstButton),
                find(R.id.secondButton),
                find(R.id.selectedFacesetText),
                find(R.id.facesetRecyclerView)
            )
        }
    }
}
