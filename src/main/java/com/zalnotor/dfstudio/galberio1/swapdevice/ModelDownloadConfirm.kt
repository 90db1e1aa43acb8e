/*
 * Fetches the model file described by details and continues to the fragment's checkpoint step only
 * when downloadFile returns true. A false or null result hides progress and ends the chain.
 */
package com.zalnotor.dfstudio.galberio1.swapdevice

import com.zalnotor.dfstudio.galberio1.FaceModel

class ModelDownloadConfirm (
    private val fragment: V6TrainDeviceFragment,
    private val details: DownloadDetails,
    private val faceModel: FaceModel
) {

    suspend fun run() {
        val result = fragment.v6DeepfakeStudio.modelStore.downloadFile(details)
        when (result) {
            true -> {}

            else -> {
                fragment.v6DeepfakeStudio.showProgress("", false)

                return
            }
        }

        fragment.downloadCheckpoint(faceModel)
    }
}
