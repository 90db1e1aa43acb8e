/*
 * Routes training and download callbacks to one on-device training screen, with the integer mode
 * passed at construction choosing which branch of invoke runs. Each branch casts the untyped value
 * to what that mode expects and then updates the fragment's binding views, shows a dialog or
 * writes progress through fragment.v6DeepfakeStudio.v6ModelTrainer. Training modes share state on the
 * fragment: mode 10 clears trainingItems when a run starts, mode 8 appends a per-iteration speed
 * to it and reads its average, and mode 9 adds the run's iterations to the stored iteration count
 * (mode 8 saves only the loss, so that they are counted once). Stored loss is read back in mode 6.
 */
package com.zalnotor.dfstudio.galberio1.v6

import android.app.AlertDialog
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import com.zalnotor.dfstudio.R
import com.zalnotor.dfstudio.galberio0.DismissClickListener
import com.zalnotor.dfstudio.galberio1.FaceModel
import com.zalnotor.dfstudio.utils.AppState
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.zalnotor.dfstudio.galberio1.swapdevice.DialogClickListener
import com.zalnotor.dfstudio.galberio1.swapdevice.DownloadDetails
import com.zalnotor.dfstudio.galberio1.swapdevice.TrainDialogClickListener
import com.zalnotor.dfstudio.galberio1.swapdevice.V6DeepfakeStudio
import com.zalnotor.dfstudio.galberio1.swapdevice.V6TrainDeviceFragment
import kotlin.math.ceil
import kotlin.math.floor

/**
 * Holds no state of its own beyond the fragment and mode, so one instance is needed per mode, and
 * every call with that instance goes to the same branch.
 */
class IntCallback(val fragment: V6TrainDeviceFragment, val mode: Int) :
    Function1<Any?, Unit> {


    /**
     * Returns Unit in every branch; a value of the wrong type for the mode fails at the cast
     * before any view is touched.
     */
    override fun invoke(value: Any?): Unit {
        when (mode) {
            0 -> {
                // Whatever the value, start is shown but disabled and stop is hidden.
                val isDownloading = value as Boolean?
                fragment.setButtonState(fragment.binding.startButton, false, View.VISIBLE)
                fragment.setButtonState(fragment.binding.stopButton, false, View.GONE)
            }

            1 -> {
                val bitmap = value as Bitmap?
                fragment.binding.timer.setImageBitmap(bitmap)
            }

            2 -> {
                val bitmap = value as Bitmap?
                fragment.binding.stopwatch.setImageBitmap(bitmap)
            }

            3 -> {
                // The value must be non-null here, because downloadDetail is dereferenced with !!
                // below.
                val downloadDetail = value as DownloadDetails?
                val minIterations =
                    V6DeepfakeStudio.iterationsByTier
                fragment.v6DeepfakeStudio.showProgress("",false)
                // Converts bytes to mebibytes for the message; for example 52,428,800 bytes / 1024
                // / 1024 gives 50.0.
                val modelSize =
                    downloadDetail!!.storageMetaData.sizeBytes.toDouble() / 1024.0 / 1024.0
                val builder = AlertDialog.Builder(fragment.requireContext())
                builder.setMessage(
                    String.format(
                        fragment.getString(R.string.download_model_msg),
                        "Model", modelSize.toFloat()
                    )
                )
                builder.setTitle("Model Download")
                // Index 0 is passed for a model download; the checkpoint branch below passes 1 for
                // the same listener.
                builder.setPositiveButton(
                    R.string.download,
                    TrainDialogClickListener(fragment, downloadDetail, 0)
                )
                builder.setNegativeButton(R.string.cancel, DismissClickListener(4))
                val dialog: AlertDialog = builder.create()
                dialog.show()
                dialog.window?.setBackgroundDrawableResource(R.color.dialog_bg_rounded)
            }

            4 -> {
                // The route depends on the selected model's iteration count: 0 shows an error, 1
                // to 999 offers local-checkpoint training, and 1000 or more offers the checkpoint
                // download.
                val downloadDetail = value as DownloadDetails?
                val model = fragment.v6DeepfakeStudio.selectedFaceModel.value as FaceModel?
                if (model != null){
                    if (model.iterations==0){
                        fragment.v6DeepfakeStudio.showProgress("",false)
                        fragment.v6DeepfakeStudio.showMessage("Invalid checkpoint state")
                    }
                    else{
                        // With 999 iterations the message reads "currently 999/1000"; at 1000 the
                        // download branch is taken instead.
                        if (model.iterations<1000){
                            fragment.v6DeepfakeStudio.showProgress("",false)
                            val builder = AlertDialog.Builder(fragment.context)
                            builder.setMessage(
                                String.format(
                                    "Using local checkpoint to train on device. To train an online checkpoint on your device, 1000+ online iterations is required (currently %s/%s)",
                                    model.iterations.toString(), "1000"
                                )
                            )
                            builder.setTitle("Train with local checkpoint")
                            builder.setPositiveButton(
                                R.string.download,
                                DialogClickListener(fragment, 3)
                            )
                            val dialog: AlertDialog = builder.create()
                            dialog.show()
                            dialog.window?.setBackgroundDrawableResource(R.color.dialog_bg_rounded)

                        }
                        else{
                            fragment.v6DeepfakeStudio.showProgress("",false)
                            // Same byte-to-mebibyte conversion as mode 3; the value must be
                            // non-null on this path only.
                            val modelSize = downloadDetail!!.storageMetaData.sizeBytes.toDouble() / 1024.0 / 1024.0
                            val builder = AlertDialog.Builder(fragment.requireContext())
                            builder.setMessage(
                                String.format(
                                    fragment.getString(R.string.download_model_msg),
                                    "Checkpoint", modelSize.toFloat()
                                )
                            )
                            builder.setTitle("Checkpoint Download")
                            builder.setPositiveButton(
                                R.string.download,
                                TrainDialogClickListener(fragment, downloadDetail, 1)
                            )
                            builder.setNegativeButton(R.string.cancel, DismissClickListener(4))
                            val dialog: AlertDialog = builder.create()
                            dialog.show()
                            dialog.window?.setBackgroundDrawableResource(R.color.dialog_bg_rounded)
                        }
                    }
                }
                else{
                    fragment.v6DeepfakeStudio.showProgress("",false)
                    fragment.v6DeepfakeStudio.showMessage(fragment.getString(R.string.invalid_selection))
                }

            }

            5 -> {
                val error = value as String?
                fragment.v6DeepfakeStudio.showMessage("Training error. Unable to save weights")

            }

            6 -> {
                // Clears both previews, the status and the progress before choosing the button
                // state, so switching models never leaves an old run's output on screen.
                val model = value as FaceModel?
                fragment.binding.timer.setImageBitmap(null)
                fragment.binding.stopwatch.setImageBitmap(null)
                fragment.binding.sliderInstructions.text = fragment.getString(R.string.start_training)
                fragment.binding.progressBar.progress = 0
                if (model != null) {
                    fragment.setButtonState(fragment.binding.startButton, true)
                    fragment.setButtonState(fragment.binding.stopButton, false)
                    // Restores the last saved loss for this model id from prefs, written through
                    // setTrainingLoss; an unsaved model shows "0.0000".
                    fragment.binding.trainingProgress.text = String.format(
                        "%.4f",
                        fragment.v6DeepfakeStudio.v6ModelTrainer.prefs.getFloat(
                            "deviceTrainingLoss_" + model.faceModelId,
                            0.0f
                        )
                    )
                } else {
                    fragment.setButtonState(fragment.binding.startButton, false)
                    fragment.setButtonState(fragment.binding.stopButton, false)
                    fragment.binding.trainingProgress.text = "-"
                }
            }

            7 -> {
                // The value is cast without a null check, so a null here throws; false leaves the
                // status text unchanged.
                val stopping = value as Boolean
                if (stopping) {
                    fragment.binding.sliderInstructions.text = "Stopping training..."
                }
            }

            8 -> {
                // Runs once per iteration, and only while the selected model is non-null and
                // isTraining is true; the value is a zero-based iteration index.
                val currentIteration = value as Int?
                val model = fragment.v6DeepfakeStudio.selectedFaceModel.value as FaceModel?
                if (model != null && fragment.v6DeepfakeStudio.v6ModelTrainer.isTraining.value == true) {
                    // The Float held in selectedModel (the epoch's mean loss that training posts)
                    // is what is saved and shown as the current loss, with 0.0 when it is null.
                    val currentLoss =
                        fragment.v6DeepfakeStudio.v6ModelTrainer.selectedModel.value as Float? ?: 0.0f
                    // Persist the loss every 10 iterations
                    if (currentIteration != 0 && (currentIteration!!.plus(
                            1
                        ) % 10) == 0
                    ) {
                        fragment.v6DeepfakeStudio.v6ModelTrainer.setTrainingLoss(
                            model,
                            currentLoss
                        )
                    }
                    // The Float held in faceModels is used as the seconds per iteration, with 0.0
                    // when it is null.
                    val currentSpeed =
                        fragment.v6DeepfakeStudio.v6ModelTrainer.faceModels.value as Float? ?: 0.0f
                    // The speed is added before average() is called, so the list is never empty
                    // when it is averaged.
                    fragment.trainingItems.add(currentSpeed)
                    // The target is read from the iterations field on every call, so the estimate
                    // follows that field's current text.
                    val targetIterations =
                        fragment.binding.inputField.text.toString().toInt().takeIf { it > 0 } ?: 0
                    // Remaining time estimated from the average duration of an iteration
                    val remainingSeconds =
                        (targetIterations - (currentIteration!! + 1)).toDouble() * fragment.trainingItems.average()
                    // Splits the remaining seconds into h:m:s; with a target of 1000, index 99 and
                    // an average of 2.5 s, 900 × 2.5 = 2250 s gives 0 h, 37 min and 30 s.
                    val hours = floor(remainingSeconds / 60 / 60)
                    val minutes = floor((remainingSeconds - hours * 3600) / 60)
                    val seconds =
                        remainingSeconds - (hours * 3600 + minutes * 60)
                    // Hours are zero-padded with padStart and minutes and seconds with %02d, so
                    // 2250 s prints as "00:37:30"; the second line shows the one-based iteration
                    // over the target and the latest speed to one decimal.
                    fragment.binding.sliderInstructions.text = String.format(
                        "%s\n%s/%s - %.1fs\n%s:%02d:%02d",
                        fragment.getString(R.string.currently_training_please_wait),
                        (currentIteration + 1),
                        targetIterations,
                        currentSpeed,
                        hours.toInt().toString().padStart(2, '0'),
                        minutes.toInt(),
                        seconds.toInt()
                    )
                    fragment.binding.trainingProgress.text = String.format("%.4f", currentLoss)
                    // Rounds up to whole percent: index 99 of 1000 gives exactly 10, and index 0
                    // of 3 gives ceil(33.33) = 34.
                    fragment.binding.progressBar.progress = ceil(
                        (currentIteration + 1.0) / (fragment.binding.inputField.text.toString()
                            .toInt().takeIf { it > 0 } ?: 0) * 100
                    ).toInt()
                }
            }

            9 -> {
                val complete = value as Boolean
                if (complete) {
                    // This block is skipped while the view model reports syncing, and any
                    // exception in it is swallowed so the iteration bookkeeping below still runs.
                    if (!fragment.v6DeepfakeStudio.isSyncing){
                        try {
                            // Only a non-null value from AppState.progressLiveData is shown with
                            // the activity, and only then is the "interAdForTrain" event logged.
                            val interAd =
                                AppState.progressLiveData.value as InterstitialAd?
                            if (interAd != null) {
                                interAd.show(fragment.requireActivity())
                                val params = Bundle().apply {
                                    putString(
                                        "interAdForTrain",
                                        fragment.v6DeepfakeStudio.userId
                                    )
                                }
                                fragment.v6DeepfakeStudio.analytics.logEvent(
                                    "deviceTrain",
                                    params
                                )
                            }
                        } catch (_: Exception) {
                        }
                    }

                    // A null selection skips all bookkeeping, leaving the status and progress as
                    // the last mode-8 call set them.
                    val model = fragment.v6DeepfakeStudio.selectedFaceModel.value as FaceModel?
                    if (model != null) {
                        val trainedIterations =
                            fragment.v6DeepfakeStudio.v6ModelTrainer.getTrainingIterations(
                                model
                            )
                        // iterationCount is treated as zero-based, so an index of 199 means 200
                        // completed iterations.
                        val completedIterations =
                            (fragment.v6DeepfakeStudio.v6ModelTrainer.iterationCount.value as Int?
                                ?: 0) + 1
                        val finalLoss = fragment.v6DeepfakeStudio.v6ModelTrainer.selectedModel.value as Float? ?: 0.0f
                        // Adds this run's count to the stored total; a stored 500 plus 200
                        // completed is saved as 700.
                        fragment.v6DeepfakeStudio.v6ModelTrainer.setTrainingIterations(
                            model,
                            trainedIterations + completedIterations
                        )
                        fragment.v6DeepfakeStudio.v6ModelTrainer.setTrainingLoss(model, finalLoss)
                        fragment.binding.trainingProgress.text = String.format("%.4f", finalLoss)
                        fragment.binding.sliderInstructions.text =
                            String.format("Completed %s iterations", completedIterations)
                        fragment.binding.progressBar.progress = 100
                        try {
                            val params = Bundle().apply {
                                putInt(
                                    "trainingIterations",
                                    completedIterations
                                )
                                putString(
                                    "trainingComplete",
                                    fragment.v6DeepfakeStudio.userId
                                )
                            }
                            fragment.v6DeepfakeStudio.analytics.logEvent(
                                "deviceTrain",
                                params
                            )
                        } catch (_: Exception) {
                        }
                    }
                }
            }

            10 -> {
                // Disables the options spinner and the iterations field while training so the
                // target used by mode 8 cannot change mid-run.
                val isTraining = value as Boolean

                val enableControls = !isTraining
                fragment.binding.spinner.isEnabled = enableControls
                fragment.binding.inputField.isEnabled = enableControls

                if (isTraining) {
                    // Clears the speed history so the remaining-time average in mode 8 only covers
                    // this run.
                    fragment.trainingItems.clear()
                    fragment.v6DeepfakeStudio.showMessage("Training started. Please do not minimize the app or turn off the screen")

                    fragment.binding.sliderInstructions.text = fragment.requireContext().getString(R.string.currently_training_please_wait)
                    fragment.binding.trainingProgressBar.visibility = View.VISIBLE
                    fragment.binding.layout13.also {
                        if (it.visibility == View.GONE) it.visibility = View.VISIBLE
                    }
                    try {
                        val params = Bundle().apply {
                            putString("trainingStarted", FirebaseAuth.getInstance().uid ?: "")
                        }
                        fragment.v6DeepfakeStudio.analytics.logEvent("deviceTrain", params)
                    } catch (_: Exception) {
                    }
                    fragment.setButtonState(fragment.binding.startButton, false, View.GONE)
                    fragment.setButtonState(fragment.binding.stopButton, true, View.VISIBLE)
                } else {
                    fragment.setButtonState(fragment.binding.startButton, true, View.VISIBLE)
                    fragment.setButtonState(fragment.binding.stopButton, false, View.GONE)
                    fragment.binding.sliderInstructions.text = fragment.getString(R.string.start_training)
                    fragment.binding.trainingProgressBar.visibility = View.GONE
                }
            }

            11 -> {
                // Ignored while training is running, so this value never overrides the start and
                // stop buttons during a run.
                val snapshot = value as DocumentSnapshot?
                if (fragment.v6DeepfakeStudio.v6ModelTrainer.isTraining.value != true) {
                    if (snapshot == null) {
                        fragment.setButtonState(fragment.binding.startButton, true, View.VISIBLE)
                        fragment.setButtonState(fragment.binding.stopButton, false, View.GONE)
                    } else {
                        val jobStatus = snapshot.get("jobStatus")
                        // Start stays enabled unless jobStatus is "queued" or "started"; any other
                        // value, including one not in the list, enables it.
                        val canStartTraining = listOf("queued", "started").contains(jobStatus)
                        fragment.setButtonState(fragment.binding.startButton, !canStartTraining, View.VISIBLE)
                        fragment.setButtonState(fragment.binding.stopButton, false, View.GONE)
                    }
                }
            }

            else -> {
                // Every mode above 11 ends here and restores the idle buttons, with start shown
                // and enabled and stop hidden.
                val isFinished = value as Boolean?
                fragment.setButtonState(fragment.binding.startButton, true, View.VISIBLE)
                fragment.setButtonState(fragment.binding.stopButton, false, View.GONE)
            }
        }
    }


}
