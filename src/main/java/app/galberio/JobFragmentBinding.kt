/*
 * Turns an inflated job_fragment tree into one object holding its root and 26 child views, so the
 * screen's code reaches them as fields instead of by id. inflate creates the tree and hands it to
 * bind, and bind can also be used alone on a tree that already exists. bind fills the constructor
 * strictly by position. Its private find helper stops at the first missing view with a
 * NullPointerException naming that view's resource, so a layout that only partly matches never
 * yields a half-filled binding.
 */
package app.galberio

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentContainerView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBindings
import com.zalnotor.dfstudio.R

/**
 * View binding of FacesetJob's screen (layout job_fragment): the faceset's name, credits and
 * buttons, the source and extracted image grids, the upload status, the loading overlay
 * (progressBar) with its message card (navCard, titleText, backButton), the cost panel
 * (confirmJobLayout) and the store container (warningLayout).
 */
class JobFragmentBinding(
    @JvmField val root: ConstraintLayout,
    @JvmField val facesetNameText: TextView,
    @JvmField val helpButton: Button,
    @JvmField val closeButton: Button,
    @JvmField val creditsText: TextView,
    @JvmField val getCreditsButton: Button,
    @JvmField val sourceTabButton: Button,
    @JvmField val extractedTabButton: Button,
    @JvmField val sourceRecyclerView: RecyclerView,
    @JvmField val extractedRecyclerView: RecyclerView,
    @JvmField val selectImagesButton: Button,
    @JvmField val uploadButton: Button,
    @JvmField val deleteButton: Button,
    @JvmField val submitJobButton: Button,
    @JvmField val selectionText: TextView,
    @JvmField val uploadStatusText: TextView,
    @JvmField val uploadProgressBar: ProgressBar,
    @JvmField val progressBar: ConstraintLayout,
    @JvmField val navCard: CardView,
    @JvmField val titleText: TextView,
    @JvmField val backButton: Button,
    @JvmField val confirmJobLayout: ConstraintLayout,
    @JvmField val uploadedCountText: TextView,
    @JvmField val costText: TextView,
    @JvmField val confirmJobNotice: TextView,
    @JvmField val confirmJobButton: Button,
    @JvmField val warningLayout: FragmentContainerView
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): JobFragmentBinding {
            // The tree is inflated with no parent and is not attached, so the root's layout_
            // attributes are not applied here, and the caller decides where root is added.
            val view = inflater.inflate(R.layout.job_fragment, null, false)
            return bind(view)
        }

        /**
         * Throws as soon as one required view is absent. A view found under an id but of another
         * type fails instead with ClassCastException, because find's T is fixed by the constructor
         * parameter it is passed to.
         */
        @JvmStatic
        fun bind(view: View): JobFragmentBinding {
            // Arguments are matched to fields only by their place in the list. For example,
            // buttonBack fills closeButton, alertMessageButton fills backButton and overlayLoading
            // fills progressBar, so adding or moving a view means editing the constructor and this
            // list together. The root cast fails with ClassCastException before any child is
            // looked up if the root is not a ConstraintLayout.
            return JobFragmentBinding(
                view as ConstraintLayout,
                find(view, R.id.textFacesetName),
                find(view, R.id.buttonFacesetHelp),
                find(view, R.id.buttonBack),
                find(view, R.id.textViewCreditsCount),
                find(view, R.id.buttonGetCreditsOpenStore),
                find(view, R.id.buttonSwitchToSource),
                find(view, R.id.buttonSwitchToExtracted),
                find(view, R.id.preExtractedImageRecyclerView),
                find(view, R.id.postExtractedImageRecyclerView),
                find(view, R.id.buttonSelectFile),
                find(view, R.id.buttonBeginUpload),
                find(view, R.id.buttonDeleteImages),
                find(view, R.id.buttonSubmitJob),
                find(view, R.id.textViewUploadFileName),
                find(view, R.id.textViewUploadStatus),
                find(view, R.id.progressBarUploadProgress),
                find(view, R.id.overlayLoading),
                find(view, R.id.alertMessageCard),
                find(view, R.id.alertMessageText),
                find(view, R.id.alertMessageButton),
                find(view, R.id.overlayLayoutUnlock),
                find(view, R.id.textViewUnlockDescription),
                find(view, R.id.textViewUnlockCost),
                find(view, R.id.textViewNotEnoughCredits),
                find(view, R.id.buttonUnlockWithCredits),
                find(view, R.id.fragmentContainerView3)
            )
        }

        // Each required view is looked up by id; a missing one is reported by its resource name.
        private fun <T : View> find(view: View, id: Int): T =
            ViewBindings.findChildViewById<T>(view, id)
                ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))
    }
}
