/*
 * Applies model updates in two modes chosen by kind. Kind 0 rebuilds a FaceModel from a document
 * and swaps it into V6DeepfakeStudio's user or public list by id. It then clears the model's job
 * status and sends it to trainingStatus, or drops the model's listener when the id is no longer
 * listed. Any other kind reloads V6TrainOnlineFragment's preview image when metadata.a() differs
 * from lastSyncTime or trainingSet is true.
 */
package com.zalnotor.dfstudio.galberio1.swapdevice

import android.widget.ImageView
import com.zalnotor.dfstudio.galberio1.FaceModel
import app.firestore.DocumentSnapshot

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
                    true -> (studio.publicFaceModelsView.d()!! as Iterable<FaceModel>).indexOfFirst { it.getFaceModelId() == faceModelId }
                    else -> (studio.userFaceModelsView.d()!! as Iterable<FaceModel>).indexOfFirst { it.getFaceModelId() == faceModelId }
                }
                when (i) {
                    -1 -> studio.modelListeners.d()?.get(faceModelId)?.remove()
                    else -> {
                        studio.jobStatusByModelId
                            .apply { d()?.remove(faceModelId) }
                            .apply { j(d()) }
                        when (trainingSet) {
                            // The index found in the View list is written into this list, so both
                            // lists must hold their models in the same order.
                            false -> studio.userFaceModels.d()!! as MutableList<FaceModel>
                            else -> studio.publicFaceModels.d()!! as MutableList<FaceModel>
                        }
                            .set(i, model)
                        studio.trainingStatus.h(model)
                    }
                }
            }
            else -> {
                val metadata = p1 as com.google.firebase.storage.h_2
                val fragment = owner as V6TrainOnlineFragment
                val previewRef = modelId as com.google.firebase.storage.j
                val time = metadata.a()
                if (time != fragment.lastSyncTime || trainingSet) {
                    // lastSyncTime is updated before loading, so a failed load is not retried
                    // until the value changes or trainingSet forces a reload.
                    fragment.lastSyncTime = time
                    try {
                        val context = fragment.requireContext()
                        com.bumptech.glide.b_2.c(context)
                            .c(context)
                            .l(previewRef)
                            .d(m1.i.b)
                            .n()
                            .w(fragment.binding.previewImage as ImageView)
                    } catch (e: IllegalArgumentException) {
                        // Skip the preview if the load cannot be started
                    }
                }
            }
        }
        return Unit
    }
}
