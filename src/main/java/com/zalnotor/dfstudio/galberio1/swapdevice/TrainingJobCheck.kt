/*
 * Decides whether local training may begin, based on the user's online training job for the chosen
 * face model. An ended job is confirmed and cleared before the fragment's download chain starts.
 * No job goes straight to the chain, and any other status stops with a message.
 */
package com.zalnotor.dfstudio.galberio1.swapdevice

import com.zalnotor.dfstudio.galberio1.FaceModel

class TrainingJobCheck (
    private val fragment: V6TrainDeviceFragment,
    private val faceModel: FaceModel
) {

    suspend fun run() {
        val viewModel = fragment.v6DeepfakeStudio
        val userId = viewModel.userId
        val faceModelId = faceModel.faceModelId

        val jobDoc = viewModel.trainingJobViewModel.getJob(userId, faceModelId)
        // The template turns a missing field into the string "null", which reaches the else
        // branch. A null value, meaning no document, reaches the null branch.
        val jobStatus = jobDoc?.let { "${it.get("jobStatus")}" }
        when (jobStatus) {

            "ended" -> {
                val jobId = jobDoc!!.id
                val success = viewModel.trainingJobViewModel.deleteTrainJob(jobId)

                // When the end check fails, the default error is shown, then progress is hidden,
                // and nothing is downloaded.
                if (!success) {
                    return viewModel.showDefaultError()
                        .also { viewModel.showProgress("", isVisible = false) }
                }

                // Resets local state: the iteration count goes to 0, the job id is cleared and
                // jobFinished is set. Control then falls through to downloadModel.
                viewModel.handleSwapJobUpdate()
                viewModel.v6ModelTrainer.setTrainingIterations(faceModel, 0)
                viewModel.trainingJobViewModel.setJob(null)
                viewModel.trainingJobViewModel.deleted.value = true
            }

            null -> {}
            else -> {
                val text = "Training online..."
                viewModel.showProgress(text, isVisible = false)

                return
            }
        }

        fragment.downloadModel(faceModel)
    }

}
