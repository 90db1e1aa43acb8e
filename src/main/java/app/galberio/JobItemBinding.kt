/*
 * Gives each active-job row one object holding its root and 22 child views: the title, the
 * preview, the first stage's four views and four more stages of four views each. inflate creates
 * the row from active_job_item and passes it to bind, which looks up every view in a fixed order
 * and builds the binding only when all are present. When one is missing, bind throws a
 * NullPointerException naming the resource of that first missing view, and the views after it are
 * not searched.
 */
package app.galberio

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewbinding.ViewBindings
import com.zalnotor.dfstudio.R

/**
 * View binding of one active-job row of the Hub tab (layout active_job_item): the title, the
 * preview, the first stage's status, time, output and spinner, and the four later stage rows.
 */
class JobItemBinding(
    @JvmField val root: ConstraintLayout,
    @JvmField val titleText: TextView,
    @JvmField val thumbnail: ImageView,
    @JvmField val statusText: TextView,
    @JvmField val progressView: ProgressBar,
    @JvmField val timeText: TextView,
    @JvmField val outputText: TextView,
    @JvmField val frameExtractionLabel: TextView,
    @JvmField val frameExtractionProgress: ProgressBar,
    @JvmField val frameExtractionTimeText: TextView,
    @JvmField val frameExtractionOutputText: TextView,
    @JvmField val trainingLabel: TextView,
    @JvmField val trainingProgress: ProgressBar,
    @JvmField val trainingTimeText: TextView,
    @JvmField val trainingOutputText: TextView,
    @JvmField val conversionLabel: TextView,
    @JvmField val conversionProgress: ProgressBar,
    @JvmField val conversionTimeText: TextView,
    @JvmField val conversionOutputText: TextView,
    @JvmField val mergeLabel: TextView,
    @JvmField val mergeProgress: ProgressBar,
    @JvmField val mergeTimeText: TextView,
    @JvmField val mergeOutputText: TextView
) {
    companion object {
        /** Inflates the row without attaching it; the callers add root to their container. */
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?): JobItemBinding =
            bind(inflater.inflate(R.layout.active_job_item, parent, false))

        /**
         * The labeled loop runs its body at most once: it either returns the binding or breaks
         * out. After a break, id still holds the id whose lookup failed.
         */
        @JvmStatic
        fun bind(view: View): JobItemBinding {
            // Each id is stored before its lookup so that the message at the end names the right
            // view. Example: if trainingTimeText is absent, id is set to it, the lookup gives
            // null, the loop breaks, and the exception names trainingTimeText rather than
            // trainingProgressIcon.
            var id = R.id.activeJobID
            lookup@ while (true) {
                // The row's ids do not match the field names one to one. activeJobID fills
                // titleText, and the videoExtraction ids fill the first stage's statusText,
                // progressView, timeText and outputText.
                val titleText = ViewBindings.findChildViewById<TextView>(view, id) ?: break@lookup
                id = R.id.activeJobPreview
                val thumbnail = ViewBindings.findChildViewById<ImageView>(view, id) ?: break@lookup
                id = R.id.videoExtractionTitleText
                val statusText = ViewBindings.findChildViewById<TextView>(view, id) ?: break@lookup
                id = R.id.videoExtractionProgressIcon
                val progressView = ViewBindings.findChildViewById<ProgressBar>(view, id) ?: break@lookup
                id = R.id.videoExtractionTimeText
                val timeText = ViewBindings.findChildViewById<TextView>(view, id) ?: break@lookup
                id = R.id.videoExtractionOutputText
                val outputText = ViewBindings.findChildViewById<TextView>(view, id) ?: break@lookup
                // The four later stages repeat the same pattern of title, progress icon, time and
                // output ids, in the order the constructor takes them.
                id = R.id.frameExtractionTitleText
                val frameExtractionLabel = ViewBindings.findChildViewById<TextView>(view, id) ?: break@lookup
                id = R.id.frameExtractionProgressIcon
                val frameExtractionProgress = ViewBindings.findChildViewById<ProgressBar>(view, id) ?: break@lookup
                id = R.id.frameExtractionTimeText
                val frameExtractionTimeText = ViewBindings.findChildViewById<TextView>(view, id) ?: break@lookup
                id = R.id.frameExtractionOutputText
                val frameExtractionOutputText = ViewBindings.findChildViewById<TextView>(view, id) ?: break@lookup
                id = R.id.trainingTitleText
                val trainingLabel = ViewBindings.findChildViewById<TextView>(view, id) ?: break@lookup
                id = R.id.trainingProgressIcon
                val trainingProgress = ViewBindings.findChildViewById<ProgressBar>(view, id) ?: break@lookup
                id = R.id.trainingTimeText
                val trainingTimeText = ViewBindings.findChildViewById<TextView>(view, id) ?: break@lookup
                id = R.id.trainingOutputText
                val trainingOutputText = ViewBindings.findChildViewById<TextView>(view, id) ?: break@lookup
                id = R.id.conversionTitleText
                val conversionLabel = ViewBindings.findChildViewById<TextView>(view, id) ?: break@lookup
                id = R.id.conversionProgressIcon
                val conversionProgress = ViewBindings.findChildViewById<ProgressBar>(view, id) ?: break@lookup
                id = R.id.conversionTimeText
                val conversionTimeText = ViewBindings.findChildViewById<TextView>(view, id) ?: break@lookup
                id = R.id.conversionOutputText
                val conversionOutputText = ViewBindings.findChildViewById<TextView>(view, id) ?: break@lookup
                id = R.id.mergeTitleText
                val mergeLabel = ViewBindings.findChildViewById<TextView>(view, id) ?: break@lookup
                id = R.id.mergeProgressIcon
                val mergeProgress = ViewBindings.findChildViewById<ProgressBar>(view, id) ?: break@lookup
                id = R.id.mergeTimeText
                val mergeTimeText = ViewBindings.findChildViewById<TextView>(view, id) ?: break@lookup
                id = R.id.mergeOutputText
                val mergeOutputText = ViewBindings.findChildViewById<TextView>(view, id) ?: break@lookup
                // Constructor arguments are positional, so this list must follow the field order.
                // The root cast throws ClassCastException if active_job_item's root is not a
                // ConstraintLayout, and that check happens only after all children were found.
                return JobItemBinding(
                    view as ConstraintLayout, titleText, thumbnail, statusText, progressView, timeText, outputText,
                    frameExtractionLabel, frameExtractionProgress, frameExtractionTimeText, frameExtractionOutputText,
                    trainingLabel, trainingProgress, trainingTimeText, trainingOutputText,
                    conversionLabel, conversionProgress, conversionTimeText, conversionOutputText,
                    mergeLabel, mergeProgress, mergeTimeText, mergeOutputText
                )
            }
            // Reached only through a break. getResourceName turns the failing id into its
            // package:type/name form for the message.
            throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))
        }
    }
}
