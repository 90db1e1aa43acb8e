/*
 * Drives the on-device face swap screen: extracting frames, extracting faces, swapping, merging
 * and saving the result video, with each step's progress and the storage use shown as it runs.
 * onViewCreated observes LiveData from the view model's extractors and swapper and uses it to
 * refresh buttons, progress bars and status text. A swap begins when swapRequest is posted: an
 * action calls downloadModel, which hands off through modelDownloadEvent, downloadCheckpoint and
 * checkpointDownloadEvent until checkpointReadyEvent reaches handleAdsCallback, which calls
 * swapFaces. Any failure along that chain sets errorEvent, which clears isSwapping and
 * re-evaluates the swap button through canSwap. Button and preview state after a restart come from
 * the swapper's prefs flags for a merged video and a device-swapped video.
 */
package com.zalnotor.dfstudio.galberio1.swapdevice

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.app.Application
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.VideoView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.net.toFile
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import app.galberio.FragmentSwapBinding
import com.zalnotor.dfstudio.R
import com.zalnotor.dfstudio.galberio1.IaeExtractedFace
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.launch
import loader.DrawableLoader as SwapDirectories
import app.auth.LiveDataObserver
import com.zalnotor.dfstudio.galberio1.v6.extractFaces
import com.zalnotor.dfstudio.galberio1.v6.swapFaces
import java.io.File
import java.util.Objects

class V6SwapDeviceFragment : Fragment() {

    lateinit var binding: FragmentSwapBinding

    /**
     * Shared with the activity, so the extractors, swapper and downloader are the activity's; the
     * action classes reach them through this property.
     */
    val viewModel by activityViewModels<V6DeepfakeStudio>()

    /**
     * Posted by downloadModel when the model file must be fetched; its observer runs the model
     * download action, which continues to downloadCheckpoint on success.
     */
    private val modelDownloadEvent = MutableLiveData<DownloadDetails>()
    /**
     * Posted by downloadCheckpoint when a checkpoint must be fetched; its observer runs the
     * checkpoint download action.
     */
    private val checkpointDownloadEvent = MutableLiveData<DownloadDetails>()
    /**
     * Set to true by a failed step in the download chain or a refused device swap; its observer
     * clears isSwapping and re-evaluates the swap button. It is public so the action classes can
     * post to it.
     */
    val errorEvent = MutableLiveData<Boolean>()
    /**
     * Set when no checkpoint download is needed or when one has finished; its observer starts the
     * swap through handleAdsCallback.
     */
    val checkpointReadyEvent = MutableLiveData<Boolean>()
    /**
     * These ids are compared in handleAdsCallback, whether they come from a button click, from
     * checkpointReadyEvent or from the view model's adsCallback pair.
     */
    private val extractFramesCallback = "ADS_CALLBACK_EXTRACT_FRAMES"
    val deviceSwapCallback = "ADS_CALLBACK_DEVICE_SWAP"

    /**
     * Opens the system create-document picker that launchSaveDialog fills in. It is registered as
     * a field initializer because activity result registration must happen before the fragment is
     * created.
     */
    val saveLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        // ActivityResultSaver 0 copies completed.mp4 into the document the user picked.
        ActivityResultSaver(0, this).onActivityResult(result)
    }

    // Options handed to the video swapper when converting frames
    private val convertQuality = 30
    private val convertScale = 1.0f
    private val convertBlend = 1.0f

    private var frameCount = 0
    var isPlaying = false
    var isSwapping = false
    var saveRequested = false
    // Frames swapped since the swap gate last started a swap (SwapDeviceCallback 3 and 4).
    var swapFrameCounter = 0

    /**
     * Pulse animators for the extract, swap and save buttons. They are built in onViewCreated and
     * are null until then; updateButton skips animation when it is passed null.
     */
    var extractAnimator: ObjectAnimator? = null
    var deviceAnimator: ObjectAnimator? = null
    var saveAnimator: ObjectAnimator? = null
    /**
     * Created in onViewCreated and hidden in onPause; showMergedVideo attaches it to the merged
     * video view.
     */
    lateinit var mediaController: AlwaysVisibleMediaController

    /**
     * Suggests a file name for the save picker, preferring completed.mp4 over partial.mp4 in the
     * video_deepfake_files folder. When neither file exists, it shows a message and resets
     * saveRequested instead of opening the picker.
     */
    fun launchSaveDialog() {

        val context = requireContext()
        val folder = File(context.filesDir, "video_deepfake_files")
        val completeVideoFile = File(folder, "completed.mp4")
        val partialVideoFile = File(folder, "partial.mp4")

        // ACTION_CREATE_DOCUMENT with CATEGORY_OPENABLE asks the user for a new writable mp4
        // location; EXTRA_TITLE only prefills the file name.
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "video/mp4"
        }

        if (completeVideoFile.exists() && completeVideoFile.isFile) {
            intent.putExtra(Intent.EXTRA_TITLE, completeVideoFile.name)
            saveLauncher.launch(intent)
        } else if (partialVideoFile.exists() && partialVideoFile.isFile) {
            intent.putExtra(Intent.EXTRA_TITLE, partialVideoFile.name)
            saveLauncher.launch(intent)
        } else {
            viewModel.showMessage("Nothing to save")
            saveRequested = false
        }
    }


    /**
     * First step of the swap chain, run by both the merge action and the device swap action. It
     * checks for a signed-in user and a selected model, resolves the model id and file name, then
     * either posts modelDownloadEvent or goes straight to downloadCheckpoint. Every missing value
     * after the login check sets errorEvent; a missing user only shows a message.
     */
    suspend fun downloadModel() {

        val user = FirebaseAuth.getInstance().currentUser
        if (user == null) {
            viewModel.showMessage("Not logged in")
            return
        } else {
            val model = viewModel.selectedFaceModel.value
            if (model == null) {
                val message = getString(R.string.no_model_selected)
                viewModel.showMessage(message)
                errorEvent.value = true
                return
            }

            val userId = user.uid
            val modelName =
                viewModel.modelStore.getModelId(userId, model.faceModelId, model.isPretrain)

            if (modelName.isNullOrEmpty()) {
                errorEvent.value = true
                return
            }

            val modelFileName = viewModel.modelStore.getModelFileName(modelName)

            if (modelFileName == null) {
                errorEvent.value = true
                return
            }

            // The file name is stored on the selected model here because handleAdsCallback later
            // passes model.modelFileName to swapFaces.
            viewModel.selectedFaceModel.value!!.modelFileName = modelFileName

            val modelDownloadDetails =
                viewModel.modelStore.getModelDownloadDetails(modelName, modelFileName)

            if (modelDownloadDetails == null) {
                errorEvent.value = true
                return
            }

            // When no download is required, the model step is skipped and the chain moves directly
            // to the checkpoint step.
            if (modelDownloadDetails.downloadRequired) {
                modelDownloadEvent.value = modelDownloadDetails
            } else {
                downloadCheckpoint()
            }
        }
    }

    /**
     * Second step of the chain: asks the downloader whether this user's checkpoint for the model
     * needs fetching. A null answer is treated the same as no download required and posts
     * checkpointReadyEvent directly. Otherwise checkpointDownloadEvent hands the details to the
     * checkpoint download action.
     */
    suspend fun downloadCheckpoint() {

        val user = FirebaseAuth.getInstance().currentUser
        if (user == null) {
            viewModel.showMessage("Not logged in")
            return
        } else {

            val model = viewModel.selectedFaceModel.value
            if (model == null) {
                val message = getString(R.string.no_model_selected)
                viewModel.showMessage(message)
                errorEvent.value = true
                return
            }

            val checkpointDownloadDetails =
                viewModel.modelStore.getCheckpointDownloadDetails(model, user.uid)

            if (checkpointDownloadDetails == null || !checkpointDownloadDetails.downloadRequired) {
                checkpointReadyEvent.value = true
            } else {
                checkpointDownloadEvent.value = checkpointDownloadDetails
            }
        }

    }

    /**
     * Enabling pulses the animator's property toward its end value and back every 500 ms,
     * repeating without limit; disabling calls end() to stop the repeat.
     */
    private fun toggleAnimator(animator: ObjectAnimator, enable: Boolean) {
        if (enable) {
            animator.duration = 500
            animator.repeatCount = ValueAnimator.INFINITE
            animator.repeatMode = ValueAnimator.REVERSE
            animator.start()
        } else {
            animator.end()
        }
    }

    /**
     * Colors the button with the enabled or disabled tint and can also change its visibility and
     * pulse. With visibility null, only the animator is toggled. Example: updateButton(pause,
     * false, View.GONE) applies the disabled tint and hides the button without touching any
     * animator.
     */
    fun updateButton(
        button: FloatingActionButton, enable: Boolean,
        visibility: Int? = null, animator: ObjectAnimator? = null
    ) {
        if (enable) {
            button.backgroundTintList = ColorStateList.valueOf(requireContext().getColor(R.color.button_enabled))
        } else {
            button.backgroundTintList = ColorStateList.valueOf(requireContext().getColor(R.color.button_disabled))
        }
        listOf(View.VISIBLE, View.INVISIBLE, View.GONE, null).contains(visibility)
        if (visibility == null) {
            if (animator != null) {
                toggleAnimator(animator, enable)
            }
        } else if (visibility == View.VISIBLE) {
            // Show the button before the animation starts
            button.visibility = visibility
            if (animator != null) {
                toggleAnimator(animator, enable)
            }
        } else {
            // Stop the animation before the button is hidden
            if (animator != null) {
                toggleAnimator(animator, enable)
            }
            button.visibility = visibility
        }
        if (enable) {
            button.backgroundTintList = ColorStateList.valueOf(requireContext().getColor(R.color.button_enabled))
        } else {
            button.backgroundTintList = ColorStateList.valueOf(requireContext().getColor(R.color.button_disabled))
        }
    }

    /**
     * Inflates fragment_swap and binds it. binding must be set here because onViewCreated and
     * every helper read it.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_swap, container, false)
        binding = FragmentSwapBinding.bind(view)

        return view
    }

    override fun onResume() {
        super.onResume()

        binding.root.requestLayout()
    }

    /**
     * Wires every observer and click handler, builds the three pulse animators, then restores
     * button and preview state from the swapper's prefs. Observers are tied to viewLifecycleOwner,
     * so they stop delivering when the view is destroyed.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mediaController = AlwaysVisibleMediaController(context)

        updateStorageInfo()

        // Storage usage changes while any of the processing steps runs
        viewModel.v6VideoSwapper.swappedFrames.observe(viewLifecycleOwner) {
            updateStorageInfo()
        }
        viewModel.v6VideoSwapper.statusText.observe(viewLifecycleOwner) {
            updateStorageInfo()
        }
        viewModel.videoSwapSettings.galbeRioConfig.progress.observe(viewLifecycleOwner) {
            updateStorageInfo()
        }
        viewModel.videoSwapSettings.galbeRioConfigAlt.progress.observe(viewLifecycleOwner) {
            updateStorageInfo()
        }
        viewModel.v6FaceExtractor.progress.observe(viewLifecycleOwner) {
            updateStorageInfo()
        }

        // Each animator targets the button's backgroundTintList with only an end value, so it
        // animates from the current tint to white; ColorStateListEvaluator supplies the in-between
        // values.
        extractAnimator = ObjectAnimator.ofPropertyValuesHolder(
            binding.processExtractFramesButton,
            PropertyValuesHolder.ofObject(
                "backgroundTintList", ColorStateListEvaluator(),
                ColorStateList.valueOf(Color.WHITE)
            )
        )
        deviceAnimator = ObjectAnimator.ofPropertyValuesHolder(
            binding.v4SwapDevice,
            PropertyValuesHolder.ofObject(
                "backgroundTintList", ColorStateListEvaluator(),
                ColorStateList.valueOf(Color.WHITE)
            )
        )
        saveAnimator = ObjectAnimator.ofPropertyValuesHolder(
            binding.v4SwapSave,
            PropertyValuesHolder.ofObject(
                "backgroundTintList", ColorStateListEvaluator(),
                ColorStateList.valueOf(Color.WHITE)
            )
        )

        // Changing the selected model changes the training checks in canSwap, so the swap button's
        // tint and pulse are recomputed without showing messages.
        viewModel.selectedFaceModel.observe(viewLifecycleOwner) {
            updateButton(binding.v4SwapDevice, canSwap(false, false), animator = deviceAnimator)
        }

        // Frame extraction goes through handleAdsCallback with granted set to true, the same entry
        // point the view model's adsCallback uses.
        binding.processExtractFramesButton.setOnClickListener {
            handleAdsCallback(extractFramesCallback, true)
        }

        binding.extractFacesButton.setOnClickListener {
            viewModel.v6FaceExtractor.extractFaces()
        }

        viewModel.videoSwapSettings.galbeRioConfigAlt.progress.observe(viewLifecycleOwner) {
            frameCount = it
            updateMergeProgress()
        }

        viewModel.videoSwapSettings.galbeRioConfigAlt.status.observe(viewLifecycleOwner) {
            setExtractFramesStatus(it)
        }

        // A device swap requested by the extractor enters the same download chain as the swap
        // button, through the device swap action.
        viewModel.videoSwapSettings.deviceSwapRequest.observe(viewLifecycleOwner) {
            lifecycleScope.launch {
                val action = V6SwapDeviceFragmentSwapDeviceAction(this@V6SwapDeviceFragment)
                action.run()
            }
        }

        // While frames are being extracted, the extract button gets the enabled tint and pulses;
        // when extraction stops, the pulse ends and the button turns disabled.
        viewModel.videoSwapSettings.galbeRioConfigAlt.running.observe(viewLifecycleOwner) {
            updateButton(binding.processExtractFramesButton, it, animator = extractAnimator)
        }

        viewModel.videoSwapSettings.galbeRioConfigAlt.progress.observe(viewLifecycleOwner) {
            setExtractFramesProgress(it)
        }

        viewModel.v6FaceExtractor.status.observe(viewLifecycleOwner) {
            setExtractFacesStatus(it)
        }

        viewModel.v6FaceExtractor.progress.observe(viewLifecycleOwner) {
            setExtractFacesProgress(it)
        }

        viewModel.v6FaceExtractor.extractedFaces.observe(viewLifecycleOwner) {
            updateSwapProgress()
        }

        // The first-commit helpers that move the page through a swap: the end of a frame
        // extraction (state 2) marks the frames extracted and starts the face extraction; while
        // frames are extracted their pause button shows and cancels; each face-extracted frame,
        // each swapped frame, the newest composited frame and a wait for faces update the page;
        // all frames swapped starts the merge; the save result resets the save button; the page is
        // laid out as a swap starts and stops.
        viewModel.videoSwapSettings.galbeRioConfigAlt.progressData.observe(viewLifecycleOwner, LiveDataObserver(SwapDeviceCallback(this, 0)))
        viewModel.videoSwapSettings.galbeRioConfigAlt.loadingData.observe(viewLifecycleOwner, LiveDataObserver(SwapDeviceCallback(this, 10)))
        binding.extractVideoPauseButton.setOnClickListener(SwapDeviceClickListener(this, 4))
        viewModel.v6FaceExtractor.frameCount.observe(viewLifecycleOwner, LiveDataObserver(SwapDeviceCallback(this, 25)))
        viewModel.v6VideoSwapper.progressLive.observe(viewLifecycleOwner, LiveDataObserver(SwapDeviceCallback(this, 4)))
        viewModel.v6VideoSwapper.messageLive.observe(viewLifecycleOwner, LiveDataObserver(SwapDeviceCallback(this, 5)))
        viewModel.v6VideoSwapper.loadingLive.observe(viewLifecycleOwner, LiveDataObserver(SwapDeviceCallback(this, 2)))
        viewModel.v6VideoSwapper.stageLive.observe(viewLifecycleOwner, LiveDataObserver(SwapDeviceSaveObserver(this, binding.v4SwapSave, 0)))
        viewModel.v6VideoSwapper.resultLiveData.observe(viewLifecycleOwner, LiveDataObserver(SwapDeviceCallback(this, 8)))
        viewModel.v6VideoSwapper.swapRunningLive.observe(viewLifecycleOwner, LiveDataObserver(SwapDeviceObserver(this, binding.saveVideoTipText, 0)))

        // Resetting isSwapping and recomputing canSwap returns the swap button to its idle look
        // after any failed step.
        errorEvent.observe(viewLifecycleOwner) {
            isSwapping = false
            updateButton(binding.v4SwapDevice, canSwap(false, false), animator = deviceAnimator)
        }

        // Each download runs in the fragment's lifecycleScope, so the suspend call is tied to the
        // fragment rather than to its view.
        modelDownloadEvent.observe(viewLifecycleOwner) { modelDownloadDetails ->
            lifecycleScope.launch {
                val action = V6SwapDeviceFragmentModelDownloadAction(
                    this@V6SwapDeviceFragment,
                    modelDownloadDetails
                )
                action.run()
            }
        }

        checkpointDownloadEvent.observe(viewLifecycleOwner) { checkpointDownloadDetails ->
            lifecycleScope.launch {
                val action = V6SwapDeviceFragmentCheckpointDownloadAction(
                    this@V6SwapDeviceFragment,
                    checkpointDownloadDetails
                )
                action.run()
            }
        }

        val saveButton = binding.v4SwapSave

        // A finished merge makes the save button pulse; saveEnabled only changes its tint.
        viewModel.v6VideoSwapper.mergeFinished.observe(viewLifecycleOwner) {
            updateButton(saveButton, it, animator = saveAnimator)
        }

        viewModel.v6VideoSwapper.saveEnabled.observe(viewLifecycleOwner) {
            updateButton(saveButton, it)
        }

        viewModel.v6VideoSwapper.mergeProgress.observe(viewLifecycleOwner) {
            setMergeProgress(it)
        }

        viewModel.v6VideoSwapper.mergeStatus.observe(viewLifecycleOwner) {
            setMergeStatus(it)
        }

        // The swap button sets swapRequest, and this observer begins the download chain that ends
        // with swapFaces.
        viewModel.v6VideoSwapper.swapRequest.observe(viewLifecycleOwner) {
            lifecycleScope.launch {
                val action = V6SwapDeviceFragmentMergeAction(this@V6SwapDeviceFragment)
                action.run()
            }
        }

        // Reaching here means the model and checkpoint are in place, so the swap starts as a
        // granted device swap callback.
        checkpointReadyEvent.observe(viewLifecycleOwner) {
            SwapDeviceCallback(this, 3).invoke(it)
        }

        viewModel.v6VideoSwapper.swappedFrames.observe(viewLifecycleOwner) {
            updateSwapProgress()
        }

        viewModel.v6VideoSwapper.mergedVideoReady.observe(viewLifecycleOwner, LiveDataObserver(SwapDeviceObserver(this, binding.saveVideoTipText, 1)))

        val textView200 = binding.textView200

        // canSwap with showMessages set to true tells the user why a swap is refused; only an
        // accepted swap sets isSwapping and posts swapRequest.
        binding.v4SwapDevice.setOnClickListener {
            if (canSwap(false, true)) {
                isSwapping = true
                viewModel.v6VideoSwapper.swapRequest.value = true
            }
        }

        // In this handler, pause only clears isSwapping and hides its own button.
        binding.v4SwapPause.setOnClickListener {
            isSwapping = false
            updateButton(binding.v4SwapPause, false, View.GONE)
            // The running face extraction and swap stop after their current frame.
            SwapDeviceClickListener(this, 1).onClick(it)
        }

        // The pause button is visible and enabled exactly while the swapper reports a running
        // swap.
        viewModel.v6VideoSwapper.swapRunning.observe(viewLifecycleOwner) {
            updateButton(binding.v4SwapPause, it, if (it) View.VISIBLE else View.GONE)
        }

        // Save merges the swapped frames first when needed, then opens the document picker.
        binding.v4SwapSave.setOnClickListener(SwapDeviceClickListener(this, 2))

        viewModel.v6VideoSwapper.statusText.observe(viewLifecycleOwner) {
            textView200.text = it
            textView200.visibility = View.VISIBLE
        }

        viewModel.v6VideoSwapper.mergedFrames.observe(viewLifecycleOwner) {
            updateMergeProgress()
        }

        // Error text and status text share textView200, so whichever was posted last stays on
        // screen.
        viewModel.v6VideoSwapper.errorText.observe(viewLifecycleOwner) {
            textView200.text = it
            textView200.visibility = View.VISIBLE
        }

        // When the prefs mark a merged video, save is enabled and the video replaces the swapped
        // face preview. Otherwise, save is enabled only if at least one frame has been merged, and
        // the last swapped face is previewed.
        if (viewModel.v6VideoSwapper.prefs.getBoolean("videoSwapIsMergedVideo", false)) {
            updateButton(binding.v4SwapSave, true)
            binding.v3SwapVideoSwappedFaceLayout.visibility = View.GONE
            showMergedVideo()
        } else {
            updateButton(binding.v4SwapSave, viewModel.v6VideoSwapper.mergedFrameCount() > 0)
            binding.v6MergedVideoLayout.visibility = View.GONE
            showLastSwappedFace()
        }

        // The swap button is shown only when a video exists and its frames have been extracted.
        // After an earlier device swap, the button stays visible but gets no pulse animator.
        if (viewModel.videoSwapSettings.isCropped()) {
            if (viewModel.videoSwapSettings.isVideoFramesExtracted) {
                if (viewModel.v6VideoSwapper.prefs.getBoolean("videoSwapIsDeviceSwapped", false)) {
                    updateButton(binding.v4SwapDevice, canSwap(false, false), View.VISIBLE)
                } else {
                    updateButton(binding.v4SwapDevice, canSwap(false, false), View.VISIBLE, deviceAnimator)
                }
            } else {
                updateButton(binding.v4SwapDevice, false, View.GONE, deviceAnimator)
            }
        } else {
            updateButton(binding.v4SwapDevice, false, View.GONE, deviceAnimator)
        }

        // The pause button and the status text start hidden until swapRunning or a status or error
        // text arrives.
        updateButton(binding.v4SwapPause, false, View.GONE)
        textView200.visibility = View.GONE

        // The view model delivers pairs of callback id and granted flag. For example, the device
        // swap id with false raises errorEvent.
        viewModel.v6VideoSwapper.adsCallback.observe(viewLifecycleOwner) {
            handleAdsCallback(it.first, it.second)
        }

        updateSwapProgress()
        updateMergeProgress()
    }

    override fun onPause() {
        mediaController.hide()

        super.onPause()
    }

    /**
     * Decides whether a swap may start. The checks run in this order: a video exists, a model is
     * selected, frames are extracted unless ignoreFrames is set, the model is trained, the
     * swapper's state is not 1, and no device swap has been recorded. It first hides the hint and
     * the training warning, then shows the warning for untrained models even when showMessages is
     * false, so calling it also changes the screen.
     */
    private fun canSwap(ignoreFrames: Boolean, showMessages: Boolean): Boolean {
        binding.deviceSwapHint.visibility = View.GONE
        binding.deviceSwapTrainingWarning.visibility = View.GONE
        if (!viewModel.videoSwapSettings.isCropped()) {
            if (showMessages) {
                viewModel.showMessage("Process a video to swap")
            }
            return false
        }
        val model = viewModel.selectedFaceModel.value
        if (model == null) {
            val message = getString(R.string.no_model_selected)
            if (showMessages) {
                viewModel.showMessage(message)
            }
            return false
        }
        if (!ignoreFrames && !viewModel.videoSwapSettings.isVideoFramesExtracted) {
            if (showMessages) {
                viewModel.showMessage("Frames not extracted")
            }
            return false
        }
        // Training done on the device is stored per model id and added to the model's own
        // iterations. Example: the model has 0 iterations and no device count is stored, so the sum
        // is 0 and the swap is refused as not trained.
        val deviceIterations = viewModel.preferences.getInt("deviceTrainingIterations_" + model.faceModelId, 0)
        if (model.iterations + deviceIterations == 0) {
            val message = getString(R.string.model_not_trained)
            binding.deviceSwapTrainingWarning.visibility = View.VISIBLE
            if (showMessages) {
                viewModel.showMessage(message)
            }
            return false
        }
        // A non-pretrain model with no device training needs at least 1000 iterations of its own:
        // 500 is refused as undertrained, while 1000 passes. Pretrain models and any model with
        // device training skip this check.
        if (!model.isPretrain && deviceIterations <= 0) {
            if (model.iterations <= 0) {
                val message = getString(R.string.model_not_trained)
                binding.deviceSwapTrainingWarning.visibility = View.VISIBLE
                if (showMessages) {
                    viewModel.showMessage(message)
                }
                return false
            }
            if (model.iterations < 1000) {
                val message = getString(R.string.model_undertrained)
                binding.deviceSwapTrainingWarning.visibility = View.VISIBLE
                if (showMessages) {
                    viewModel.showMessage(message)
                }
                return false
            }
        }
        // A missing state counts as 0.
        if ((viewModel.v6VideoSwapper.state.value ?: 0) == 1) {
            return false
        }
        // Once the prefs record a device swap, swapping stays refused until that flag is cleared.
        return !viewModel.v6VideoSwapper.prefs.getBoolean("videoSwapIsDeviceSwapped", false)
    }

    /**
     * Runs the action tied to a callback id once it is granted. Frame extraction first stops the
     * pulse and disables the button, then extracts from the trimmed clip. A granted device swap starts face extraction if it is not already running, hands the
     * swapper the extractor's current face records, then calls swapFaces with the model file name set by downloadModel. A refused device swap raises
     * errorEvent; a refused frame extraction does nothing.
     */
    fun handleAdsCallback(callback: String, granted: Boolean) {
        if (granted) {
            if (callback == extractFramesCallback) {
                updateButton(binding.processExtractFramesButton, false, View.VISIBLE, extractAnimator)
                viewModel.videoSwapSettings.galbeRioConfigAlt.extractFrames(
                    viewModel.videoSwapSettings.croppedLimitedFile,
                    viewModel.videoSwapSettings.framesDir
                )
            } else if (callback == deviceSwapCallback) {
                if (!viewModel.v6FaceExtractor.isRunning()) {
                    viewModel.v6FaceExtractor.extractFaces()
                }
                val model = viewModel.selectedFaceModel.value!!
                // The options go in the order quality, scale, 0, blend, which gives [30, 1.0, 0,
                // 1.0] with the fields above. The swap runs in the fragment's lifecycleScope and is
                // marked running meanwhile.
                // The swapper works on the extractor's current face records (a picked video replaces them).
                viewModel.v6VideoSwapper.saveData = viewModel.v6FaceExtractor.saveData
                lifecycleScope.launch {
                SwapDirectories.mergedFramesDir(requireContext()).mkdir()
                SwapDirectories.swappedFacesDir(requireContext()).mkdir()
                viewModel.v6VideoSwapper.swapRunningLive.value = true
                viewModel.v6VideoSwapper.swapFaces(
                    model.modelFileName,
                    model,
                    SwapDirectories.mergedFramesDir(requireContext()),
                    viewModel.v6FaceExtractor.extractedFramesDir,
                    viewModel.v6FaceExtractor.extractedFacesDir,
                    SwapDirectories.swappedFacesDir(requireContext()),
                    listOf(convertQuality, convertScale, 0, convertBlend)
                )
                viewModel.v6VideoSwapper.swapRunningLive.value = false
                }
            }
        } else if (callback == deviceSwapCallback) {
            errorEvent.value = true
        }
    }

    private fun setExtractFramesProgress(progress: Int) {
        binding.extractFramesProgress.progress = progress
    }

    private fun setExtractFacesProgress(progress: Int) {
        binding.extractFacesProgress.progress = progress
    }

    /**
     * The progress bar is looked up through view rather than binding, so calls made when the
     * fragment has no view do nothing.
     */
    fun setMergeProgress(progress: Int) {
        view?.findViewById<ProgressBar>(R.id.mergeProgress)?.progress = progress
    }

    private fun setExtractFramesStatus(status: String) {
        binding.extractFramesStatus.text = status
    }

    private fun setExtractFacesStatus(status: String) {
        binding.extractFacesStatus.text = status
    }

    private fun setMergeStatus(status: String) {
        view?.findViewById<TextView>(R.id.mergeStatus)?.text = status
    }

    /**
     * Shows merged frames over total frames only when the prefs mark a merged video; otherwise it
     * reports 0 merged. Example: 150 merged of 300 frames sets the bar to 50 and the text to
     * "Merged frames: 150/300". A missing frame count is treated as 0.
     */
    fun updateMergeProgress() {
        val totalFrames = viewModel.videoSwapSettings.framesDir.listFiles()?.size ?: 0
        val mergedFrames = viewModel.v6VideoSwapper.mergedFrameCount()
        if (viewModel.v6VideoSwapper.prefs.getBoolean("videoSwapIsMergedVideo", false)) {
            setMergeProgress((mergedFrames * 1.0f / totalFrames * 100).toInt())
            setMergeStatus(String.format("Merged frames: %d/%d", mergedFrames, totalFrames))
        } else {
            setMergeProgress(0)
            setMergeStatus(String.format("Merged frames: %d/%d", 0, totalFrames))
        }
    }

    /**
     * Previews the newest swapped frame, taking the last file after sorting by path. Its height is
     * capped at 180 dp converted to pixels: at a density of 2.0 the cap is 360 px, so a 512 px
     * image gets a 360 px view while a 200 px image keeps 200. Layout params are reassigned only
     * when the height changes. Nothing is shown when the folder is empty or the file cannot be
     * decoded.
     */
    fun showLastSwappedFace() {
        val imageView = binding.v3SwapVideoSwappedFace
        val files = SwapDirectories.swappedFramesDir(viewModel.v6VideoSwapper.application).listFiles()
        val file = if (files != null && files.isNotEmpty()) {
            files.sort()
            files.last()
        } else {
            null
        }
        val bitmap = BitmapFactory.decodeFile(file?.absolutePath)
        if (bitmap != null) {
            val layoutParams = imageView.layoutParams
            var height = bitmap.height
            val maxHeight = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 180f, resources.displayMetrics
            ).toInt()
            if (height > maxHeight) {
                height = maxHeight
            }
            if (layoutParams.height != height) {
                layoutParams.height = height
                imageView.layoutParams = layoutParams
            }
            imageView.setImageBitmap(bitmap)
            binding.v3SwapVideoSwappedFaceLayout.visibility = View.GONE
            binding.v3SwapVideoSwappedFaceLayout.visibility = View.VISIBLE
        }
    }

    /**
     * Shows the used and total space of the app's files volume in units of 1024 × 1024 bytes.
     * Example: 2,147,483,648 bytes total and 1,073,741,824 free gives "Storage: 1024/2048 mb
     * (50.0%)".
     */
    fun updateStorageInfo() {
        val storageInfo = binding.v6StorageInfo
        val filesDir = viewModel.getApplication<Application>().filesDir
        val mb = 1024.0
        val usedSpace = filesDir.totalSpace - filesDir.freeSpace * 1.0
        // The percent sign is appended after formatting because a bare % in the pattern would be
        // read as a format specifier.
        storageInfo.text = String.format(
            "Storage: %.0f/%.0f mb (%.1f",
            usedSpace / mb / mb,
            filesDir.totalSpace * 1.0 / mb / mb,
            (filesDir.totalSpace - filesDir.freeSpace * 1.0) / (filesDir.totalSpace * 1.0) * 100
        ) + "%)"
        // Warn when less than 100 MB are left
        if (viewModel.getApplication<Application>().filesDir.freeSpace > 104857600L) {
            storageInfo.setTextColor(requireContext().getColor(R.color.storage_ok))
        } else {
            storageInfo.setTextColor(requireContext().getColor(R.color.storage_low))
        }
    }

    /**
     * Computes swap progress from file counts, swapped frames over extracted frames. Example: 120
     * swapped of 480 extracted sets the bar to 25 and the text to "Swapped frames: 120/480". The
     * preview refreshes only when the newest swapped index has extracted faces recorded and no
     * merged video is marked.
     */
    fun updateSwapProgress() {
        val framesDir = SwapDirectories.framesDir(requireContext())
        SwapDirectories.mergedFramesDir(requireContext())
        val swappedFramesDir = SwapDirectories.swappedFramesDir(requireContext())
        // With N swapped files the newest index is N - 1, so an empty folder gives -1 and the
        // preview is skipped.
        val lastIndex = (swappedFramesDir.listFiles()?.size ?: 0) - 1
        if (lastIndex >= 0 && viewModel.v6FaceExtractor.saveData.extractedFacesFrameList.containsKey(lastIndex)) {
            val faces = viewModel.v6FaceExtractor.saveData.extractedFacesFrameList[lastIndex]
            if (faces != null) {
                val face: IaeExtractedFace? = faces[0]
            }
            if (!viewModel.v6VideoSwapper.prefs.getBoolean("videoSwapIsMergedVideo", false)) {
                showLastSwappedFace()
            }
        }
        val progress = ((swappedFramesDir.listFiles()?.size ?: 0) * 1.0f /
                (framesDir.listFiles()?.size ?: 1) * 100).toInt()
        view?.findViewById<ProgressBar>(R.id.swapProgress)?.progress = progress
        val status = String.format(
            "Swapped frames: %d/%d",
            swappedFramesDir.listFiles()?.size ?: 0,
            framesDir.listFiles()?.size ?: 0
        )
        view?.findViewById<TextView>(R.id.swapStatus)?.text = status
    }

    /**
     * Plays completed.mp4 when it exists. The view height comes from the video's height metadata,
     * capped at 180 dp like the face preview, and is 0 when that metadata is missing. The shared
     * media controller is attached before the URI is set, and seekTo(1) places playback 1 ms into
     * the video.
     */
    fun showMergedVideo() {
        val context = requireContext()
        val folder = File(context.filesDir, "video_deepfake_files")
        val completeVideoFile = File(folder, "completed.mp4")
        val uri = Uri.fromFile(completeVideoFile)
        Objects.toString(uri)
        completeVideoFile.exists()
        if (uri.toFile().exists()) {
            val videoView = requireView().findViewById<VideoView>(R.id.v6MergedVideo)
            val layoutParams = videoView.layoutParams
            val retriever = MediaMetadataRetriever()
            retriever.setDataSource(requireContext(), uri)
            val heightText = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
            retriever.release()
            val height: Int
            if (heightText != null && heightText.isNotEmpty()) {
                var videoHeight = heightText.toInt()
                val maxHeight = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 180f, resources.displayMetrics
                ).toInt()
                if (videoHeight > maxHeight) {
                    videoHeight = maxHeight
                }
                height = videoHeight
            } else {
                height = 0
            }
            layoutParams.height = height
            videoView.layoutParams = layoutParams
            mediaController.setMediaPlayer(videoView)
            mediaController.setAnchorView(videoView)
            videoView.setMediaController(mediaController)
            videoView.visibility = View.GONE
            videoView.setVideoURI(uri)
            videoView.seekTo(1)
            videoView.visibility = View.VISIBLE
        }
    }

    /*
     * The names SwapDeviceCallback, SwapDeviceObserver, SwapDeviceClickListener and
     * SwapDeviceSaveObserver use for the helpers above.
     */
    fun applyButtonState(
        button: FloatingActionButton, enable: Boolean,
        visibility: Int? = null, animator: ObjectAnimator? = null
    ) = updateButton(button, enable, visibility, animator)

    fun canSwapDevice(extractionSkipped: Boolean, checkBottomSheetState: Boolean) =
        canSwap(extractionSkipped, checkBottomSheetState)

    fun setSwapProgress(progress: Int) = setExtractFramesProgress(progress)

    fun setSwapText(status: String) = setExtractFramesStatus(status)

    fun setExtractProgress(progress: Int) = setExtractFacesProgress(progress)

    fun setExtractText(status: String) = setExtractFacesStatus(status)

    fun setMergeText(status: String) = setMergeStatus(status)

    /**
     * A merge status (1 merging, 2 finished, 3 cancelled, -1 failed) goes to SwapDeviceSaveObserver,
     * which shows it and ends the merge.
     */
    fun setMergeStatus(status: Int?) = SwapDeviceSaveObserver(this, binding.v4SwapSave, 1).invoke(status)

    fun resetSwapProgress() = updateSwapProgress()

    fun startSwapObservers() = updateMergeProgress()

    fun showSwappedFacePreview() = showLastSwappedFace()

    /**
     * Extracts the faces of the extracted frames (the job started once the frames are extracted).
     */
    fun extractVideoControlsJob() = viewModel.v6FaceExtractor.extractFaces()

    /**
     * Starts the download chain that ends in the swap (downloadModel), as the swap button does.
     */
    suspend fun setUpSwapMergeControlsTask(fragment: V6SwapDeviceFragment) =
        V6SwapDeviceFragmentSwapDeviceAction(fragment).run()
}
