/*
 * Reacts to document snapshot updates for training and swap jobs, with id picking how the job and
 * owner are cast. Ids 0 and 1 run the same list logic against two manager types: they replace the
 * changed job in the manager's job list, refresh that row, and drop the per-job listener once a
 * job has ended or has left the list. Any other id drives the online training screen from one
 * training-job document, updating iteration count, loss, progress and buttons from its fields. In
 * every branch, a listener error and a deleted document are handled before any field is read.
 */
package com.zalnotor.dfstudio.galberio1.swapdevice

import android.annotation.SuppressLint
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import app.firestore.DocumentFields
import com.zalnotor.dfstudio.galberio1.FaceModel
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.Query
import com.zalnotor.dfstudio.galberio1.v6.TrainOnlineCallback
import com.zalnotor.dfstudio.galberio1.v6.V6SwapOnlineManager
import java.util.Date
import java.util.Objects
import kotlin.math.ceil

/**
 * job and owner are typed Any because each id casts them differently: a DocumentReference and a
 * manager for ids 0 and 1, and a DocumentSnapshot and a V6TrainOnlineFragment otherwise.
 */
class TrainingJobSnapshotListener(
    val id: Int,
    val job: Any,
    val owner: Any
) : EventListener<DocumentSnapshot> {

    @SuppressLint("SetTextI18n", "CommitPrefEdits")
    override fun onEvent(
        snap: DocumentSnapshot?,
        e: FirebaseFirestoreException?
    ) {

        when(id) {
            0 -> {
                var jobRef = job as DocumentReference
                var manager = owner as V6SwapImageOnlineManager
                if (e != null) {
                    // On error the list is refreshed as a whole, since no snapshot is available to
                    // say which row changed.
                    manager.jobListAdapter?.notifyDataSetChanged()
                } else {
                    if (snap != null) {
                        // A snapshot for a document that does not exist is ignored here; a null
                        // snapshot instead goes to onJobDeleted below.
                        if(!snap.exists()) { return }
                        var queuedJobs = manager.jobs.value
                        var stableJobId = snap.id
                        var jobListeners = manager.jobListeners
                        var index: Int
                        if (queuedJobs != null) {
                            // Rows are matched by document id. A job missing from the list means
                            // it is no longer tracked, so its listener is removed by the same id
                            // and the whole list is refreshed.
                            index = queuedJobs.indexOfFirst { it.id == jobRef.id }
                            if (index == -1) {
                                jobListeners.value?.get(stableJobId)?.remove()
                                jobListeners.value = jobListeners.value
                                manager.jobListAdapter?.notifyDataSetChanged()
                                return
                            }
                            // The list is updated in place and only that row is notified; for
                            // example, a match at index 2 redraws row 2 alone.
                            queuedJobs[index] = snap
                            manager.jobListAdapter?.notifyItemChanged(index)
                        }
                        var jobStatus = snap.get("jobStatus").toString()
                        // An ended job is handed to endedJob and its listener removed, so no
                        // further updates arrive for it. This check runs even when the job list is
                        // null.
                        if (jobStatus == "ended") {
                            manager.endedJob.value = snap
                            jobListeners.value?.get(stableJobId)?.remove()
                        }
                    } else {
                        var jobId = jobRef.id
                        // A null snapshot with no error is treated as the job being deleted and
                        // goes to the manager by reference id.
                        manager.removeJob(jobId)
                    }
                }
            }
            1 -> {
                var jobRef = job as DocumentReference
                var manager = owner as V6SwapOnlineManager
                if (e != null) {
                    manager.queueListener?.notifyDataSetChanged()
                } else {
                    if (snap != null) {
                        if(!snap.exists()) { return }
                        var queuedJobs = manager.swapJobs.value
                        var stableJobId = snap.id
                        var jobListeners = manager.jobListeners
                        var index: Int
                        if (queuedJobs != null) {
                            index = queuedJobs.indexOfFirst { it.id == jobRef.id }
                            // Same rule as the id 0 branch: an untracked job loses its listener
                            // and the full list is refreshed.
                            if (index == -1) {
                                jobListeners.value?.get(stableJobId)?.remove()
                                jobListeners.value = jobListeners.value
                                manager.queueListener?.notifyDataSetChanged()
                                return
                            }
                            queuedJobs[index] = snap
                            manager.queueListener?.notifyItemChanged(index)
                        }
                        var jobStatus = snap.get("jobStatus").toString()
                        if (jobStatus == "ended") {
                            manager.jobResult.value = snap
                            jobListeners.value?.get(stableJobId)?.remove()
                        }
                    } else {
                        var jobId = jobRef.id
                        manager.removeJob(jobId)
                    }
                }

            }
            else -> {
                var exportedFaceImageId = (job as DocumentSnapshot).id
                var fragment = owner as V6TrainOnlineFragment
                if (e != null) {
                    // An error stops polling by removing trainingPoller before the view model is
                    // told, so no more events reach this screen.
                    fragment.trainingPoller?.remove()
                    fragment.viewModel.showDefaultError()
                } else {
                    if (snap != null) {
                        if(!snap.exists()) { return }
                        var model = fragment.viewModel.selectedFaceModel.value as FaceModel?
                        if (model == null) {
                            Objects.toString(model)
                            return
                        }
                        var tvTrainingJobStatus = fragment.binding.dfTrainingStatus as TextView
                        var pbTrainingJob = fragment.binding.progressBar11 as ProgressBar
                        // Current time in epoch seconds; the status text shows elapsed time as now
                        // minus startedTime or queuedTime.
                        var unixSeconds = Timestamp(Date()).seconds.toInt()
                        var user_id = snap.get("userId").toString()
                        var job_status = snap.get("jobStatus").toString()
                        var started_time = DocumentFields.getInt(snap, "startedTime")
                        var queued_time = DocumentFields.getInt(snap, "queuedTime")
                        var ended_time = snap.get("endedTime")?.toString()?.toIntOrNull() ?: -1
                        var iterations: Int
                        try {
                            iterations = Integer.parseInt(snap.get("iterations").toString())
                        } catch (e: NumberFormatException) {
                            // A non-numeric iterations field becomes -1, which the progress logic
                            // below treats the same as zero.
                            iterations = -1
                        }
                        var decoder_a_loss: Float
                        try {
                            decoder_a_loss = java.lang.Float.parseFloat(snap.get("decoder_a_loss").toString())
                        } catch (e: NumberFormatException) {
                            decoder_a_loss = -1.0f
                        }
                        var iteration_tier = DocumentFields.getInt(snap, "iterationTier")
                        // iterationTier must be a key of iterationsByTier, or the non-null
                        // assertion throws.
                        var desiredIterations = V6DeepfakeStudio.iterationsByTier[iteration_tier]!!
                        val deviceIterations: Int = if (
                            snap.get("deviceIterations") != null && snap.get("deviceIterations").toString() != null
                        ) {
                            // deviceIterations is parsed as a double and truncated, so a stored
                            // 1500.7 counts as 1500; a missing field counts as 0.
                            snap.get("deviceIterations").toString().toDouble().toInt()
                        } else {
                            0
                        }
                        // Three cases: no job iterations shows deviceIterations and 0 percent;
                        // ended shows deviceIterations and 100 percent; otherwise the count is the
                        // sum, and progress is ceil(iterations / desired * 100), so 3333 of 10000
                        // gives ceil(33.33) = 34.
                        if ((iterations == -1) || iterations == 0 ) {
                            fragment.viewModel.v6ModelTrainer.modelName.setValue(deviceIterations)
                            (fragment.binding.trainingProgress as ProgressBar).progress = 0
                        } else if (job_status == "ended") {
                            fragment.viewModel.v6ModelTrainer.modelName.setValue(deviceIterations)
                            (fragment.binding.trainingProgress as ProgressBar).progress = 100
                        } else {
                            fragment.viewModel.v6ModelTrainer.modelName.setValue(deviceIterations + iterations)
                            (fragment.binding.trainingProgress as ProgressBar).progress = ceil((iterations * 1.0 / desiredIterations) * 100).toInt()
                        }
                        // The decoder loss is shown only when it is strictly positive; -1 from a
                        // parse failure, zero or a negative value falls back to the model's stored
                        // loss.
                        if ((decoder_a_loss == -1.0f) || (decoder_a_loss == 0.0f)) {
                            fragment.viewModel.v6ModelTrainer.mutableSelectedModel.setValue(model.loss)
                        } else {
                            fragment.viewModel.v6ModelTrainer.mutableSelectedModel.setValue(if (decoder_a_loss > 0.0f) { decoder_a_loss } else { model.loss })
                        }
                        when(job_status) {
                            "started" -> {
                                // A job started 60 seconds ago passes 60 to formatTimeAgo, shown
                                // under the word Started.
                                tvTrainingJobStatus.text = java.lang.String.format("%s\n%s", "Started", V6TrainOnlineFragment.formatTimeAgo(unixSeconds - started_time))
                                // While training runs, the radios and both start and cancel are
                                // disabled, and the progress bar is shown.
                                fragment.setRadiosEnabled(false)
                                (fragment.binding.sendTrainingRequest as Button).isEnabled = false
                                (fragment.binding.cancelButton as Button).isEnabled = false
                                pbTrainingJob.visibility = View.VISIBLE
                                var logOutput = snap.get("log")
                                if (logOutput == null) {
                                    (fragment.binding.trainingLog as TextView).text = "Preparing data..."
                                } else {
                                    (fragment.binding.trainingLog as TextView).text = logOutput.toString()
                                }
                                fragment.loadTimeLapse(false)
                            }
                            "queued" -> {
                                tvTrainingJobStatus.text = java.lang.String.format("%s\n%s", "Queued", V6TrainOnlineFragment.formatTimeAgo(unixSeconds - queued_time))
                                // The queue query runs only for a signed-in user; it reads
                                // trainingJobs ordered by queuedTime, oldest first, and passes the
                                // result to TrainOnlineCallback's branch 4.
                                if (FirebaseAuth.getInstance().currentUser != null) {
                                    FirebaseFirestore.getInstance()
                                        .collection("trainingJobs")
                                        .whereIn("jobStatus", listOf("queued", "started"))
                                        .orderBy("queuedTime", Query.Direction.ASCENDING).get().addOnSuccessListener(
                                            SuccessListenerAdapter(11, TrainOnlineCallback(fragment, 4))
                                        )
                                }
                                // A queued job can still be cancelled but not restarted, so only
                                // the cancel button stays enabled; the preview, progress bar and
                                // log are cleared.
                                fragment.setRadiosEnabled(false)
                                (fragment.binding.sendTrainingRequest as Button).isEnabled = false
                                (fragment.binding.cancelButton as Button).isEnabled = true
                                (fragment.binding.timeLapsePlayer as ImageView).setImageBitmap(null)
                                pbTrainingJob.visibility = View.GONE
                                (fragment.binding.trainingLog as TextView).text = ""
                                fragment.loadTimeLapse(false)
                            }
                            "ended" -> {
                                // An ended job only publishes the snapshot; other status values
                                // leave the status views unchanged.
                                fragment.viewModel.trainingJobViewModel.setJob(snap)
                            }
                        }
                    } else {
                        // A deleted document stops polling and publishes null as the training
                        // result.
                        fragment.trainingPoller?.remove()
                        fragment.viewModel.trainingJobViewModel.setJob(null)
                    }
                }
            }
        }
    }

}
