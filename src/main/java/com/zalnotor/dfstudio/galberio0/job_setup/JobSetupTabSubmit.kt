/*
 * Builds the job-submission tab: onCreateView inflates the layout and collects its views into a
 * JobSetupSubmitBinding, and onViewCreated then wires the three buttons, starts observers on the shared
 * JobHandler view model, and shows either the upscale rows or the face-swap rows depending on the
 * selected job's jobType. The lateinit binding is assigned only inside onCreateView, so
 * onViewCreated and updateSubmitButton must run after it has returned. updateSubmitButton sets the submit button's enabled state and the
 * status text colour from the view model's resolution, facesetId and upscaleType values.
 */
package com.zalnotor.dfstudio.galberio0.job_setup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.viewbinding.ViewBindings
import app.auth.DispatchLambda
import app.auth.LiveDataObserver
import com.zalnotor.dfstudio.R
import com.zalnotor.dfstudio.utils.JobHandler
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import app.galberio.JobSetupSubmitBinding

class JobSetupTabSubmit : Fragment() {
    /**
     * Assigned only when every required view is found in onCreateView; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var binding: JobSetupSubmitBinding
    val viewModel: JobHandler by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, viewGroup: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_job_setup_submit_tab, viewGroup, false)
        // Binds the inflated layout; id holds the view that is looked up, so a missing one can be reported
        var id = 2131296399
        // The block leaves through return@run at the first lookup that yields null, with id still
        // set to that view's ID; only when every lookup succeeds does it return the root, so the
        // throw below is reached only for a missing view.
        run {
            val cancelButton = ViewBindings.findChildViewById<View>(view, id) as Button? ?: return@run
            id = 2131296404
            val retryButton = ViewBindings.findChildViewById<View>(view, id) as Button? ?: return@run
            id = 2131296429
            val submitButton = ViewBindings.findChildViewById<View>(view, id) as Button? ?: return@run
            id = 2131296497
            // This view, like those at 35, 41 and 51, must exist but is not passed to the binding.
            ViewBindings.findChildViewById<View>(view, id) as ConstraintLayout? ?: return@run
            id = 2131296963
            ViewBindings.findChildViewById<View>(view, id) as ImageView? ?: return@run
            id = 2131297344
            val queueTitle = ViewBindings.findChildViewById<View>(view, id) as TextView? ?: return@run
            id = 2131297345
            val queueDetail = ViewBindings.findChildViewById<View>(view, id) as TextView? ?: return@run
            id = 2131297362
            ViewBindings.findChildViewById<View>(view, id) as TextView? ?: return@run
            id = 2131297368
            val statusLabel = ViewBindings.findChildViewById<View>(view, id) as TextView? ?: return@run
            id = 2131297369
            val galbeRioRow = ViewBindings.findChildViewById<View>(view, id) as TextView? ?: return@run
            id = 2131297370
            val jobNameRow = ViewBindings.findChildViewById<View>(view, id) as TextView? ?: return@run
            id = 2131297371
            val statusText = ViewBindings.findChildViewById<View>(view, id) as TextView? ?: return@run
            id = 2131297372
            ViewBindings.findChildViewById<View>(view, id) as TextView? ?: return@run
            id = 2131297373
            val resolutionRow = ViewBindings.findChildViewById<View>(view, id) as TextView? ?: return@run
            id = 2131297374
            val jobTypeRow = ViewBindings.findChildViewById<View>(view, id) as TextView? ?: return@run
            id = 2131297375
            val upscaleScaleValue = ViewBindings.findChildViewById<View>(view, id) as TextView? ?: return@run
            id = 2131297376
            val upscaleTypeLabel = ViewBindings.findChildViewById<View>(view, id) as TextView? ?: return@run
            id = 2131297377
            val upscaleScaleLabel = ViewBindings.findChildViewById<View>(view, id) as TextView? ?: return@run
            id = 2131297378
            val upscaleTypeValue = ViewBindings.findChildViewById<View>(view, id) as TextView? ?: return@run
            // The inflated view itself is cast to ConstraintLayout and becomes the binding root.
            val root = view as ConstraintLayout
            binding = JobSetupSubmitBinding(
                root, cancelButton, retryButton, submitButton, queueTitle, queueDetail,
                statusLabel, galbeRioRow, jobNameRow, statusText, resolutionRow,
                jobTypeRow, upscaleScaleValue, upscaleTypeLabel, upscaleScaleLabel, upscaleTypeValue
            )
            return root
        }
        // For example, if the lookup for 2131297344 returns null, id is still 2131297344 here, and
        // that view's resource name goes into the exception message.
        val resourceName = view.resources.getResourceName(id)
        throw NullPointerException("Missing required view with ID: " + resourceName)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // One listener class serves all three buttons, each with its own index: 0 for cancel, 1
        // for submit and 2 for retry.
        binding.cancelButton.setOnClickListener(SubmitClickListener(this, 0))
        binding.submitButton.setOnClickListener(SubmitClickListener(this, 1))
        binding.retryButton.setOnClickListener(SubmitClickListener(this, 2))
        // Submit starts disabled, and updateSubmitButton re-enables it once resolution is 202 and
        // a faceset id or upscale type is set.
        binding.submitButton.setEnabled(false)
        viewModel.resolution.observe(viewLifecycleOwner, LiveDataObserver(SubmitTextUpdater(this, 0)))
        if (getView() != null) {
            val job = viewModel.selectedJob.value as DocumentSnapshot?
            if (job != null) {
                val uploadType = job.get("uploadType").toString()
                val jobStatus = job.get("jobStatus").toString()
                val firestore = FirebaseFirestore.getInstance()
                // A queued job hides the queue panel with GONE (8), and a not_started job shows it
                // with VISIBLE (0); any other status leaves the panel as laid out.
                if (jobStatus == "queued") {
                    try {
                        binding.queueDetail.setVisibility(View.GONE)
                        binding.queueTitle.setVisibility(View.GONE)
                    } catch (e: Exception) {
                    }
                } else if (jobStatus == "not_started") {
                    try {
                        binding.queueDetail.setVisibility(View.VISIBLE)
                        binding.queueTitle.setVisibility(View.VISIBLE)
                    } catch (e: Exception) {
                    }
                    // Only for not_started jobs is this asynchronous request started, and its
                    // success listener receives the job's uploadType and this tab.
                    firestore.collection("application").document("queue").get().addOnSuccessListener(JobSetupSuccessListener(7, DispatchLambda(2, uploadType, this)))
                }
            }
        }
        viewModel.jobName.observe(viewLifecycleOwner, LiveDataObserver(SubmitTextUpdater(this, 1)))
        val selectedJob = viewModel.selectedJob.value as DocumentSnapshot?
        if (selectedJob?.get("jobType").toString() == "upscale") {
            // Upscale jobs show the scale and type rows and hide the face-swap rows with INVISIBLE
            // (4), which keeps their space in the ConstraintLayout.
            binding.jobNameRow.setVisibility(View.INVISIBLE)
            binding.jobTypeRow.setVisibility(View.INVISIBLE)
            binding.upscaleTypeValue.setVisibility(View.VISIBLE)
            binding.upscaleTypeLabel.setVisibility(View.VISIBLE)
            binding.galbeRioRow.setVisibility(View.INVISIBLE)
            binding.resolutionRow.setVisibility(View.INVISIBLE)
            binding.upscaleScaleLabel.setVisibility(View.VISIBLE)
            binding.upscaleScaleValue.setVisibility(View.VISIBLE)
            binding.statusLabel.setVisibility(View.INVISIBLE)
            viewModel.upscaleScale.observe(viewLifecycleOwner, LiveDataObserver(SubmitTextUpdater(this, 2)))
            viewModel.upscaleType.observe(viewLifecycleOwner, LiveDataObserver(SubmitTextUpdater(this, 3)))
            // Because of this early return, facesetName is never observed for upscale jobs, and
            // upscaleScale and upscaleType are never observed for any other job.
            return
        }
        // In the face-swap layout, jobNameRow, galbeRioRow and statusLabel are visible and every
        // upscale row is invisible.
        binding.jobNameRow.setVisibility(View.VISIBLE)
        viewModel
        binding.jobTypeRow.setVisibility(View.INVISIBLE)
        binding.resolutionRow.setVisibility(View.INVISIBLE)
        binding.upscaleTypeValue.setVisibility(View.INVISIBLE)
        binding.upscaleTypeLabel.setVisibility(View.INVISIBLE)
        binding.galbeRioRow.setVisibility(View.VISIBLE)
        binding.upscaleScaleLabel.setVisibility(View.INVISIBLE)
        binding.upscaleScaleValue.setVisibility(View.INVISIBLE)
        binding.statusLabel.setVisibility(View.VISIBLE)
        viewModel.facesetName.observe(viewLifecycleOwner, LiveDataObserver(SubmitTextUpdater(this, 4)))
    }

    fun updateSubmitButton() {
        // Any exception inside this block leaves the button and the text colour as they were.
        try {
            val num = viewModel.resolution.value as Int?
            if (num == null || num != 202) {
                binding.statusText.setTextColor(requireContext().getColor(R.color.jobSetupStatusPending))
                binding.submitButton.setEnabled(false)
                return
            }
            binding.statusText.setTextColor(requireContext().getColor(R.color.jobSetupStatusReady))
            val button: Button = binding.submitButton
            val charSequence = viewModel.facesetId.value as CharSequence?
            var enabled = !(charSequence == null || charSequence.isBlank() || viewModel.facesetId.value == "null")
            if (!enabled) {
                // When the faceset check fails, the same three checks on upscaleType can still
                // enable submit, so either value is enough.
                val charSequence2 = viewModel.upscaleType.value as CharSequence?
                if (charSequence2 != null && !charSequence2.isBlank() && viewModel.upscaleType.value != "null") {
                    enabled = true
                }
            }
            button.setEnabled(enabled)
        } catch (e: Exception) {
        }
    }
}
