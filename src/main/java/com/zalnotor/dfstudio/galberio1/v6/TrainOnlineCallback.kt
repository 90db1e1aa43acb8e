/*
 * Turns LiveData changes from the online-training screen into UI updates, dialogs and Firestore
 * work; each instance is bound to one fragment and one integer tag, and invoke dispatches on that
 * tag. Model selection, credits text, the start-training request, queue-time estimates, the job
 * snapshot and the poll ticks each have their own branch, and they share state through the
 * fragment's view model, AppState and a few fragment fields (cutoffTimestamp, eventLiveData,
 * trainingPoller). Branch 10 builds a trainingJobs task and answers it with a tag-3 instance,
 * which resets cutoffTimestamp and eventLiveData for the next polling window. Branch 6 swaps the
 * trainingPoller listener before branch 4 reads the current job to compute the remaining time.
 */
package com.zalnotor.dfstudio.galberio1.v6

import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import android.widget.RadioButton
import androidx.core.content.edit
import androidx.lifecycle.lifecycleScope
import com.zalnotor.dfstudio.R
import com.zalnotor.dfstudio.galberio0.DismissClickListener
import com.zalnotor.dfstudio.galberio1.FaceModel
import com.zalnotor.dfstudio.galberio1.swapdevice.CreditDialogClickListener
import com.zalnotor.dfstudio.galberio1.swapdevice.OnlineTrainingFailureListener
import com.zalnotor.dfstudio.galberio1.swapdevice.RewardedAdCallback
import com.zalnotor.dfstudio.galberio1.swapdevice.SuccessListenerAdapter
import com.zalnotor.dfstudio.galberio1.swapdevice.TrainingJobSnapshotListener
import com.zalnotor.dfstudio.galberio1.swapdevice.V6DeepfakeStudio
import com.zalnotor.dfstudio.galberio1.swapdevice.V6TrainOnlineFragment
import com.zalnotor.dfstudio.utils.AppState
import app.firestore.DocumentFields
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import kotlinx.coroutines.launch
import java.util.Date
import kotlin.math.floor

/**
 * Observer callbacks of [V6TrainOnlineFragment]; [tag] selects which one runs.
 */
class TrainOnlineCallback(fragment: V6TrainOnlineFragment, tag: Int) :
    Function1<Any?, Unit> {
    /**
     * Target of every branch; all UI and view-model access goes through it.
     */
    val fragment: V6TrainOnlineFragment
    /**
     * Branch selector; values 0–10 have their own cases, and any other value takes the else
     * branch, which expects an Int tick.
     */
    val tag: Int = tag

    /**
     * Assigned here rather than in the declaration; the local in invoke shadows it but refers to
     * the same object.
     */
    init {
        this.fragment = fragment
    }

    /**
     * The argument type depends on the tag, and each branch casts it, so registering an instance
     * with the wrong tag fails at the cast.
     */
    override fun invoke(it: Any?) {
        val fragment = this.fragment
        when (tag) {
            0 -> {
                // A non-null model keeps the progress indicator visible while setup runs in the
                // fragment's lifecycleScope, so the coroutine is cancelled with that lifecycle.
                val model: FaceModel? = it as FaceModel?
                if (model != null) {
                    fragment.viewModel.showProgress("", true)
                    fragment.lifecycleScope.launch {

                        fragment.loadTimeLapse()
                        fragment.viewModel.trainingJobViewModel.setJob(fragment.viewModel.trainingJobViewModel.getJob(fragment.viewModel.userId, model.faceModelId))

                    }
                } else {
                    // With no model selected, the current training job is cleared.
                    fragment.viewModel.showProgress("", true)
                    fragment.viewModel.trainingJobViewModel.setJob(null)
                }
            }

            1 -> {
                val rewardedAd: RewardedAd? = it as RewardedAd?
                val model: FaceModel? =
                    fragment.viewModel.selectedFaceModel.value as? FaceModel
                // Picks the credits rule by whether the selected model has stored iterations; a
                // null model counts as 0 and takes the else path.
                if ((model?.iterations ?: 0) > 0) {
                    val model: FaceModel? =
                        fragment.viewModel.selectedFaceModel.value as? FaceModel

                    // For a model already trained online, credits count as available if the c_2
                    // value is present or the mutableProgressText flag is set.
                    fragment.updateCreditsText(if (rewardedAd != null || fragment.viewModel.trainingJobViewModel.hasPendingSave) true else false)
                } else {
                    val interstitialAd: InterstitialAd? =
                        AppState.progressLiveData.value as? InterstitialAd
                    // For a fresh model, credits count as available if either the c_2 argument or
                    // the a_2 held in AppState.progressLiveData is present.
                    fragment.updateCreditsText(if (rewardedAd != null || interstitialAd != null) true else false)
                }
            }

            // Start-online-training request; only a true value runs the checks, and false clears
            // progress and shows the default error.
            2 -> {
                val show: Boolean = it as Boolean
                val fragment = fragment
                if (show) {
                    // Without a selected model the user is prompted and nothing else happens.
                    val model: FaceModel =
                        fragment.viewModel.selectedFaceModel.value as? FaceModel
                            ?: run {
                                fragment.viewModel
                                    .showProgress("Select a model/checkpoint", false)
                                return
                            }
                    // An empty or missing value from the auth instance is treated like a missing
                    // one and aborts with "Missing data".
                    val userId =
                        FirebaseAuth.getInstance().uid?.takeIf { it.isNotEmpty() }
                            ?: run {
                                model.toString()
                                fragment.viewModel
                                    .showProgress(
                                        "Missing data",
                                        false
                                    )
                                return
                            }
                    val trainingModel =
                        fragment.viewModel.v6ModelTrainer
                    // On-device iteration count, which decides further down whether the
                    // confirmation dialog appears before training starts.
                    val itersTrained =
                        trainingModel.getTrainingIterations(model)

                    val builder = AlertDialog.Builder(fragment.requireContext())
                    // The text threshold shown to the user; it matches the 1..<1000 checks below,
                    // so the two must change together.
                    val msg = "1000"
                    val msgLabel = "Train Online"
                    val pos = 2131886369
                    val neg = 2131886133
                    val msgFormat = "Model trained less than %s iterations on device. %s"
                    // The second sentence depends on whether the model already has online
                    // iterations, e.g. iterations 0 gives the new-checkpoint message.
                    val msgToViewer = if (model.iterations > 0) {
                        "Training will resume from previous checkpoint trained online."
                    } else {
                        "A new checkpoint will be saved online."
                    }
                    builder.setMessage(String.format(msgFormat, msg, msgToViewer))
                    builder.setTitle(msgLabel)
                    // Confirming hands the user id and model to CreditDialogClickListener, which
                    // continues the start flow.
                    builder.setPositiveButton(pos, CreditDialogClickListener(fragment, userId, model, 2))
                    builder.setNegativeButton(
                        neg,
                        DismissClickListener(4)
                    )
                    // The dialog is only built here; each path below decides whether to show it or
                    // to start training directly.
                    val dialog = builder.create()

                    // The selected training option; 1 is the only value that goes through the ad
                    // or flag checks, and null stops with a prompt.
                    val selectedOption =
                        fragment.viewModel.trainingJobViewModel.iterationTier.value
                    if (selectedOption == null) {
                        fragment.viewModel.showProgress("Select an option to train online", false)
                    } else if (selectedOption != 1) {
                        // Only partially trained models ask for confirmation: itersTrained 500
                        // shows the dialog, while 0 or 1000 starts training at once.
                        if (itersTrained in 1..<1000) {
                            fragment.viewModel
                                .showProgress(
                                    "",
                                    false
                                )
                            dialog.show()
                            // The background is set after show(), once the dialog window exists.
                            dialog.window?.setBackgroundDrawableResource(R.color.theme_surface)
                        } else {
                            fragment.viewModel.trainingJobViewModel.createTrainingJob(
                                userId,
                                model
                            )
                        }
                    } else {
                        // When this flag is set, option 1 behaves like the other options and needs
                        // no ad.
                        if (fragment.viewModel.trainingJobViewModel.hasPendingSave) {
                            if (itersTrained in 1..<1000) {
                                fragment.viewModel
                                    .showProgress(
                                        "",
                                        false
                                    )
                                dialog.show()
                                dialog.window?.setBackgroundDrawableResource(R.color.theme_surface)
                            } else {
                                fragment.viewModel.trainingJobViewModel.createTrainingJob(
                                    userId,
                                    model
                                )
                            }
                        } else {
                            // Prefers the c_2 from AppState.statusLiveData and falls back to the
                            // a_2 from AppState.progressLiveData.
                            val adsLoadedLiveData: RewardedAd? =
                                AppState.statusLiveData.value as? RewardedAd
                            val interstitialAd: InterstitialAd? =
                                AppState.progressLiveData.value as? InterstitialAd

                            if (adsLoadedLiveData != null) {
                                // The iteration count, dialog, user id and model go to
                                // RewardedAdCallback, so continuing is left to that callback.
                                adsLoadedLiveData.show(
                                    fragment.requireActivity(),
                                    RewardedAdCallback(
                                        fragment,
                                        itersTrained,
                                        dialog,
                                        userId,
                                        model
                                    )
                                )
                            } else {
                                if (interstitialAd != null) {
                                    // The a_2 path shows it and then continues right away with the
                                    // same dialog-or-start rule.
                                    interstitialAd.show(fragment.requireActivity())
                                    // The analytics event is wrapped so a failure in logging
                                    // cannot stop training from starting.
                                    try {
                                        val bundle = Bundle()
                                        bundle.putString(
                                            "interAdForOnlineTraining",
                                            fragment.viewModel.userId
                                        )
                                        fragment.viewModel.analytics.logEvent("onlineTraining", bundle)
                                    } catch (_: Exception) {
                                    }
                                    if (itersTrained in 1..<1000) {
                                        fragment.viewModel
                                            .showProgress(
                                                "",
                                                false
                                            )
                                        dialog.show()
                                        dialog.window?.setBackgroundDrawableResource(R.color.theme_surface)
                                    } else {
                                        fragment.viewModel.trainingJobViewModel.createTrainingJob(
                                            userId,
                                            model
                                        )
                                    }

                                } else {
                                    // Neither value is available, so nothing starts and the
                                    // not-loaded message is shown.
                                    fragment.viewModel.showProgress(
                                        fragment.getString(R.string.message_rewarded_ads_not_loaded),
                                        false
                                    )
                                }
                            }
                        }
                    }
                } else {
                    fragment.viewModel
                        .showProgress("", false)
                    fragment.viewModel.showDefaultError()
                }
            }

            // Queue estimate: takes the u_2 result of the tag-10 task and publishes the total
            // estimated seconds to eventLiveData.
            3 -> {
                val isLogin: QuerySnapshot = it as QuerySnapshot
                val documents = isLogin.documents
                var cutoffTime = 0
                // Estimated seconds of the queued and running jobs
                if (!documents.isEmpty()) {
                    var cutoffTimeStartedRem = 0
                    var cutoffTimeStartedCount = 0
                    documents.asSequence().forEach { data ->
                        val jobStatus = data.get("jobStatus").toString()
                        // resolution is parsed but not used in the estimate; a non-numeric value
                        // still throws here.
                        val resolution = data.get("resolution").toString().toInt()
                        val iterationTier = data.get("iterationTier").toString().toInt()
                        val iterations = V6DeepfakeStudio.iterationsByTier[iterationTier]!!

                        // Each job costs iterations/6 seconds plus 30; e.g. 6000 iterations gives
                        // 1000 + 30 = 1030 seconds.
                        val jobRem = (iterations * 1.0 / 6).toInt() + 30
                        if (jobStatus == "started") {
                            cutoffTimeStartedRem += jobRem
                            cutoffTimeStartedCount++
                        } else {
                            cutoffTime += jobRem
                        }
                    }
                    // Started jobs are summed apart and added once any exist, so the total covers
                    // both queued and started jobs.
                    if (cutoffTimeStartedCount >= 1) {
                        cutoffTime += cutoffTimeStartedRem
                    }
                }
                // Marks when this estimate was made; branch 10 measures its polling window from
                // this epoch second.
                fragment.cutoffTimestamp = Timestamp(Date()).seconds
                fragment.eventLiveData.value = cutoffTime
            }

            // Remaining-time text for the user's job; the estimate starts at 15 seconds even when
            // the queue is empty.
            4 -> {
                val value: QuerySnapshot = it as QuerySnapshot
                val documents = value.documents
                var cutoffTime = 15
                // Estimated seconds of the jobs ahead of the current one
                if (!documents.isEmpty()) {
                    var cutoffTimeStartedRem = 0
                    var cutoffTimeStartedCount = 0
                    // The current job decides where counting stops; if it is null, no document
                    // matches and every document is counted.
                    val currProgress: DocumentSnapshot? =
                        fragment.viewModel.trainingJobViewModel.job.value
                    for (data in documents) {
                        // Documents are walked in query order, and the loop stops at the current
                        // job, so only jobs ahead of it add time.
                        if (currProgress?.id == data.id) {
                            break
                        }
                        val jobStatus = data.get("jobStatus").toString()
                        val resolution = data.get("resolution").toString().toInt()
                        val iterationTier = data.get("iterationTier").toString().toInt()
                        val iterations = V6DeepfakeStudio.iterationsByTier[iterationTier]!!

                        val jobRem = (iterations * 1.0 / 6).toInt() + 30
                        if (jobStatus == "started") {
                            cutoffTimeStartedRem += jobRem
                            cutoffTimeStartedCount++
                        } else {
                            cutoffTime += jobRem
                        }
                    }
                    if (cutoffTimeStartedCount >= 1) {
                        cutoffTime += cutoffTimeStartedRem
                    }
                }
                val tm = fragment.getString(R.string.v6_train_queued)
                val remSecs = cutoffTime.toDouble()
                // For 3725 seconds: hours = floor(1.03) = 1, minutes = floor(125/60) = 2, seconds
                // = 3725 − 3720 = 5.
                val hours = floor(remSecs / 60.0 / 60.0)
                val minutes = floor((remSecs - hours * 60.0 * 60.0) / 60.0)
                val seconds = remSecs - (hours * 60.0 * 60.0 + 60.0 * minutes)
                val hoursStr = hours.toInt().toString().padStart(2, '0')
                // Minutes and seconds are zero-padded by %02d, so 2 and 5 print as 02 and 05.
                val secala = String.format(
                    "%s\n%s:%02d:%02d remaining",
                    tm,
                    hoursStr,
                    minutes.toInt(),
                    seconds.toInt()
                )
                fragment.binding.dfTrainingStatus.text = secala
            }

            // Enables or disables the config control and the tier radios; without a model they
            // stay disabled whatever the flag says.
            5 -> {
                val disable = it as Boolean
                val model = fragment.viewModel.selectedFaceModel.value as? FaceModel
                if (model == null) {
                    fragment.binding.sendTrainingRequest.isEnabled = false
                    fragment.setRadiosEnabled(false)
                } else {
                    fragment.binding.sendTrainingRequest.isEnabled = !disable
                    fragment.setRadiosEnabled(!disable)
                }
            }

            // Job snapshot handler: null resets the screen, a running job attaches a document
            // listener, and an ended job records the result.
            6 -> {
                val jobSnapshot = it as DocumentSnapshot?
                val samplesExtractedLiveDataLocal = fragment.binding.creditsText
                fragment.viewModel
                    .showProgress("", false)

                fragment.binding.timeLapsePlayer.setImageBitmap(null)
                if (jobSnapshot == null) {

                    if (samplesExtractedLiveDataLocal.visibility == View.GONE) {
                        samplesExtractedLiveDataLocal.visibility = View.VISIBLE
                    }
                    // The previous poller's a() is called before the reset so that its listener
                    // does not keep updating the screen.
                    fragment.trainingPoller?.remove()

                    fragment.binding.dfTrainingStatus.text = fragment.getString(R.string.training_status_text)
                    fragment.binding.progressBar11.visibility = View.GONE
                    fragment.binding.trainingLog.text = ""
                    fragment.binding.trainingProgress.progress = 0
                    fragment.setRadiosEnabled(true)
                    // With no job, the control enabled by branch 8 is disabled again and config
                    // editing is re-enabled.
                    fragment.binding.cancelButton.isEnabled = false
                    fragment.binding.sendTrainingRequest.isEnabled = true

                } else {
                    val jobStatus = jobSnapshot.get("jobStatus").toString()
                    // Any status other than "ended", such as queued or started, counts as running.
                    if (!jobStatus.equals("ended")) {
                        val radios = listOf<RadioButton>(
                            fragment.binding.fs1TrainingRadioT0,
                            fragment.binding.fs1TrainingRadioT1,
                            fragment.binding.fs1TrainingRadioT2,
                            fragment.binding.fs1TrainingRadioT3,
                            fragment.binding.fs1TrainingRadioT4,
                            fragment.binding.fs1TrainingRadioT5
                        )
                        // Clears every radio first so that exactly one tier stays checked.
                        radios.forEach { it.isChecked = false }
                        val iterationTier = DocumentFields.getInt(
                            jobSnapshot,
                            "iterationTier"
                        )
                        // The tier indexes the six-radio list directly, so only tiers 0–5 map to a
                        // button.
                        radios[iterationTier.toInt()]?.isChecked = true
                        fragment.viewModel.trainingJobViewModel.setIterationTier(iterationTier)
                        // The old poller's a() is called before it is replaced, so a single
                        // listener is tracked per job.
                        fragment.trainingPoller?.remove()
                        val jobSnapshotId = jobSnapshot.id

                        // Listens on the trainingJobs document with this job's id; the result is
                        // stored so later branches can call a() on it.
                        fragment.trainingPoller =
                            FirebaseFirestore.getInstance().collection("trainingJobs")
                                .document(jobSnapshotId).addSnapshotListener(
                                    TrainingJobSnapshotListener(
                                        2,
                                        jobSnapshot,
                                        fragment
                                    )
                                )
                    } else {
                        val model = fragment.viewModel.selectedFaceModel.value as? FaceModel

                        if (model == null) {
                            model.toString()
                        } else {

                            fragment.binding.trainingLog.text = ""

                            // Current epoch seconds, narrowed to Int to subtract the job's
                            // endedTime.
                            val nowTime = Timestamp(Date()).seconds
                            val epochTime = nowTime.toInt()
                            val endSeconds =
                                DocumentFields.getInt(
                                    jobSnapshot,
                                    "endedTime"
                                )
                            try {
                                jobSnapshot.get("iterations").toString().toInt()
                            } catch (_: NumberFormatException) {
                            }
                            // The loss defaults to −1 when the field cannot be parsed as a float,
                            // and that value is stored and shown like any loss.
                            val samplesExtractedLocal: Float = try {
                                jobSnapshot.get("decoder_a_loss").toString()
                                    .toFloat()
                            } catch (_: NumberFormatException) {
                                -1f
                            }
                            val iterationTier = DocumentFields.getInt(
                                jobSnapshot,
                                "iterationTier"
                            )
                            // The completed count shown is the tier's nominal iteration count, not
                            // the iterations field read above.
                            val iterations = V6DeepfakeStudio.iterationsByTier[iterationTier]!!
                            val galbeRioConfigLocal = iterations.toInt()
                            fragment.binding.trainingProgress.progress = 100
                            fragment.binding.sendTrainingRequest.isEnabled = true
                            fragment.binding.cancelButton.isEnabled = false

                            // Seconds since the job ended, e.g. now 1000 and endedTime 940 gives
                            // 60, formatted by formatTimeAgo.
                            val timeAgo = epochTime - endSeconds
                            val timeTrainedString =
                                V6TrainOnlineFragment.formatTimeAgo(timeAgo)
                            fragment.binding.dfTrainingStatus.text = String.format(
                                "Completed %s iterations\n%s",
                                galbeRioConfigLocal.toString(), timeTrainedString
                            )

                            fragment.binding.progressBar11.visibility = View.GONE


                            var msgToViewer = fragment.resources.getString(
                                R.string.message_model_train_online_success,
                                model.faceModelName
                            )

                            fragment.viewModel.showMessage(msgToViewer)

                            // The loss is saved per model under "deviceTrainingLoss_" plus the
                            // model id, so each model keeps its own value.
                            fragment.viewModel.preferences.edit {
                                putFloat(
                                    "deviceTrainingLoss_${model.faceModelId}",
                                    samplesExtractedLocal
                                )
                            }
                            model.loss = samplesExtractedLocal
                            // The view model and trainer are updated in this order: swap-job
                            // handling, the extra iterations shown reset to 0 (the model holds
                            // them now), then the new loss published.
                            fragment.viewModel.handleSwapJobUpdate()
                            fragment.viewModel.v6ModelTrainer.modelName.value = 0
                            fragment.viewModel.v6ModelTrainer.mutableSelectedModel.value =
                                model.loss


                            fragment.setRadiosEnabled(true)
                            fragment.trainingPoller?.remove()
                            // After the poller is released, the time-lapse view is reloaded and
                            // the completion flag is set to true.
                            fragment.loadTimeLapse(true)
                            fragment.viewModel.trainingJobViewModel.checkpointReady.value =
                                true
                        }
                    }
                }
            }

            // Re-enables the tier radios and config and shows textView55 again; the Boolean value
            // is cast but not otherwise used.
            7 -> {
                val show = it as Boolean
                fragment.setRadiosEnabled(true)
                fragment.binding.cancelButton.isEnabled = false
                fragment.binding.sendTrainingRequest.isEnabled = true
                if (fragment.binding.creditsText.visibility == View.GONE) {
                    fragment.binding.creditsText.visibility = View.VISIBLE
                }
            }

            // true means the job was queued: the queued-state control is enabled and config is
            // locked; false reports missing credits.
            8 -> {
                val show = it as Boolean
                fragment.binding.cancelButton.isEnabled = show
                fragment.binding.sendTrainingRequest.isEnabled = !show
                fragment.setRadiosEnabled(!show)
                if (show) {
                    fragment.viewModel
                        .showProgress("Training queued", false)
                    val modelName =
                        fragment.viewModel.trainingJobViewModel.iterationTier.value
                    // After queueing with option 1 the flag is cleared, so the next option-1 start
                    // goes through the ad path in branch 2 again.
                    if (modelName != null && modelName == 1) {
                        fragment.viewModel.trainingJobViewModel.hasPendingSave = false
                    }

                } else {
                    fragment.viewModel
                        .showProgress("Not enough credits", false)
                }
            }

            // On completion the stored on-device iteration count is reset to 0 and the job
            // cleared; without a selected model it returns early.
            9 -> {
                val completed = it as Boolean
                if (completed) {
                    val model =
                        fragment.viewModel.selectedFaceModel.value as? FaceModel ?: return
                    fragment.viewModel.handleSwapJobUpdate()
                    fragment.viewModel.v6ModelTrainer
                        .setTrainingIterations(model, 0)
                    fragment.viewModel.trainingJobViewModel.setJob(null)
                    fragment.viewModel.showProgress("Job completed", false)
                } else {
                    fragment.viewModel
                        .showProgress("", false)
                    fragment.viewModel.showDefaultError()
                }
            }

            // Polling tick: within the window it writes eventLiveData's current value back, and
            // after it the queue estimate is refreshed.
            10 -> {
                val pollCounter = it as Int
                val nowTimestamp = Timestamp(Date())
                val cutoffStartTime = fragment.cutoffTimestamp
                // maxPollAttempts is added to an epoch-second value, so the window length is
                // counted in seconds; e.g. cutoff 1000 and 60 gives pollEnd 1060.
                val pollEnd = cutoffStartTime + fragment.maxPollAttempts

                if (nowTimestamp.seconds < pollEnd) {
                    val cutoff = fragment.eventLiveData.value
                    fragment.eventLiveData.value = cutoff
                } else {
                    val job =
                        fragment.viewModel.trainingJobViewModel.job.value
                    // While the user's job has not ended, only the window is restarted and no
                    // query is sent.
                    if (job != null && job.get("jobStatus").toString() != "ended") {
                        fragment.cutoffTimestamp = Timestamp(Date()).seconds
                    } else {
                        // Builds a task on trainingJobs from the "queued"/"started" list with
                        // queuedTime in ascending order, the order branch 4 relies on.
                        val task = FirebaseFirestore.getInstance().collection("trainingJobs").whereIn(
                            "jobStatus", listOf("queued", "started")
                        ).orderBy("queuedTime", Query.Direction.ASCENDING).get()
                        // Success goes through SuccessListenerAdapter to a tag-3 instance, which
                        // sets a new cutoffTimestamp and total.
                        val callback = TrainOnlineCallback(fragment, 3)
                        task.addOnSuccessListener(
                            SuccessListenerAdapter(
                                10,
                                callback
                            )
                        ).addOnFailureListener(
                            OnlineTrainingFailureListener(
                                fragment
                            )
                        )
                    }
                }
            }

            else -> {
                // Default branch: takes an Int tick and shows the estimated duration for the
                // selected option in textView55.
                val epochsTick = it as Int
                val model = fragment.viewModel.selectedFaceModel.value as? FaceModel
                val modelName =
                    fragment.viewModel.trainingJobViewModel.iterationTier.value
                // A missing option becomes −1, which is then looked up in iterationsByTier.
                val intName = modelName?.toInt() ?: -1
                val iterations = V6DeepfakeStudio.iterationsByTier[intName]!!
                // E.g. 6000 iterations and a tick of 15 give 1000 + 15 + 30 = 1045 seconds, shown
                // as hours, 17 minutes and 25 seconds.
                val remSecs =
                    iterations * 1.0 / 6 + epochsTick + 30
                val minHours = floor(remSecs / 60.0 / 60.0)
                val minMinutes = floor((remSecs - minHours * 60 * 60) / 60.0)
                val minSecs = remSecs - (minHours * 60 * 60 + minMinutes * 60)
                val samplesExtractedLocal = fragment.binding.creditsText
                samplesExtractedLocal.text = String.format(
                    "%s %s:%02d:%02d",
                    fragment.getString(2131886483),
                    minHours.toInt().toString().padStart(2, '0'),
                    minMinutes.toInt(),
                    minSecs.toInt()
                )
            }
        }

    }
}
