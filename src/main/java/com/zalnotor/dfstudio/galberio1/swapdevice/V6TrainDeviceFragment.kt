/*
 * Runs on-device training of a face-swap model from one screen. It binds the layout's views by
 * hand, mirrors trainer and job state into the buttons and progress text, and drives the start
 * sequence. Pressing start goes through TrainingJobCheck, then downloadModel, then
 * downloadCheckpoint, and finally startTraining. Each download that is needed is posted to
 * modelDownloadResult or checkpointDownloadResult, and an observer hands it to
 * ModelDownloadConfirm or CheckpointDownloadConfirm. Most steps that stop early hide the shared
 * progress indicator through the activity-scoped V6DeepfakeStudio, which also holds the selected
 * face model, the model store and the trainer.
 */
package com.zalnotor.dfstudio.galberio1.swapdevice

import android.app.Application
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import androidx.viewbinding.ViewBindings
import com.zalnotor.dfstudio.R
import com.zalnotor.dfstudio.galberio1.FaceModel
import com.google.android.material.floatingactionbutton.FloatingActionButton
import databinding.FragmentV6TrainDeviceBinding
import faceset.FaceSetUtils
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.signals.SignalUtils
import app.auth.LiveDataObserver
import com.zalnotor.dfstudio.galberio1.v6.IntCallback
import com.zalnotor.dfstudio.galberio1.v6.tfliteTrain

class V6TrainDeviceFragment : Fragment() {

    /**
     * Assigned in onCreateView only after every required view is found, so reading it before then
     * throws.
     */
    lateinit var binding: FragmentV6TrainDeviceBinding

    /**
     * Shared with the host activity, so the selected model, trainer and job state outlive this
     * fragment's view. The helper classes also reach them through this property.
     */
    val v6DeepfakeStudio by activityViewModels<V6DeepfakeStudio>()

    val trainingItems = ArrayList<Float>()

    /**
     * Holds model download details that need confirming. downloadModel sets it, and the observer
     * registered in onViewCreated passes each value to callback. A null value only hides the
     * progress indicator.
     */
    val modelDownloadResult = MutableLiveData<DownloadDetails?>()
    /**
     * The same handoff for checkpoints: downloadCheckpoint sets it and callback2 runs
     * CheckpointDownloadConfirm.
     */
    val checkpointDownloadResult = MutableLiveData<DownloadDetails?>()

    /**
     * Tints the button bright green when enabled and dark translucent green otherwise. Visibility
     * changes only when vis is given, so a call without it, as in startTraining, dims the button
     * but leaves it shown. Only the colour changes, so the button stays clickable either way.
     */
    fun setButtonState(button: FloatingActionButton, enabled: Boolean, vis: Int? = null) {
        if (enabled) {
            button.backgroundTintList = ColorStateList.valueOf(requireContext().getColor(R.color.neon_green))
        } else {
            button.backgroundTintList = ColorStateList.valueOf(requireContext().getColor(R.color.dark_transparent_green_bg))
        }
        if (vis != null) {
            button.visibility = vis
        }
        if (enabled) {
            button.backgroundTintList = ColorStateList.valueOf(requireContext().getColor(R.color.neon_green))
        } else {
            button.backgroundTintList =
                ColorStateList.valueOf(requireContext().getColor(R.color.dark_transparent_green_bg))
        }
    }

    override fun onCreateView (
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflated without attaching, because onCreateView must return the root for the fragment
        // manager to attach.
        val view = inflater.inflate(R.layout.fragment_v6_train_device, container, false)
        // Every view of the layout is required; the first missing one is reported.
        var id = R.id.training_progress
        // id tracks the view being looked up. A failed lookup leaves run early with id still
        // naming that view, so control reaches the throw below instead of the return.
        run {
            val trainingProgress = ViewBindings.findChildViewById<TextView>(view, id) ?: return@run
            id = R.id.progress_training_pb
            val progressBar = ViewBindings.findChildViewById<ProgressBar>(view, id) ?: return@run
            id = R.id.tvLabel1
            // Views looked up only to check they are present, such as the labels, still fail the
            // inflate when absent, even though the binding never holds them.
            ViewBindings.findChildViewById<TextView>(view, id) ?: return@run
            id = R.id.tvLabel2
            ViewBindings.findChildViewById<TextView>(view, id) ?: return@run
            id = R.id.tvLabel3
            ViewBindings.findChildViewById<TextView>(view, id) ?: return@run
            id = R.id.tvLabel4
            ViewBindings.findChildViewById<TextView>(view, id) ?: return@run
            id = R.id.tvLabel5
            ViewBindings.findChildViewById<TextView>(view, id) ?: return@run
            id = R.id.tvLabel6
            ViewBindings.findChildViewById<TextView>(view, id) ?: return@run
            id = R.id.tvLabel7
            ViewBindings.findChildViewById<TextView>(view, id) ?: return@run
            id = R.id.tvLabel8
            ViewBindings.findChildViewById<TextView>(view, id) ?: return@run
            id = R.id.tvLabel9
            ViewBindings.findChildViewById<TextView>(view, id) ?: return@run
            id = R.id.tvLabel10
            ViewBindings.findChildViewById<TextView>(view, id) ?: return@run
            id = R.id.tvLabel11
            ViewBindings.findChildViewById<TextView>(view, id) ?: return@run
            id = R.id.tvLabel12
            ViewBindings.findChildViewById<TextView>(view, id) ?: return@run
            id = R.id.tvLabel13
            ViewBindings.findChildViewById<TextView>(view, id) ?: return@run
            id = R.id.spinner
            val spinner = ViewBindings.findChildViewById<Spinner>(view, id) ?: return@run
            id = R.id.inputField
            val inputField = ViewBindings.findChildViewById<EditText>(view, id) ?: return@run
            id = R.id.inputField2
            ViewBindings.findChildViewById<EditText>(view, id) ?: return@run
            id = R.id.inputField3
            ViewBindings.findChildViewById<EditText>(view, id) ?: return@run
            id = R.id.inputField4
            ViewBindings.findChildViewById<FloatingActionButton>(view, id) ?: return@run
            id = R.id.startButton
            val startButton = ViewBindings.findChildViewById<FloatingActionButton>(view, id) ?: return@run
            id = R.id.stopButton
            val stopButton = ViewBindings.findChildViewById<FloatingActionButton>(view, id) ?: return@run
            id = R.id.sliderInstructions
            val sliderInstructions = ViewBindings.findChildViewById<TextView>(view, id) ?: return@run
            id = R.id.iv_start_training_timer
            val timer = ViewBindings.findChildViewById<ImageView>(view, id) ?: return@run
            id = R.id.iv_end_training_stopwatch
            val stopwatch = ViewBindings.findChildViewById<ImageView>(view, id) ?: return@run
            id = R.id.layout1
            ViewBindings.findChildViewById<LinearLayout>(view, id) ?: return@run
            id = R.id.layout3
            ViewBindings.findChildViewById<LinearLayout>(view, id) ?: return@run
            id = R.id.layout5
            ViewBindings.findChildViewById<LinearLayout>(view, id) ?: return@run
            id = R.id.layout13
            val layout13 = ViewBindings.findChildViewById<LinearLayout>(view, id) ?: return@run
            id = R.id.trainingProgressBar
            val trainingProgressBar = ViewBindings.findChildViewById<ProgressBar>(view, id) ?: return@run

            // The layout's root must be a LinearLayout; any other root type throws
            // ClassCastException here.
            val root = view as LinearLayout
            binding = FragmentV6TrainDeviceBinding(
                root,
                trainingProgress,
                progressBar,
                spinner,
                inputField,
                startButton,
                stopButton,
                sliderInstructions,
                timer,
                stopwatch,
                layout13,
                trainingProgressBar)
            return root
        }
        // getResourceName turns the numeric ID into its package:type/name form for the error text.
        val resourceName = view.resources.getResourceName(id)
        throw NullPointerException("Missing required view with ID: $resourceName")
    }

    override fun onResume() {
        super.onResume()

        binding.root.requestLayout()

        // The epochs field is editable while no training runs. Its text is
        // white when editable and dark green when not. If the fragment has no context, the method
        // returns without setting the colour.
        binding.inputField.isEnabled = v6DeepfakeStudio.v6ModelTrainer.isTraining.value != true
        binding.inputField.setTextColor(
            context?.getColor(when(v6DeepfakeStudio.v6ModelTrainer.isTraining.value != true) {
                true -> R.color.white_density
                false -> R.color.dark_transparent_green_bg
            }) ?: return)
    }

    override fun onViewCreated (
        view: View,
        savedInstanceState: Bundle?
    ) {
        // IntCallback's modes show the selection, the run's progress, its end and its previews.
        v6DeepfakeStudio.selectedFaceModel.observe(viewLifecycleOwner, LiveDataObserver(IntCallback(this, 6)))

        // A null isTraining counts as idle. Exactly one of start and stop is visible, and start is
        // enabled only while idle.
        v6DeepfakeStudio.v6ModelTrainer.isTraining.observe(viewLifecycleOwner) { isTraining ->
            val training = isTraining == true
            setButtonState(binding.startButton, !training, if (training) View.GONE else View.VISIBLE)
            setButtonState(binding.stopButton, training, if (training) View.VISIBLE else View.GONE)
        }

        v6DeepfakeStudio.v6ModelTrainer.iterationCount.observe(viewLifecycleOwner, IntCallback(this, 8))

        v6DeepfakeStudio.v6ModelTrainer.lossValue.observe(viewLifecycleOwner, IntCallback(this, 9))

        v6DeepfakeStudio.v6ModelTrainer.trainingError.observe(viewLifecycleOwner, IntCallback(this, 10))

        v6DeepfakeStudio.trainingJobViewModel.job.observe(viewLifecycleOwner) { data ->
            val loss = data?.get("loss") as? Double

            if (loss != null) {
                binding.apply {
                    val previousText = trainingProgress.text.toString()
                    // Keeps the part before " | " so an earlier file counter survives. For
                    // example, "File: 3 | Loss: 0.5" with a new loss of 0.42 becomes "File: 3 |
                    // Loss: 0.42". Empty text starts at "File: 1".
                    val fileDescription = if (previousText == "") {
                        "File: 1"
                    } else {
                        previousText.split(" | ")[0]
                    }
                    trainingProgress.text = "$fileDescription | Loss: ${loss}"
                }
            }

        }

        v6DeepfakeStudio.trainingJobViewModel.status.observe(viewLifecycleOwner) { }

        v6DeepfakeStudio.trainingJobViewModel.jobError.observe(viewLifecycleOwner) { }

        v6DeepfakeStudio.v6ModelTrainer.trainingStatus.observe(viewLifecycleOwner, IntCallback(this, 1))

        // The pair is (current, total). The bar moves only when its max equals total: with max
        // 200, (50, 200) sets progress to 50, while (50, 400) is dropped.
        v6DeepfakeStudio.v6ModelTrainer.trainingProgress.observe(viewLifecycleOwner) { (current, total) ->
            binding.apply {
                // If dataset or batch size parameters were changed
                // then I cant ensure the progress bar will behave correctly.
                if (progressBar.max != total) return@apply

                progressBar.progress = current
            }
        }

        val startButton = binding.startButton
        // The screen starts idle, with start shown and green and stop hidden. The isTraining
        // observer takes over once it fires, when the view starts.
        setButtonState(startButton, true, View.VISIBLE)
        val stopButton = binding.stopButton
        setButtonState(stopButton, false, View.GONE)

        // With no model selected, startTraining is called only to show its "Select a
        // model/checkpoint" message. Otherwise the job check runs in the view's lifecycle scope,
        // so leaving the screen cancels it part way through.
        binding.startButton.setOnClickListener {
            val faceModel = v6DeepfakeStudio.selectedFaceModel.value
            if (faceModel == null) {
                startTraining()
            } else {
                viewLifecycleOwner.lifecycleScope.launch {
                    TrainingJobCheck(this@V6TrainDeviceFragment, faceModel).run()
                }
            }
        }

        binding.stopButton.setOnClickListener {
            // Stopping asks the training loop to end after its current iteration; it saves the
            // checkpoint and then clears isTraining. The buttons then follow whatever
            // isTraining reports.
            v6DeepfakeStudio.v6ModelTrainer.stopRequested.value = true
            v6DeepfakeStudio.showProgress("", isVisible = false)
        }

        v6DeepfakeStudio.v6ModelTrainer.selectedModel.observe(viewLifecycleOwner) { }

        // Both observers are tied to the view lifecycle, so a value set while the view is stopped
        // is delivered when it starts again.
        modelDownloadResult.observe(viewLifecycleOwner, callback)
        checkpointDownloadResult.observe(viewLifecycleOwner, callback2)
    }

    /**
     * Runs in the view model's scope rather than the view's, so a confirmed download continues if
     * the view is destroyed. If the selected model has become null, the coroutine ends without
     * hiding progress.
     */
    private val callback: (DownloadDetails?) -> Unit = {
            downloadResult: DownloadDetails? ->
        v6DeepfakeStudio.viewModelScope.launch(Dispatchers.Main) {
            if (downloadResult == null) {
                v6DeepfakeStudio.showProgress("", isVisible = false)

                return@launch
            }

            val downloadRequired = downloadResult.downloadRequired

            // A required download is confirmed first; TrainDialogClickListener then runs
            // ModelDownloadConfirm, which fetches the file and then calls downloadCheckpoint.
            // Otherwise the checkpoint step follows at once.
            if (downloadRequired) {
                v6DeepfakeStudio.selectedFaceModel.value ?: return@launch
                IntCallback(this@V6TrainDeviceFragment, 3)(downloadResult)
            } else {
                downloadCheckpoint(v6DeepfakeStudio.selectedFaceModel.value ?: return@launch)
            }
        }
    }

    /**
     * Works out where the model file lives and whether it must be fetched. Any failed lookup hides
     * progress and ends the chain. isPretrain is passed to the storage path lookup, although
     * startTraining later refuses pretrain models.
     */
    internal suspend fun downloadModel(model: FaceModel) {
        v6DeepfakeStudio.showProgress("", isVisible = true)

        val faceId = model.faceModelId
        val include = model.isPretrain
        val storagePath = v6DeepfakeStudio.modelStore.getModelId(
            v6DeepfakeStudio.userId,
            faceId,
            include
        )
        if (storagePath.isNullOrEmpty()) {
            v6DeepfakeStudio.showProgress("", isVisible = false)
            return
        }

        val relativePath = v6DeepfakeStudio.modelStore.getModelFileName(storagePath)
        if (relativePath == null) {
            v6DeepfakeStudio.showProgress("", false)
            return
        }
        // The local path becomes the model file name of the currently selected model, which
        // startTraining uses to load the interpreter and to name the .tflite file. The !! requires
        // a model to still be selected.
        v6DeepfakeStudio.selectedFaceModel.value!!.modelFileName = relativePath

        val downloadDetails = v6DeepfakeStudio.modelStore.getModelDownloadDetails(storagePath, relativePath)
        if (downloadDetails == null) {
            v6DeepfakeStudio.showProgress("", isVisible = false)
            return
        }

        if (!downloadDetails.downloadRequired) {
            downloadCheckpoint(model)
        } else {
            // LiveData's value setter needs the main thread. Callers here run in the fragment's
            // lifecycle scope or in a coroutine on Dispatchers.Main.
            modelDownloadResult.value = downloadDetails
        }
    }

    /**
     * A null value hides the progress indicator. Any other value is confirmed and then fetched by
     * CheckpointDownloadConfirm, which starts training on success.
     */
    private val callback2: (DownloadDetails?) -> Unit = {
            downloadResult: DownloadDetails? ->
        v6DeepfakeStudio.viewModelScope.launch(Dispatchers.Main) {
            if (downloadResult == null) {
                v6DeepfakeStudio.showProgress("", false)
            } else {
                IntCallback(this@V6TrainDeviceFragment, 4)(downloadResult)
            }
        }
    }

    /**
     * Missing checkpoint details are treated like details that need no download, so training
     * starts at once. startTraining then chooses between checkpoint and model weights by what is
     * on disk.
     */
    suspend fun downloadCheckpoint(model: FaceModel) {
        val downloadDetails = v6DeepfakeStudio.modelStore.getCheckpointDownloadDetails(model, v6DeepfakeStudio.userId)
        if (downloadDetails == null || !downloadDetails.downloadRequired) {
            startTraining()
        } else {
            checkpointDownloadResult.value = downloadDetails
        }
    }

    /**
     * Each check stops at the first failure, either with a message or by hiding progress.
     * tfliteTrain is called only when every check passes.
     */
    fun startTraining() {
        val model = v6DeepfakeStudio.selectedFaceModel.value
        if (model == null) {
            v6DeepfakeStudio.showProgress("", isVisible = false)
            v6DeepfakeStudio.showMessage("Select a model/checkpoint")
            return
        }
        val faceSet = FaceSetUtils.loadFaceModel(v6DeepfakeStudio.getApplication<Application>(), model.faceModelId)
        // A face set that fails to load counts as zero extracted faces.
        val numberOfFiles = faceSet?.extractedFaces?.size ?: 0
        if (numberOfFiles == 0) {
            v6DeepfakeStudio.showProgress(getString(R.string.empty_images), isVisible = false)
            return
        }
        val jobStatus = v6DeepfakeStudio
            .trainingJobViewModel
            .job
            .value
            ?.get("jobStatus")
            ?.toString()

        // A queued or started online job blocks local training. A null status, meaning there is no
        // job document, passes.
        if (jobStatus in listOf("queued", "started")) {
            v6DeepfakeStudio.showMessage("Training online...")
            return
        }

        if (model.isPretrain) {
            val message = "Invalid model"
            v6DeepfakeStudio.showProgress(message, isVisible = false)
            return
        }

        // Spinner items must parse as integers, and 0 maps to a batch size of 1: "0" gives 1 and
        // "16" gives 16.
        val selectedBatchSize = binding.spinner.selectedItem.toString().toInt()
        val batchSize = if (selectedBatchSize == 0) 1 else selectedBatchSize
        // Unparsable or non-positive epochs become 0: "abc" and "-3" give 0, while "20" gives 20.
        val epochs = (binding.inputField.text.toString().toIntOrNull() ?: 0).let { if (it <= 0) 0 else it }

        // Faces are read from filesDir/faceSets/<face model id>, which must hold at least one JPEG
        // as listed by SignalUtils.listJpegFiles.
        val faceSetPath = File(v6DeepfakeStudio.getApplication<Application>().filesDir, "faceSets")
        val faceDirFile = File(faceSetPath, model.faceModelId)

        if (SignalUtils.listJpegFiles(faceDirFile).isEmpty()) {
            v6DeepfakeStudio.showProgress(getString(R.string.empty_images), isVisible = false)
            return
        }

        val trainer = v6DeepfakeStudio.v6ModelTrainer

        // The interpreter is loaded by the model file name set in downloadModel. It is stored on
        // the shared trainer, where the stop button later closes it.
        trainer.interpreter = SignalUtils.loadInterpreter(trainer.application, model.modelFileName)

        // When loading fails, the presence of filesDir/models/<name>.tflite picks the message: if
        // the file is there, loading failed; if not, the file is missing.
        if (v6DeepfakeStudio.v6ModelTrainer.interpreter == null) {
            val filesDir = v6DeepfakeStudio.getApplication<Application>().filesDir
            val modelsDir = File(filesDir, "models")
            val modelFile = File(modelsDir, String.format("%s%s", model.modelFileName, ".tflite"))
            if (modelFile.isFile && modelFile.exists()) {
                val message = "Unknown error. Possible insufficient RAM or incompatible device. Failed to load model at (${modelFile.absolutePath})"
                v6DeepfakeStudio.showMessage(message)
            } else {
                v6DeepfakeStudio.showMessage("Error. Model does not exist at (${modelFile.absolutePath})")
            }
            v6DeepfakeStudio.showProgress("", isVisible = false)
            return
        }

        // If a checkpoint exists, restore weights from it;
        // otherwise training starts from the model weights.
        val restoreTrainer = v6DeepfakeStudio.v6ModelTrainer
        val modelId = model.faceModelId
        val errorMessage = restoreTrainer.errorMessage
        // The checkpoint path is filesDir/models/<face model id>/dfsModel.ckpt. It is keyed by
        // face model id, while the .tflite above is keyed by model file name.
        val modelDir = File(File(restoreTrainer.application.filesDir, "models"), modelId)
        val checkpointFile = File(modelDir, "dfsModel.ckpt")
        // There are three outcomes: true means restored, false means there is no checkpoint, and
        // null means the restore failed and errorMessage was set.
        val restored: Boolean? = if (checkpointFile.isFile && checkpointFile.exists()) {
            val inputs = HashMap<String, Any>()
            inputs["checkpoint_path"] = checkpointFile.absolutePath
            val outputs = HashMap<String, Any>()
            try {
                // The "restore" signature gets the checkpoint path as its only input. A null
                // interpreter makes ran null and takes the error branch.
                val ran = restoreTrainer.interpreter?.let {
                    it.runSignature(inputs, outputs, "restore")
                    true
                }
                if (ran == true) {
                    true
                } else {
                    errorMessage.value = "Interpreter error. Weights failed to load from " + checkpointFile.absolutePath
                    null
                }
            } catch (e: Exception) {
                errorMessage.value = "Unknown error. Possible insufficient RAM. Weights failed to load from " + checkpointFile.absolutePath
                null
            }
        } else {
            // When the path is not a regular file, delete removes whatever is there, such as an
            // empty directory, and the model's own weights are used.
            checkpointFile.delete()
            false
        }

        if (restored == null) {
            v6DeepfakeStudio.showProgress("", isVisible = false)
            return
        }
        when (restored) {
            false -> v6DeepfakeStudio.showMessage("Training using model weights")
            true -> v6DeepfakeStudio.showMessage("Training from checkpoint")
        }

        v6DeepfakeStudio.showProgress("", isVisible = false)
        // Dims start without hiding it, until isTraining switches the buttons.
        setButtonState(binding.startButton, false)

        // Trains over the face set's images and their masks (same file names in mask/), in
        // batches of batchSize, one pass over the images per epoch; runs in the trainer's scope.
        val faceFiles = SignalUtils.listJpegFiles(faceDirFile)
        val maskFiles = faceFiles.map { File(File(faceDirFile, "mask"), it.name) }
        val iterations = (faceFiles.size + batchSize - 1) / batchSize
        binding.progressBar.max = iterations
        binding.progressBar.progress = 0
        trainer.scope.launch {
            tfliteTrain(trainer, batchSize, trainer.interpreter!!, epochs, iterations,
                faceFiles, faceFiles, maskFiles, maskFiles, true, model.faceModelId)
        }
    }
}
