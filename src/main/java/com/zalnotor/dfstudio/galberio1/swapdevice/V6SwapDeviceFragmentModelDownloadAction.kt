/*
 * Fetches the model file described by the details downloadModel posted, then continues to
 * downloadCheckpoint; any result other than true raises errorEvent on the fragment.
 */
package com.zalnotor.dfstudio.galberio1.swapdevice

internal class V6SwapDeviceFragmentModelDownloadAction(
    private val fragment: V6SwapDeviceFragment,
    private val modelDownloadDetails: DownloadDetails?
) {
    suspend fun run() {
        val modelDownloader = fragment.viewModel.modelStore
        val modelDownloadResult = modelDownloader.downloadFile(modelDownloadDetails!!)
        if (modelDownloadResult == true) {
            fragment.downloadCheckpoint()
        } else {
            fragment.errorEvent.value = true
        }
    }
}
