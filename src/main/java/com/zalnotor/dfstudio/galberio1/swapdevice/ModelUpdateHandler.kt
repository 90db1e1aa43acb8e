/*
 * Applies model updates in two modes chosen by kind. Kind 0 rebuilds a FaceModel from a document
 * and swaps it into V6DeepfakeStudio's user or public list by id. It then clears the model's job
 * status and sends it to trainingStatus, or drops the model's listener when the id is no longer
 * listed. Any other kind reloads V6TrainOnlineFragment's preview image when the updated time differs
 * from lastUpdateTime or trainingSet is true.
 */
package com.zalnotor.dfstudio.galberio1.swapdevice

import android.widget.ImageView
import com.zalnotor.dfstudio.galberio1.FaceModel
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.storage.StorageMetadata
import com.google.firebase.storage.StorageReference

class ModelUpdateHandler(
    val owner: Any,
    val trainingSet: Boolean,
    val modelId: Comparable<*>,
    val kind: Int,
) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        when (kind) {
            0 -> {
                val document = p1 as DocumentSnapshot?
                val studio = owner as V6DeepfakeStudio
                val faceModelId = modelId as String
                // document!! throws on a null snapshot; trainingSet selects the public list when
                // true and the user list when false.
                val model = studio.buildFaceModel(document!!, trainingSet, false)
                val i = when (trainingSet) {
                    true -> (studio.publicFaceModels.value!! as Iterable<FaceModel>).indexOfFirst { it.faceModelId == faceModelId }
                    else -> (studio.userFaceModels.value!! as Iterable<FaceModel>).indexOfFirst { it.faceModelId == faceModelId }
                }
                when (i) {
                    -1 -> studio.modelListeners.value?.get(faceModelId)?.remove()
                    else -> {
                        studio.jobStatusByModelId
                            .apply { value?.remove(faceModelId) }
                            .apply { postValue(value) }
                        when (trainingSet) {
                            // The index found in the View list is written into this list, so both
                            // lists must hold their models in the same order.
                            false -> studio.userFaceModels.value!! as MutableList<FaceModel>
                            else -> studio.publicFaceModels.value!! as MutableList<FaceModel>
                        }
                            .set(i, model)
                        studio.trainingStatus.value = model
                    }
                }
            }
            else -> {
                val metadata = p1 as StorageMetadata
                val fragment = owner as V6TrainOnlineFragment
                val previewRef = modelId as StorageReference
                val time = metadata.updatedTimeMillis
                if (time != fragment.lastUpdateTime || trainingSet) {
                    // lastUpdateTime is updated before loading, so a failed load is not retried
                    // until the value changes or trainingSet forces a reload.
                    fragment.lastUpdateTime = time
                    try {
                        val context = fragment.requireContext()
                        Glide.with(context)
                            .load(previewRef)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true)
                            .into(fragment.binding.timeLapsePlayer as ImageView)
                    } catch (e: IllegalArgumentException) {
                        // Skip the preview if the load cannot be started
                    }
                }
            }
        }
        return Unit
    }
}
