/*
 * Fetches the checkpoint posted by downloadCheckpoint. A true result sets checkpointReadyEvent,
 * which starts the swap; any other result raises errorEvent.
 */
package com.zalnotor.dfstudio.galberio1.swapdevice

internal class V6SwapDeviceFragmentCheckpointDownloadAction(
    private val fragment: V6SwapDeviceFragment,
    private val downloadDetails: DownloadDetails?
) {
    suspend fun run() {
        val modelDownloader = fragment.viewModel.modelStore
        val downloadResult = modelDownloader.downloadFile(downloadDetails!!)
        if (downloadResult == true) {
            fragment.checkpointReadyEvent.value = true
        } else {
            fragment.errorEvent.value = true
        }
    }
}
