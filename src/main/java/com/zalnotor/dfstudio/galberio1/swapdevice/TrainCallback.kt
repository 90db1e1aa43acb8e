/*
 * Dispatches on caseId, with target's type depending on the case: a FaceModel for the id
 * comparison, a V6ModelDownloader for download progress, otherwise a V6TrainMainFragment.
 */
package com.zalnotor.dfstudio.galberio1.swapdevice

import com.zalnotor.dfstudio.galberio1.FaceModel
import com.google.firebase.storage.StreamDownloadTask

class TrainCallback(private val target: Any, private val caseId: Int) : Function1<Any?, Any?> {
    override fun invoke(obj: Any?): Any {
        when (caseId) {
            0 -> {
                val faceModel: FaceModel = obj as FaceModel
                val target = target as FaceModel
                // This is the only branch that returns a Boolean instead of Unit.
                return faceModel.faceModelId == target.faceModelId
            }
            1 -> {
                val taskSnapshot: StreamDownloadTask.TaskSnapshot = obj as StreamDownloadTask.TaskSnapshot
                val fragment: V6ModelDownloader = target as V6ModelDownloader
                // For example, 256 bytes of 1024 give 25.0; a total of 0 gives Infinity or NaN,
                // not an exception.
                val progress = (taskSnapshot.bytesTransferred * 1.0) / (taskSnapshot.totalByteCount * 1.0) * 100
                fragment.mutableDownloadProgress.value = progress
                fragment.mutableDownloadProgress.value.toString()
                // Dividing by 1024 twice turns 2097152 into 2.0.
                fragment.mutableCheckpointState.value = (taskSnapshot.bytesTransferred * 1.0) / 1024 / 1024

                fragment.mutableModelReady.value = (taskSnapshot.totalByteCount * 1.0) / 1024 / 1024.toDouble()
            }

            else -> {
                // A true value disables the start button.
                val visible: Boolean = obj as Boolean
                (target as V6TrainMainFragment).binding.startButton.setEnabled(!visible)
            }
        }
        return Unit
    }
}
