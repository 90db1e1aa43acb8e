package app.galberio

import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout

/**
 * View binding of the job setup Submit tab (layout fragment_job_setup_submit_tab), built by
 * JobSetupTabSubmit.onCreateView: the back, delete and submit buttons, the queue estimate texts and
 * the summary rows (job name, faceset name, upload status, upscale type and scale).
 */
class JobSetupSubmitBinding(
    @JvmField val root: ConstraintLayout,
    @JvmField val cancelButton: Button,
    @JvmField val retryButton: Button,
    @JvmField val submitButton: Button,
    @JvmField val queueTitle: TextView,
    @JvmField val queueDetail: TextView,
    @JvmField val statusLabel: TextView,
    @JvmField val galbeRioRow: TextView,
    @JvmField val jobNameRow: TextView,
    @JvmField val statusText: TextView,
    @JvmField val resolutionRow: TextView,
    @JvmField val jobTypeRow: TextView,
    @JvmField val upscaleScaleValue: TextView,
    @JvmField val upscaleTypeLabel: TextView,
    @JvmField val upscaleScaleLabel: TextView,
    @JvmField val upscaleTypeValue: TextView
)
