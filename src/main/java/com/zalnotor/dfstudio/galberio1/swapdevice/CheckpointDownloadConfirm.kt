/*
 * Fetches the checkpoint and starts training only when downloadFile returns true; otherwise it
 * hides the progress indicator.
 */
package com.zalnotor.dfstudio.galberio1.swapdevice

class CheckpointDownloadConfirm (
    private val fragment: V6TrainDeviceFragment,
    private val details: DownloadDetails
) {
    suspend fun run() {
        val result = fragment.v6DeepfakeStudio.modelStore.downloadFile(details)
        when (result) {
            true -> fragment.startTraining()

            else -> fragment.v6DeepfakeStudio.showProgress("", false)
        }
    }
}
