/*
 * Lets the user pick a training tier, upload a face archive to Firebase Storage, and start or
 * cancel an online training job for the selected face model, and shows that model's time-lapse
 * image. onCreateView builds the binding. onViewCreated then wires observers on the
 * activity-scoped view model and on AppState LiveData. Those observers drive the enabled state of
 * the tier radios and of the send and cancel buttons. Sending runs syncFaceData, then fetches the
 * job, then shows a confirmation dialog before startTraining. Cancelling fetches the job and
 * deletes it only while it is queued.
 */
package com.zalnotor.dfstudio.galberio1.swapdevice

import android.app.AlertDialog
import android.content.res.ColorStateList
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import androidx.viewbinding.ViewBindings
import app.galberio.FragmentV6TrainOnlineBinding
import app.firestore.DocumentFields
import app.auth.LiveDataObserver
import com.zalnotor.dfstudio.R
import com.zalnotor.dfstudio.galberio1.FaceModel
import com.zalnotor.dfstudio.galberio1.v6.TrainOnlineCallback
import com.zalnotor.dfstudio.utils.AppState
import com.google.android.gms.tasks.Task
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageMetadata
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.UploadTask
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.util.Date
import kotlin.math.max

/**
 * The binding is created in onCreateView, so every other callback depends on that method having
 * run first.
 */
class V6TrainOnlineFragment : Fragment() {

    /**
     * The view model is scoped to the activity, so the selected face model, the training job state
     * and the trainer state are shared with every other fragment of that activity.
     */
    val viewModel: V6DeepfakeStudio by activityViewModels()
    /**
     * When this is set, onDestroyView removes it before the view is torn down.
     */
    var trainingPoller: ListenerRegistration? = null
    /**
     * The queue estimate in seconds (TrainOnlineCallback's branch 3); whenever one is posted, the
     * observer in onViewCreated shows a generic network error through the view model.
     */
    val eventLiveData = MutableLiveData<Int>()
    val maxPollAttempts = 10
    /**
     * Firebase Timestamp seconds are seconds since the epoch, so this is construction time minus
     * 11 with the default of 10 attempts; for example, 1000 gives 989.
     */
    var cutoffTimestamp = Timestamp(Date()).seconds - maxPollAttempts - 1
    var lastUpdateTime = 0L

    /**
     * This is lateinit and assigned in onCreateView. Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var binding: FragmentV6TrainOnlineBinding

    /**
     * Does nothing when no face model is selected. Otherwise it chains a metadata request, a file
     * download and a two-pass decode, and every binding update happens inside the success
     * listeners. If the metadata request fails, both views are hidden.
     */
    fun loadTimeLapse(adFree: Boolean = true) {
        val modelSelected = viewModel.selectedFaceModel.value ?: return
        // The path is built from viewModel.userId and the model id, not from the FirebaseAuth uid.
        val storageRef = FirebaseStorage.getInstance().reference.child("/users/${viewModel.userId}/faceModels/${modelSelected.faceModelId}/time_lapse.jpg")

        val sizeTask: Task<StorageMetadata> = storageRef.metadata
        sizeTask.addOnSuccessListener {
            // A stored object of 500 bytes or less is treated as having no time-lapse, and both
            // views are hidden.
            if (it.sizeBytes > 500) {
                binding.timeLapsePlayer.visibility = View.VISIBLE
                binding.timeLapseHeader.visibility = View.VISIBLE
                // File.createTempFile throws IllegalArgumentException when the prefix is shorter
                // than three characters, so the model id has to be at least that long.
                val imageFile = File.createTempFile(modelSelected.faceModelId, ".jpg")
                storageRef.getFile(imageFile).addOnSuccessListener {
                    val options = BitmapFactory.Options().apply {
                        inJustDecodeBounds = true
                    }
                    // The first pass sets inJustDecodeBounds, so it only fills outWidth and
                    // outHeight and allocates no pixels.
                    BitmapFactory.decodeFile(imageFile.absolutePath, options)
                    // Scales the longer side down toward 520 px. For example, a 2080x1040 image
                    // gives 2080 / 520 = 4, which decodes to about 520x260. Any image under 1040
                    // px on its longer side gives 0 or 1, and BitmapFactory treats both as no
                    // subsampling.
                    val sampleSize = max(options.outWidth, options.outHeight) / 520
                    val bitmapOptions = BitmapFactory.Options().apply {
                        // The decoder may round this down to a power of two, so the final size can
                        // be larger than the division suggests.
                        inSampleSize = sampleSize
                    }
                    val bitmap = BitmapFactory.decodeFile(imageFile.absolutePath, bitmapOptions)
                    imageFile.delete()
                    binding.timeLapsePlayer.setImageBitmap(bitmap)
                }.addOnFailureListener {
                    imageFile.delete()
                    viewModel.showMessage("V6 Failed  $it")
                }
            } else {
                binding.timeLapsePlayer.visibility = View.GONE
                binding.timeLapseHeader.visibility = View.GONE
            }
        }.addOnFailureListener {
            binding.timeLapsePlayer.visibility = View.GONE
            binding.timeLapseHeader.visibility = View.GONE
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The inflated root must be a LinearLayout, because it is cast that way further down.
        val view = inflater.inflate(R.layout.fragment_v6_train_online, container, false)

        // Looks up a required child view and reports the missing ID by its resource name
        fun <T : View> requireChild(id: Int): T =
            ViewBindings.findChildViewById<T>(view, id)
                ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))

        val titleText = requireChild<TextView>(2131296566)
        val trainingLayout = requireChild<View>(2131296621)
        // Lookups whose results are discarded still throw if the child is missing, so the layout
        // is checked for those views at inflation time.
        requireChild<RadioGroup>(2131296800)
        val radioT0 = requireChild<RadioButton>(2131296801)
        val radioT1 = requireChild<RadioButton>(2131296802)
        val radioT2 = requireChild<RadioButton>(2131296803)
        val radioT3 = requireChild<RadioButton>(2131296804)
        val radioT4 = requireChild<RadioButton>(2131296805)
        val radioT5 = requireChild<RadioButton>(2131296806)
        val progressBar = requireChild<ProgressBar>(2131297136)
        val primaryButton = requireChild<Button>(2131297251)
        requireChild<TextView>(2131297408)
        requireChild<TextView>(2131297480)
        requireChild<TextView>(2131297506)
        requireChild<TextView>(2131297507)
        requireChild<TextView>(2131297508)
        requireChild<TextView>(2131297510)
        requireChild<TextView>(2131297558)
        requireChild<TextView>(2131297563)
        requireChild<TextView>(2131297579)
        val valueText = requireChild<TextView>(2131297601)
        requireChild<TextView>(2131297609)
        requireChild<TextView>(2131297613)
        requireChild<TextView>(2131297619)
        requireChild<TextView>(2131297620)
        val hintText = requireChild<TextView>(2131297780)
        val timeLapsePlayer = requireChild<ImageView>(2131297783)
        requireChild<LinearLayout>(2131297834)
        requireChild<LinearLayout>(2131297838)
        // Throws ClassCastException if the layout root is any other view type.
        val root = view as LinearLayout
        val secondaryButton = requireChild<Button>(2131297873)
        val uploadProgress = requireChild<ProgressBar>(2131297874)
        val footerText = requireChild<TextView>(2131297912)

        // Only the views passed here can be reached later through binding; the others were looked
        // up just to confirm they exist.
        binding = FragmentV6TrainOnlineBinding(
            root, titleText, trainingLayout, radioT0, radioT1, radioT2, radioT3, radioT4, radioT5,
            progressBar, primaryButton, valueText, hintText, timeLapsePlayer, secondaryButton,
            uploadProgress, footerText
        )
        return root
    }

    /**
     * The poller call comes before super.onDestroyView, while the fragment still holds its view.
     */
    override fun onDestroyView() {
        trainingPoller?.remove()
        super.onDestroyView()
    }

    /**
     * Training state may have changed while the fragment was paused, and the isTraining observer
     * only disables controls, so the lock is applied again here.
     */
    override fun onResume() {
        super.onResume()
        binding.root.requestLayout()
        // Check if training is already in progress and update UI accordingly
        if (viewModel.v6ModelTrainer.isTraining.value == true) {
            // This only ever disables. Nothing in onResume turns the controls back on when
            // training is not running.
            setRadiosEnabled(false)
            binding.sendTrainingRequest.isEnabled = false
            binding.cancelButton.isEnabled = false
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Index positions matter in this list: index 1 is the tier that depends on credits, and a
        // click on index n checks every radio up to n.
        var radioGroupTraining = listOf(binding.fs1TrainingRadioT0,
            binding.fs1TrainingRadioT1,
            binding.fs1TrainingRadioT2,
            binding.fs1TrainingRadioT3,
            binding.fs1TrainingRadioT4,
            binding.fs1TrainingRadioT5
        )
        // This observer is removed with the view lifecycle. LiveData delivers the current value on
        // registration, so it also runs once right away.
        AppState.statusLiveData.observe(viewLifecycleOwner) { rewardedAd ->
            val faceModel = viewModel.selectedFaceModel.value
            // For a model that already has iterations, credits come from AppState.statusLiveData
            // or hasCredits. For a new model, AppState.progressLiveData counts instead of
            // hasCredits.
            val iterationTier = faceModel?.iterations ?: 0

            if (iterationTier > 0) {
                updateCreditsText(rewardedAd != null || viewModel.trainingJobViewModel.hasPendingSave)
            } else {
                val interstitialAd = AppState.progressLiveData.value
                updateCreditsText(rewardedAd != null || interstitialAd != null)
            }
        }
        // Computes the credit text synchronously from the current values, using the same rule as
        // the observer above, so the text is set before onViewCreated returns.
        val rewardedAd = AppState.statusLiveData.value
        val selectedModel = viewModel.selectedFaceModel.value
        val modelIterations = selectedModel?.iterations ?: 0
        if (modelIterations > 0) {
            updateCreditsText(rewardedAd != null || viewModel.trainingJobViewModel.hasPendingSave)
        } else {
            val interstitialAd = AppState.progressLiveData.value
            if (rewardedAd == null && interstitialAd == null) {
                updateCreditsText(false)
            } else {
                updateCreditsText(true)
            }
        }
        // The radios are cleared first so that only the stored tier, or the default choice, ends
        // up checked.
        val jobSnapshot = viewModel.trainingJobViewModel.job.value
        radioGroupTraining.forEach { radioTier ->
            radioTier.isChecked = false
        }
        if (jobSnapshot != null) {
            // When a job already exists, the tier it was started with is read from the snapshot.
            // That tier both checks the matching radio and is pushed back into selectTier, so the
            // view model and the radios agree.
            val iterationTier = DocumentFields.getInt(jobSnapshot, "iterationTier")
            // The tier read from the job is used directly as an index, so only values 0 to 5 fit
            // the six radios.
            radioGroupTraining[iterationTier].isChecked = true
            viewModel.trainingJobViewModel.setIterationTier(iterationTier)
        } else {
            // Without a job, index 2 is chosen when no credit source is present and index 1
            // otherwise, under the same iteration-based split as the credit text.
            val faceModel = viewModel.selectedFaceModel.value
            val iterationTier = faceModel?.iterations ?: 0

            if (iterationTier > 0) {
                if (AppState.statusLiveData.value == null) {
                    radioGroupTraining[2].callOnClick()
                } else {
                    radioGroupTraining[1].callOnClick()
                    updateCreditsText(AppState.statusLiveData.value != null)
                }
            } else {
                if (AppState.statusLiveData.value == null && AppState.progressLiveData.value == null) {
                    radioGroupTraining[2].callOnClick()
                } else {
                    radioGroupTraining[1].callOnClick()
                    updateCreditsText(AppState.statusLiveData.value != null || AppState.progressLiveData.value != null)
                }
            }
        }

        // The first matching state set wins, so disabled radios get grayoutline and enabled ones
        // get dark_dodger_blue.
        val colorStateList = ColorStateList(
            arrayOf(
                intArrayOf(-android.R.attr.state_enabled),
                intArrayOf(android.R.attr.state_enabled)
            ),
            intArrayOf(requireContext().getColor(R.color.grayoutline), requireContext().getColor(R.color.dark_dodger_blue))
        )
        radioGroupTraining.forEachIndexed { index, radioTier ->
            radioTier.buttonTintList = colorStateList
            // Selection is cumulative. For example, clicking index 3 checks radios 0 to 3 and
            // unchecks 4 and 5.
            radioTier.setOnClickListener {
                TrainingTierClickListener(this, radioGroupTraining, index, radioTier).onClick(it)
                radioGroupTraining.forEachIndexed { idx, radio ->
                    radio.isChecked = (idx <= index)
                }
            }
        }
        // Every change of the selected model reloads its time-lapse and refreshes currentJob from
        // the server inside lifecycleScope.
        viewModel.selectedFaceModel.observe(viewLifecycleOwner) { faceModel ->
            if (faceModel != null) {
                loadTimeLapse()
                lifecycleScope.launch {
                    val job = try {
                        viewModel.trainingJobViewModel.getJob(viewModel.userId, faceModel.faceModelId)
                    } catch (e: Exception) {
                        return@launch
                    }
                    viewModel.trainingJobViewModel.setJob(job)
                }
            }
        }
        // This observer only locks the controls when training starts. It never unlocks them when
        // the value turns false.
        viewModel.v6ModelTrainer.isTraining.observe(viewLifecycleOwner) {
            if (it == true) {
                setRadiosEnabled(false)
                binding.sendTrainingRequest.isEnabled = false
                binding.cancelButton.isEnabled = false
            }
        }
        // Cancel is possible only while a job is known. Cancel can also be enabled or disabled
        // from the click handlers, and the last writer wins.
        viewModel.trainingJobViewModel.job.observe(viewLifecycleOwner) { currentJob ->
            binding.cancelButton.isEnabled = currentJob != null
            // Follows a queued or started job, shows an ended one's result, or resets the status.
            TrainOnlineCallback(this, 6)(currentJob)
        }
        viewModel.trainingJobViewModel.created.observe(viewLifecycleOwner, LiveDataObserver(TrainOnlineCallback(this, 8)))
        viewModel.trainingJobViewModel.checkpointReady.observe(viewLifecycleOwner) { isUploadVisible ->
            binding.sendTrainingRequest.visibility = if (isUploadVisible == true) View.VISIBLE else View.GONE
        }
        // This goes through setRadiosEnabled, so the credit rules for index 1 apply even when the
        // view model enables training.
        viewModel.trainingJobViewModel.deleted.observe(viewLifecycleOwner) { isTrainingEnabled ->
            setRadiosEnabled(isTrainingEnabled == true)
        }
        viewModel.trainingJobViewModel.faceSetReady.observe(viewLifecycleOwner) { isTrainingLayoutVisible ->
            binding.trainingLayout.visibility = if (isTrainingLayoutVisible == true) View.VISIBLE else View.GONE
        }
        // Tier value 2 locks all the radios.
        viewModel.trainingJobViewModel.iterationTier.observe(viewLifecycleOwner) { state ->
            if (state == 2) {
                setRadiosEnabled(false)
            }
        }

        eventLiveData.observe(viewLifecycleOwner) { _ ->
            viewModel.showProgress("ERROR: Start Training. Please check your network and try again.", false)
        }

        // Method references keep the click logic in the two handlers below. Both of those handlers
        // read the selected model again at click time.
        binding.sendTrainingRequest.setOnClickListener(this::onClickSendTrainingRequest)
        binding.cancelButton.setOnClickListener(this::onClickCancelTraining)
        // A non-null update is handed to handleSwapJobUpdate, and then the current job is cleared.
        // Clearing the job in turn disables cancel through the currentJob observer.
        var skipStoredDeleted = viewModel.trainingJobViewModel.deleted.value != null
        viewModel.trainingJobViewModel.deleted.observe(viewLifecycleOwner) { jobUpdate ->
            if (skipStoredDeleted) {
                skipStoredDeleted = false
                return@observe
            }
            if (jobUpdate != null) {
                viewModel.handleSwapJobUpdate()
                viewModel.trainingJobViewModel.setJob(null)
            }
        }
        viewModel.trainingStatus.observe(viewLifecycleOwner) { }
        // Applies the training lock again after all observers are registered, so that later
        // observer callbacks cannot leave the controls enabled.
        if (viewModel.v6ModelTrainer.isTraining.value == true) {
            setRadiosEnabled(false)
            binding.sendTrainingRequest.isEnabled = false
            binding.cancelButton.isEnabled = false
        }
    }

    /**
     * Sets the credit label and the enabled state of radio index 1 only. The other radios are left
     * alone.
     */
    fun updateCreditsText(hasCredits: Boolean) {
        val faceModelTier = viewModel.selectedFaceModel.value?.iterations ?: 0

        if (hasCredits) {
            // A model at 500 iterations or more cannot take the index 1 tier, even with credits.
            if (faceModelTier >= 500) {
                binding.creditsText.text = "Max reached"
                binding.fs1TrainingRadioT1.isEnabled = false
            } else {
                binding.creditsText.text = "0 Credits"
                // Index 2 acts as a proxy for whether the radios are currently unlocked, so
                // credits never re-enable index 1 while the others are locked.
                if(binding.fs1TrainingRadioT2.isEnabled) {
                    binding.fs1TrainingRadioT1.isEnabled = true
                }
            }
        } else {
            // Without credits, index 1 is disabled whatever the model's iteration count.
            binding.creditsText.text = getString(R.string.no_credits)
            binding.fs1TrainingRadioT1.isEnabled = false
        }
    }

    /**
     * Applies the same enabled flag to every radio except index 1. Index 1 is enabled only when
     * credits exist and the model has fewer than 500 iterations, and it also rewrites the credit
     * label.
     */
    fun setRadiosEnabled(enabled: Boolean) {
        var radioGroupTraining = listOf(binding.fs1TrainingRadioT0,
            binding.fs1TrainingRadioT1,
            binding.fs1TrainingRadioT2,
            binding.fs1TrainingRadioT3,
            binding.fs1TrainingRadioT4,
            binding.fs1TrainingRadioT5
        )
        for (i in radioGroupTraining.indices) {
            val radioButton = radioGroupTraining[i]
            // When the flag is false, index 1 takes the plain branch below and is simply disabled,
            // and the label is left unchanged.
            if (i == 1 && enabled) {
                val iterationTier = viewModel.selectedFaceModel.value?.iterations ?: 0
                if (iterationTier > 0) {
                    // For a model with iterations, only the status LiveData or hasCredits count as
                    // credit.
                    val noCredits = (AppState.statusLiveData.value == null && !viewModel.trainingJobViewModel.hasPendingSave)
                    if (noCredits) {
                        radioButton.isEnabled = false
                        binding.creditsText.text = getString(R.string.no_credits)
                    } else {
                        val faceModelTier = viewModel.selectedFaceModel.value?.iterations ?: 0
                        if (faceModelTier >= 500) {
                            radioButton.isEnabled = false
                            binding.creditsText.text = "Max reached"
                        } else {
                            radioButton.isEnabled = enabled
                            binding.creditsText.text = "0 Credits"
                        }
                    }
                } else {
                    // For a model without iterations, progressLiveData also counts, so any one of
                    // the three sources allows index 1.
                    val noCredits = (AppState.statusLiveData.value == null && AppState.progressLiveData.value == null && !viewModel.trainingJobViewModel.hasPendingSave)
                    if (noCredits) {
                        radioButton.isEnabled = false
                        binding.creditsText.text = getString(R.string.no_credits)
                    } else {
                        val faceModelTier = viewModel.selectedFaceModel.value?.iterations ?: 0
                        if (faceModelTier >= 500) {
                            radioButton.isEnabled = false
                            binding.creditsText.text = "Max reached"
                        } else {
                            radioButton.isEnabled = enabled
                            binding.creditsText.text = "0 Credits"
                        }
                    }
                }
            } else {
                radioButton.isEnabled = enabled
            }
        }
    }

    /**
     * Needs both a signed-in Firebase user and a selected model; if either is missing, it shows
     * the default error and leaves the controls as they are.
     */
    private fun onClickSendTrainingRequest(v: View?) {
        val firebaseUid = FirebaseAuth.getInstance().currentUser?.uid
        val faceModel = viewModel.selectedFaceModel.value
        if (firebaseUid != null) {
            if (faceModel != null) {
                // The radios and the send button are disabled before the coroutine starts, so a
                // second tap cannot start a parallel request while the sync runs.
                setRadiosEnabled(false)
                binding.sendTrainingRequest.isEnabled = false
                lifecycleScope.launch {
                    viewModel.showProgress("Start Training. Please wait...", false)
                    setupTrainingJob(firebaseUid, faceModel)
                    // This runs after setupTrainingJob returns, whatever its outcome, so cancel
                    // becomes available even when the sync or the dialog fails.
                    binding.cancelButton.isEnabled = true
                }
            } else {
                viewModel.showDefaultError()
            }
        } else {
            viewModel.showDefaultError()
        }
    }

    /**
     * Re-enables send and disables cancel at once, before the server state is known.
     * setUpOnlineTrainingStatus may enable cancel again.
     */
    private fun onClickCancelTraining(v: View?) {
        binding.sendTrainingRequest.isEnabled = true
        binding.cancelButton.isEnabled = false

        // The uid comes from FirebaseAuth, while the storage paths elsewhere use viewModel.userId.
        val firebaseUid = FirebaseAuth.getInstance().currentUser?.uid
        val faceModel = viewModel.selectedFaceModel.value
        if (firebaseUid != null) {
            if (faceModel != null) {
                lifecycleScope.launch {
                    viewModel.showProgress("Stop Training. Please wait...", false)
                    setUpOnlineTrainingStatus(firebaseUid, faceModel)
                }
            } else {
                viewModel.showDefaultError()
                viewModel.showProgress("", false)
            }
        } else {
            viewModel.showDefaultError()
        }
    }

    /**
     * Shows a busy indicator, then deletes the job only when its status is queued. On any refusal
     * or failure it shows the default error and re-enables cancel so the user can retry.
     */
    fun cancelTrainingJob(jobSnapshot: DocumentSnapshot) {
        viewModel.showProgress("", true)
        lifecycleScope.launch {
            // Only queued jobs can be removed
            if (jobSnapshot.get("jobStatus").toString() != "queued") {
                viewModel.showDefaultError()
                viewModel.showProgress("", false)
                binding.cancelButton.isEnabled = true
                return@launch
            }
            // Success clears the current job and sets jobFinished. Clearing the job makes the
            // currentJob observer disable cancel.
            if (viewModel.trainingJobViewModel.deleteTrainJob(jobSnapshot.id)) {
                viewModel.trainingJobViewModel.setJob(null)
                viewModel.trainingJobViewModel.deleted.value = true
                viewModel.showProgress("Training cancelled", false)
            } else {
                viewModel.showDefaultError()
                viewModel.showProgress("", false)
                binding.cancelButton.isEnabled = true
            }
        }
    }

    /**
     * The face archive has to be synced before any job is read or created. A failed sync ends with
     * a connection message, and the job is never touched.
     */
    suspend fun setupTrainingJob(firebaseUid: String, faceModel: FaceModel) {
        val faceSyncSuccess = syncFaceData(faceModel)
        if (faceSyncSuccess) {
            val jobSnapshot = viewModel.trainingJobViewModel.getJob(firebaseUid, faceModel.faceModelId)
            // A missing snapshot gives a null status, which takes the same path as an empty
            // status.
            val userJobStatus = jobSnapshot?.let { it.get("jobStatus").toString() }
            // No job exists, so the user is asked to confirm. The message shows the model name and
            // the iteration count that iterationsByTier maps from the selected tier.
            if (userJobStatus.isNullOrEmpty()) {
                viewModel.showProgress("", false)
                AlertDialog.Builder(requireContext()).apply {
                    setMessage(
                        String.format(
                            getString(R.string.v6_init_training),
                            faceModel.faceModelName,
                            V6DeepfakeStudio.iterationsByTier[viewModel.trainingJobViewModel.iterationTier.value]
                        )
                    )
                    setTitle("Train Online")
                    // startTraining runs only after OK. Dismissing with cancel creates nothing.
                    setPositiveButton(R.string.ok) { _, _ ->
                        // The ad tier shows a rewarded ad first, unless one was watched already.
                        if (viewModel.trainingJobViewModel.iterationTier.value == 1 && !viewModel.trainingJobViewModel.hasPendingSave) TrainOnlineCallback(this@V6TrainOnlineFragment, 2)(true)
                        else lifecycleScope.launch {
                            viewModel.trainingJobViewModel.createTrainingJob(firebaseUid, faceModel)
                        }
                    }
                    setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
                    create().apply {
                        show()
                        window?.setBackgroundDrawableResource(R.color.matBlackLinear)
                    }
                }
            } else if (userJobStatus != "ended") {
                // Any status other than empty or ended, such as queued, means a job is still
                // active, so only a status message is shown.
                viewModel.showProgress("Training...", false)
            } else if (viewModel.trainingJobViewModel.deleteTrainJob(jobSnapshot!!.id)) {
                viewModel.handleSwapJobUpdate()
                // After the old job is removed, the model's device iterations are reset to 0
                // before the same confirmation dialog is offered again.
                viewModel.v6ModelTrainer.setTrainingIterations(faceModel, 0)
                viewModel.trainingJobViewModel.setJob(null)
                viewModel.trainingJobViewModel.deleted.value = true
                viewModel.showProgress("", false)

                AlertDialog.Builder(requireContext()).apply {
                    setMessage(
                        String.format(
                            getString(R.string.v6_init_training),
                            faceModel.faceModelName,
                            V6DeepfakeStudio.iterationsByTier[viewModel.trainingJobViewModel.iterationTier.value]
                        )
                    )
                    setTitle("Train Online")
                    setPositiveButton(R.string.ok) { _, _ ->
                        // The ad tier shows a rewarded ad first, unless one was watched already.
                        if (viewModel.trainingJobViewModel.iterationTier.value == 1 && !viewModel.trainingJobViewModel.hasPendingSave) TrainOnlineCallback(this@V6TrainOnlineFragment, 2)(true)
                        else lifecycleScope.launch {
                            viewModel.trainingJobViewModel.createTrainingJob(firebaseUid, faceModel)
                        }
                    }
                    setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
                    create().apply {
                        show()
                        window?.setBackgroundDrawableResource(R.color.matBlackLinear)
                    }
                }
            } else {
                // Deleting the ended job failed, so no new training is offered.
                viewModel.showDefaultError()
                viewModel.showProgress("", false)
            }
        } else {
            viewModel.showProgress("Connection Error. Unable to upload face data.", false)
        }
    }

    /**
     * Called from the cancel handler. Only a queued job can be cancelled. If no job is found, or
     * the job is in any other state, cancel is disabled and progress is cleared.
     */
    suspend fun setUpOnlineTrainingStatus(firebaseUid: String, faceModel: FaceModel) {
        val jobSnapshot = viewModel.trainingJobViewModel.getJob(firebaseUid, faceModel.faceModelId)
        if (jobSnapshot != null && jobSnapshot.get("jobStatus").toString() == "queued") {
            // The flag is stored as text. toBoolean is true only for "true", ignoring case, so any
            // other value goes to the confirmation dialog. Jobs created from an ad are cancelled
            // right away without asking.
            if (jobSnapshot.get("createdFromAd").toString().toBoolean()) {
                viewModel.showProgress("", true)
                cancelTrainingJob(jobSnapshot)
                return
            }
            // For other queued jobs the user has to confirm. OK calls cancelTrainingJob, which
            // checks the queued status again before deleting.
            val dialog = AlertDialog.Builder(requireContext()).apply {
                setMessage(getString(R.string.v6_init_ad_training))
                setTitle("Train Online")
                setPositiveButton(R.string.ok) { _, _ -> cancelTrainingJob(jobSnapshot) }
                setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
            }.create()
            // Cancel is re-enabled, so dismissing the dialog leaves the user able to try again.
            binding.cancelButton.isEnabled = true
            viewModel.showProgress("", false)
            dialog.show()
            dialog.window?.setBackgroundDrawableResource(R.color.matBlackLinear)
        } else {
            binding.cancelButton.isEnabled = false
            viewModel.showProgress("", false)
        }
    }

    /**
     * Returns true when the remote archive already matches the local one by size, or after a
     * successful upload. Returns false when no user is signed in or the upload fails.
     */
    private suspend fun syncFaceData(faceModel: FaceModel): Boolean {
        val firebaseAuth = FirebaseAuth.getInstance()
        if (firebaseAuth.currentUser == null) {
            viewModel.showMessage("Not logged in")
            return false
        }

        // Local archive path: filesDir/faceSets/<faceModelId>/out.zip.
        val faceSetsDir = File(requireContext().filesDir, "faceSets")
        val outZipDir = File(faceSetsDir, faceModel.faceModelId)
        val outZipFile = File(outZipDir, "out.zip")
        val storage = FirebaseStorage.getInstance()
        val storageRef = storage.getReference()
        // Remote path: /users/<userId>/faceModels/<faceModelId>/out.zip, mirroring the local file
        // name.
        val faceSetRef = storageRef.child("/users/" + viewModel.userId)
            .child("faceModels/" + faceModel.faceModelId + "/" + outZipFile.name)

        // Any error while reading metadata, including a missing remote object, becomes null, and
        // null forces an upload.
        val remoteMetadata = try {
            faceSetRef.metadata.await()
        }
        catch (e: Exception) {
            null
        }
        // Only the size is compared. Two archives of equal length with different content, for
        // example 1048576 bytes each, are treated as already in sync.
        if (remoteMetadata != null) {
            val lastUpdateRemote = remoteMetadata.updatedTimeMillis
            val sizeRemote = remoteMetadata.sizeBytes
            val sizeLocal = outZipFile.length()

            // Remote copy has the same size as the local one: skip the upload
            if (sizeRemote == sizeLocal) {
                return true
            }
        }

        // This is reached when there is no remote metadata or when the sizes differ.
        return uploadFaceData(faceSetRef, outZipFile)
    }

    /**
     * Streams the file to the given reference. After the upload, it reads the remote metadata
     * back, and returns true only when that read succeeds.
     */
    private suspend fun uploadFaceData(faceSetRef: StorageReference, outZipFile: File): Boolean {
        // The stream is passed to putStream, and this method never closes it.
        var stream = BufferedInputStream(FileInputStream(outZipFile))
        val uploadTask: UploadTask = faceSetRef.putStream(stream)
        uploadTask.addOnProgressListener { }

        // await suspends until the upload finishes. For a failed task it throws the task's
        // exception rather than returning.
        val upload = try {
            uploadTask.await()
        } catch (e: Exception) {
            return false
        }
        if (!uploadTask.isSuccessful) {
            return false
        }

        // Metadata is fetched again after the upload so that the local file can be stamped; a
        // failed fetch makes the whole sync report false even though the bytes were sent.
        val remoteMetadata: StorageMetadata? =
            try {
                faceSetRef.metadata.await()
            } catch (e: Exception) {
                null
            }
        if (remoteMetadata != null) {
            // Stamp the local archive with the remote time
            outZipFile.setLastModified(remoteMetadata.updatedTimeMillis)
            return true
        } else {
            return false
        }
    }


    /**
     * Holds helpers that need no fragment instance.
     */
    companion object {

        /**
         * Turns a duration in seconds into a short English phrase, using whole hours and the
         * remaining whole minutes.
         */
        fun formatTimeAgo(seconds: Int): String {
            val hours = seconds / 3600
            // Minutes left after the whole hours are removed. For example, 9000 s gives hours = 2
            // and minutes = (9000 - 7200) / 60 = 30, so the result is "2 hours 30 minutes ago".
            val minutes = (seconds - (hours * 3600)) / 60

            return when {
                hours >= 1 -> {
                    when {
                        // An exact number of hours omits the minutes.
                        minutes < 1 -> if (hours == 1) "$hours hour ago" else "$hours hours ago"
                        else -> "$hours ${if (hours == 1) "hour" else "hours"} $minutes ${if (minutes == 1) "minute" else "minutes"} ago"
                    }
                }

                // Under an hour: 90 s gives minutes = 1, so "1 minute ago". 59 s, zero, or a
                // negative input gives minutes of 0 or less, so "Just now".
                minutes > 1 -> return "$minutes minutes ago"
                minutes == 1 -> return "$minutes minute ago"
                else -> return "Just now"
            }
        }


    }

}
