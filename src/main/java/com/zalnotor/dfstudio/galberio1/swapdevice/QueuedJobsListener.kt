/*
 * Estimates how long the user's queued online training job still waits, from the queued and
 * started training jobs ordered by queuedTime (the QuerySnapshot that TrainingJobSnapshotListener
 * fetches for a queued job), and writes the estimate into the online training page's status text.
 * Each job ahead of the user's costs iterations / 6 + 30 seconds; counting stops at the user's job.
 * The only kind its caller uses is 4.
 */
package com.zalnotor.dfstudio.galberio1.swapdevice

import app.firestore.DocumentFields
import com.google.firebase.firestore.QuerySnapshot
import com.zalnotor.dfstudio.R
import kotlin.math.floor

class QueuedJobsListener(val fragment: V6TrainOnlineFragment, val kind: Int) : Function1<Any?, Any?> {
    override fun invoke(result: Any?): Any? {
        val documents = (result as QuerySnapshot).documents
        var remaining = 15
        var startedRemaining = 0
        var startedCount = 0
        val currentJob = fragment.viewModel.trainingJobViewModel.job.value
        for (data in documents) {
            if (currentJob?.id == data.id) {
                break
            }
            val iterations = V6DeepfakeStudio.iterationsByTier[DocumentFields.getInt(data, "iterationTier")] ?: 0
            val jobRemaining = (iterations * 1.0 / 6).toInt() + 30
            if (data.get("jobStatus").toString() == "started") {
                startedRemaining += jobRemaining
                startedCount++
            } else {
                remaining += jobRemaining
            }
        }
        if (startedCount >= 1) {
            remaining += startedRemaining
        }
        val hours = floor(remaining / 3600.0)
        val minutes = floor((remaining - hours * 3600) / 60.0)
        val seconds = remaining - (hours * 3600 + minutes * 60)
        fragment.binding.dfTrainingStatus.text = String.format(
            "%s\n%s:%02d:%02d remaining",
            fragment.getString(R.string.v6_train_queued),
            hours.toInt().toString().padStart(2, '0'),
            minutes.toInt(),
            seconds.toInt()
        )
        return Unit
    }
}
