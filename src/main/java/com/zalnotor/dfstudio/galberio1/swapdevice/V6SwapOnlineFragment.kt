/*
 * Shows the online face-swap panel: it inflates a layout, checks that every required child view
 * exists and wraps them in a FragmentV6SwapOnlineBinding, then ties LiveData from the shared
 * V6DeepfakeStudio view model to the screen. Nearly every observer either redraws the job list adapter or launches
 * refreshOnlineSwapDetailsAndCost, the one place that decides what the panel shows and which
 * inputs are enabled. The selectedFace button sends a create-job request for the chosen face
 * model, and the two radio buttons pick the value passed as full to the queue-time estimate.
 * saveVideoResult downloads a finished job's video and opens a document picker to save it. binding
 * and mediaController are lateinit, set in onCreateView and onViewCreated, so lifecycle callbacks
 * that use them must run after those.
 */
package com.zalnotor.dfstudio.galberio1.swapdevice

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.SwitchCompat
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBindings
import com.zalnotor.dfstudio.R
import com.zalnotor.dfstudio.galberio1.announcementActivity.ScrollListener
import com.zalnotor.dfstudio.utils.AppState
import app.galberio.FragmentV6SwapOnlineBinding
import com.zalnotor.dfstudio.galberio1.v6.V6SwapOnlineManager.Companion.formatTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.google.firebase.firestore.DocumentSnapshot as JobDocument
import app.auth.LiveDataObserver
import com.zalnotor.dfstudio.galberio1.FaceModel
import java.io.File
import kotlin.math.min

@SuppressLint("DefaultLocale")
class V6SwapOnlineFragment : Fragment() {

    /**
     * Scoped to the hosting activity, so this fragment shares the same view model instance with
     * the activity and any sibling fragments that ask for it the same way.
     */
    val viewModel: V6DeepfakeStudio by activityViewModels()
    /**
     * Holds the label for the selectedFace button; an observer in onViewCreated copies each new
     * value into the button text, so refresh code sets this instead of the view.
     */
    val statusText = MutableLiveData<String>()
    lateinit var mediaController: AlwaysVisibleMediaController
    lateinit var binding: FragmentV6SwapOnlineBinding


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_v6_swap_online, container, false)

        // Every required child view must exist; the first missing one is reported by its resource name
        fun missing(id: Int): Nothing =
            throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))

        // Lookups whose result is not kept still fail fast, so the layout must contain all of
        // these views even if this class never touches them.
        val divider = ViewBindings.findChildViewById<View>(view, 2131296613) ?: missing(2131296613)
        val divider2 = ViewBindings.findChildViewById<View>(view, 2131296628) ?: missing(2131296628)
        ViewBindings.findChildViewById<RadioGroup>(view, 2131296795) ?: missing(2131296795)
        val modelSaved = ViewBindings.findChildViewById<RadioButton>(view, 2131296796) ?: missing(2131296796)
        val modelStatus = ViewBindings.findChildViewById<RadioButton>(view, 2131296797) ?: missing(2131296797)
        ViewBindings.findChildViewById<SwitchCompat>(view, 2131297320) ?: missing(2131297320)
        ViewBindings.findChildViewById<SwitchCompat>(view, 2131297321) ?: missing(2131297321)
        ViewBindings.findChildViewById<TextView>(view, 2131297569) ?: missing(2131297569)
        ViewBindings.findChildViewById<TextView>(view, 2131297571) ?: missing(2131297571)
        ViewBindings.findChildViewById<TextView>(view, 2131297572) ?: missing(2131297572)
        ViewBindings.findChildViewById<TextView>(view, 2131297573) ?: missing(2131297573)
        ViewBindings.findChildViewById<TextView>(view, 2131297584) ?: missing(2131297584)
        val label = ViewBindings.findChildViewById<TextView>(view, 2131297881) ?: missing(2131297881)
        val progress = ViewBindings.findChildViewById<TextView>(view, 2131297882) ?: missing(2131297882)
        val errorMessage = ViewBindings.findChildViewById<TextView>(view, 2131297883) ?: missing(2131297883)
        val isBusy = ViewBindings.findChildViewById<TextView>(view, 2131297888) ?: missing(2131297888)
        val selectedFace = ViewBindings.findChildViewById<Button>(view, 2131297889) ?: missing(2131297889)
        ViewBindings.findChildViewById<Button>(view, 2131297890) ?: missing(2131297890)
        val caption = ViewBindings.findChildViewById<TextView>(view, 2131297891) ?: missing(2131297891)
        val faceCount = ViewBindings.findChildViewById<RecyclerView>(view, 2131297910) ?: missing(2131297910)
        val faceCountAlias = ViewBindings.findChildViewById<LinearLayout>(view, 2131297911) ?: missing(2131297911)

        // Arguments are positional and must follow the constructor's parameter order; the root
        // cast fails with ClassCastException if the inflated layout's root is not a CardView.
        binding = FragmentV6SwapOnlineBinding(
            view as CardView, divider, divider2, modelSaved, modelStatus, label, progress,
            errorMessage, isBusy, selectedFace, caption, faceCount, faceCountAlias
        )
        return binding.root
    }

    override fun onPause() {
        // mediaController is only assigned in onViewCreated, so this relies on the view having
        // been created before the fragment pauses.
        mediaController.hide()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        binding.root.requestLayout()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // Created before any observer is registered, because every refresh starts by hiding this
        // controller.
        mediaController = AlwaysVisibleMediaController(context, 2)

        // Observers below fall into two groups: list-data changes only redraw the RecyclerView
        // adapter, while job, model, progress and video changes recompute the whole panel in a
        // coroutine.
        viewModel.trainingJobViewModel.job.observe(viewLifecycleOwner) {
            lifecycleScope.launch { refreshOnlineSwapDetailsAndCost() }
        }
        viewModel.faceModelDownloader.downloadedVideo.observe(viewLifecycleOwner) {
            binding.faceCount.adapter?.notifyDataSetChanged()
        }
        viewModel.faceModelDownloader.faceModelState.observe(viewLifecycleOwner) {
            binding.faceCount.adapter?.notifyDataSetChanged()
        }
        viewModel.selectedFaceModel.observe(viewLifecycleOwner) {
            lifecycleScope.launch { refreshOnlineSwapDetailsAndCost() }
        }
        statusText.observe(viewLifecycleOwner) {
            binding.selectedFace.text = it
        }
        viewModel.videoSwapSettings.galbeRioConfig.progressData.observe(viewLifecycleOwner) {
            lifecycleScope.launch { refreshOnlineSwapDetailsAndCost() }
        }

        // SwapOnlineClickListener checks the model, the video and the job limit, then starts the
        // swap after an ad (the ad option) or a credit confirmation (the credits option).
        binding.selectedFace.setOnClickListener(SwapOnlineClickListener(1, this))

        listOf(binding.modelSaved, binding.modelStatus).run {

            // When app status changes, re-apply enablement using the button's current state, so
            // the first radio button's extra condition in setInputsEnabled is checked again.
            AppState.statusLiveData.observe(viewLifecycleOwner) {
                setInputsEnabled(binding.selectedFace.isEnabled)
            }

            val grayColor = resources.getColor(R.color.gray_500)
            val greenColor = resources.getColor(R.color.green_500)
            val colorStateList = ColorStateList(
                arrayOf(
                    intArrayOf(-android.R.attr.state_enabled),  // Disabled state
                    intArrayOf(android.R.attr.state_enabled)    // Enabled state
                ),intArrayOf(
                    grayColor,  // When disabled
                    greenColor  // When enabled
                )
            )

            // Apply to all radio buttons
            for ((index, radioButton) in this.withIndex()) {
                radioButton.buttonTintList = colorStateList
                // Exclusivity is done by hand: both buttons are unchecked and the clicked one
                // checked, inputs are disabled, and the refresh re-enables them if the current
                // state allows a new job.
                radioButton.setOnClickListener {
                    for (button in this) { button.isChecked = false }
                    this[index].isChecked = true
                    setInputsEnabled(false)
                    lifecycleScope.launch {
                        refreshOnlineSwapDetailsAndCost()
                    }
                }
            }
        }

        binding.faceCount.addOnScrollListener(ScrollListener(this, 1))

        // Null messages are ignored; any other value is shown through the view model as text.
        viewModel.faceModelDownloader.errorMessage.observe(viewLifecycleOwner) {
            it?.let { message -> viewModel.showMessage(message.toString()) }
        }
        viewModel.faceModelDownloader.swapJobsView.observe(viewLifecycleOwner) {
            binding.faceCount.adapter?.notifyDataSetChanged()
        }
        // A non-null result means a job changed, so the job list is reloaded before the adapter
        // redraws and the panel refreshes; either way the progress indicator is hidden.
        viewModel.faceModelDownloader.jobResult.observe(viewLifecycleOwner) {
            if (it != null) {
                lifecycleScope.launch {
                    viewModel.faceModelDownloader.loadSwapVideoJobs()
                    withContext(Dispatchers.Main) {
                        binding.faceCount.adapter?.notifyDataSetChanged()
                        refreshOnlineSwapDetailsAndCost()
                        viewModel.showProgress("", false)
                    }
                }
            } else {
                lifecycleScope.launch {
                    refreshOnlineSwapDetailsAndCost()
                    viewModel.showProgress("", false)
                }
            }
        }
        // The emitted value is compared with the selected model's id, and the panel refreshes only
        // for that model; the progress indicator is hidden in every case.
        viewModel.faceModelDownloader.downloadState.observe(viewLifecycleOwner) { cancelledJobFaceModelId ->
            lifecycleScope.launch {
                withContext(Dispatchers.Main) {
                    if (cancelledJobFaceModelId == viewModel.selectedFaceModel.value?.faceModelId) {
                        refreshOnlineSwapDetailsAndCost()
                    }
                }
                viewModel.showProgress("", false)
            }
        }
        viewModel.faceModelDownloader.uploadState.observe(viewLifecycleOwner) {
            lifecycleScope.launch { refreshOnlineSwapDetailsAndCost() }
        }
        (viewModel.videoSwapSettings.startSecondsLiveData as MutableLiveData<*>).observe(viewLifecycleOwner) {
            lifecycleScope.launch { refreshOnlineSwapDetailsAndCost() }
        }

        // The job list (its adapter is made on the first list), a row's save and delete buttons,
        // and the credits line of the ad option.
        viewModel.faceModelDownloader.swapJobs.observe(viewLifecycleOwner, LiveDataObserver(SwapOnlineObserver(this, 9)))
        viewModel.faceModelDownloader.primaryHandler.observe(viewLifecycleOwner, LiveDataObserver(SwapOnlineObserver(this, 5)))
        viewModel.faceModelDownloader.secondaryHandler.observe(viewLifecycleOwner, LiveDataObserver(SwapOnlineObserver(this, 10)))
        AppState.statusLiveData.observe(viewLifecycleOwner, LiveDataObserver(SwapOnlineObserver(this, 12)))

        // Initial job load; when swapJobsView updates, its observer redraws the list.
        lifecycleScope.launch { viewModel.faceModelDownloader.loadSwapVideoJobs() }
    }

    /**
     * Enabling applies to both buttons except the first, which stays disabled unless
     * AppState.statusLiveData holds a value or the downloader is busy; for example, with enabled
     * true, no status and not busy, modelSaved is disabled while modelStatus is enabled. Disabling
     * always applies to both.
     */
    fun setInputsEnabled(enabled: Boolean) {
        listOf(binding.modelSaved, binding.modelStatus).forEachIndexed { index, radioButton ->
            if (index == 0 && enabled) {
                radioButton.isEnabled = AppState.statusLiveData.value != null || viewModel.faceModelDownloader.isBusy
            } else {
                radioButton.isEnabled = enabled
            }
        }
    }

    /**
     * Rebuilds the panel from the selected model, the job list and the chosen video, then runs
     * guards in order: no video, no model, model with zero iterations, or a queued or started job
     * for this model each disable the inputs and return early; only when all pass are the button
     * and inputs enabled.
     */
    suspend fun refreshOnlineSwapDetailsAndCost() {
        withContext(Dispatchers.Main) {
            mediaController.hide()
        }

        val selectedFaceModel = viewModel.selectedFaceModel.value
        // The error view shows only when a model is selected and it has zero iterations.
        binding.errorMessage.visibility = View.GONE
        selectedFaceModel?.let {
            if (it.iterations == 0) { binding.errorMessage.visibility = View.VISIBLE }
        }

        // The active job is the first job for the selected model whose jobStatus is queued or
        // started; it is null when no model is selected or none matches.
        val curItem = selectedFaceModel?.let { model ->
            val swapJobs = viewModel.faceModelDownloader.swapJobsView.value ?: listOf()
            swapJobs.filter { job -> model.faceModelId == job.get("faceModelId").toString() }
                .find { job ->
                    job.get("jobStatus")
                        .toString() in (listOf("queued", "started"))
                }
        }

        // Reset to list visible and progress hidden before the guards, which swap them back when
        // an active job exists.
        binding.faceCountAlias.visibility = View.VISIBLE
        binding.progress.visibility = View.GONE
        binding.isBusy.text = "${viewModel.faceModelDownloader.estimateProcessingTime()}"
        if (viewModel.videoSwapSettings.getSourceFile()?.exists() == true) {
            val videoSeconds = viewModel.videoSwapSettings.getSetting("duration").toInt()
            // Example: a 30 second video at 25 fps gives formatTime(30) for modelStatus and
            // formatTime(min(5, 30)) = formatTime(5) for modelSaved; a 900 second video is capped
            // to formatTime(600).
            binding.modelStatus.text = formatTime(min(videoSeconds, 600))
            binding.modelSaved.text = formatTime(min(5, videoSeconds))
        } else {
            binding.modelStatus.text = String.format("%d", 0)
            binding.modelSaved.text = String.format("%d", 0)
        }

        // Even with no video chosen, an active job for the model still switches the list for the
        // progress view.
        if (viewModel.videoSwapSettings.getSourceFile()?.exists() != true) {
            statusText.value = "-"
            binding.selectedFace.isEnabled = false
            setInputsEnabled(false)
            curItem?.let {
                binding.faceCountAlias.visibility = View.GONE
                binding.progress.visibility = View.VISIBLE
            }
            return
        }
        if (selectedFaceModel == null) {
            setInputsEnabled(false)
            binding.selectedFace.isEnabled = false
            statusText.value = "-"
            return
        }
        val iterations = selectedFaceModel.iterations
        if (iterations == 0) {
            statusText.value = "-"
            binding.selectedFace.isEnabled = false
            setInputsEnabled(false)
            return
        }
        curItem?.let {
            binding.faceCountAlias.visibility = View.GONE
            binding.progress.visibility = View.VISIBLE
            statusText.value = "-"
            binding.selectedFace.isEnabled = false
            setInputsEnabled(false)
            return
        }

        // full is 1 when the first radio button is unchecked and 0 when it is checked; a null
        // estimate leaves the button text empty.
        val full = if (! binding.modelSaved.isChecked) 1 else 0
        statusText.value = viewModel.faceModelDownloader.getEstimatedQueueTime("", full) ?: ""
        binding.selectedFace.isEnabled = true
        setInputsEnabled(true)
    }

    /**
     * Any download result other than true, including null, only hides the progress indicator. On
     * success it checks that the file exists, then opens the system create-document picker on the
     * main thread, and hides progress on every path.
     */
    suspend fun saveVideoResult(curItem: JobDocument, swappedVideoFile: File) {
        if (viewModel.faceModelDownloader.downloadSwappedVideo(curItem, swappedVideoFile) != true) {
            viewModel.showProgress("", false)
        } else {
            withContext(Dispatchers.Main) {
                val model = curItem.get("faceModelName").toString()
                val start = curItem.get("videoStart").toString()
                val duration = curItem.get("videoDuration").toString()
                // Example: videoFileName clip, faceModelName modelA, videoStart 0 and
                // videoDuration 10 give clip_modelA_0-10.mp4 as the suggested title.
                val title = "${curItem.get("videoFileName")}_${model}_${start}-${duration}.mp4"

                if (! swappedVideoFile.exists()) {
                    viewModel.showMessage("No file")
                    viewModel.showProgress("", false)
                    return@withContext
                }
                Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = "video/mp4"
                    putExtra(Intent.EXTRA_TITLE, title)
                }.run {
                    createDocumentLauncher.launch(this)
                }
                viewModel.showProgress("", false)
            }
        }
    }

    /**
     * Registered as a field initializer so it exists before the fragment starts, which the
     * Activity Result API requires; saveVideoResult launches it with the create-document intent.
     */
    val createDocumentLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        // ActivityResultSaver 5 copies the downloaded result into the document the user picked.
        ActivityResultSaver(5, this).onActivityResult(result)
        when (result.resultCode) {
            Activity.RESULT_OK -> {
                val uri = result.data?.data
            }
            Activity.RESULT_CANCELED -> {
            }
        }
    }

    /*
     * The panel refreshes and messages SwapOnlineObserver, FileDownloadHandler and the dialog
     * listeners ask for: each one redraws the panel through refreshOnlineSwapDetailsAndCost.
     */
    suspend fun setUpUI1() = refreshOnlineSwapDetailsAndCost()

    suspend fun setUpUI4() = refreshOnlineSwapDetailsAndCost()

    suspend fun setUpUI6() = refreshOnlineSwapDetailsAndCost()

    suspend fun onSwapJobMissing() = refreshOnlineSwapDetailsAndCost()

    suspend fun onSwapJobAvailable() = refreshOnlineSwapDetailsAndCost()

    suspend fun onSwapJobChanged() = refreshOnlineSwapDetailsAndCost()

    suspend fun onSwapButtonDisabled() = refreshOnlineSwapDetailsAndCost()

    suspend fun onSwapMessage(msg: String?) {
        msg?.let { viewModel.showMessage(it) }
        viewModel.showProgress("", false)
    }

    /**
     * After the rewarded ad (FileDownloadHandler): creates the swap job from the ad.
     */
    suspend fun setUpUI7AlertDialog(faceModel: FaceModel) = startVideoSwap(this, faceModel)
}

/**
 * Creates the online swap job of the picked video for the model: from an ad (at most 5 seconds of
 * video) or paid with credits.
 */
suspend fun startVideoSwap(fragment: V6SwapOnlineFragment, faceModel: FaceModel, fromAD: Boolean = true) {
    fragment.viewModel.faceModelDownloader.sendCreateJobRequest(faceModel, fromAD)
    fragment.viewModel.faceModelDownloader.rewarded = false
}

/**
 * The credits option's confirmation (ConfirmActionDialogListener 2): creates the job paid with
 * credits.
 */
suspend fun setUpUIAlertJob(fragment: V6SwapOnlineFragment, faceModel: FaceModel) =
    startVideoSwap(fragment, faceModel, false)

/**
 * A tap on one of the page's option radios (RadioGroupClickListener): redraws the panel.
 */
suspend fun onOptionSelected(fragment: V6SwapOnlineFragment) = fragment.refreshOnlineSwapDetailsAndCost()
