/*
 * Serializable record of one face model. It holds its face set source, the extracted faces keyed
 * by index, its training progress and its file and download details.
 */
package com.zalnotor.dfstudio.galberio1

import android.graphics.Bitmap
import java.io.Serializable

/**
 * Indexes default to -1, and counters, times and sizes default to 0. extractedFaces,
 * pretrainedTier, iterations, loss and resolution have no default and must be passed. The var
 * fields can change after construction.
 */
data class FaceModel (
    val faceSetRootDirName: String = "faceSets",
    val modelRootDirName: String = "models",
    val isPretrain: Boolean = false,
    val faceModelIndex: Int = -1,
    val faceModelId: String = "",
    val faceModelName: String = "",
    val faceSetSourceIndex: Int = -1,
    val faceSetSourceId: String = "",
    val faceSetSourceName: String = "",
    var faceSetCounter: Int = 0,
    val extractedFaces: HashMap<Int, IaeExtractedFace>,
    var extractedFacesCount: Int = 0,
    val coverBitmap: Bitmap? = null,
    private val pretrainedTier: Int,
    var iterations: Int,
    var loss: Float,
    val resolution: Int,
    val modifiedTime: Long = 0L,
    val downloadedTime: Long = 0L,
    val serverSize: Long = 0L,
    val modelId: String = "",
    var modelFileName: String = "",
    var inputResolution: Int = 0,
    var outputResolution: Int = 0
) : Serializable {
    /**
     * The order the model lists build a FaceModel in: pretrain flag, id, name, extracted faces,
     * pretrained tier, iterations, loss, resolution and model id.
     */
    constructor(
        pretrain: Boolean,
        id: String,
        name: String,
        faces: HashMap<Int, IaeExtractedFace>,
        tier: Int,
        iterationCount: Int,
        lossValue: Float,
        size: Int,
        model: String
    ) : this(
        isPretrain = pretrain,
        faceModelId = id,
        faceModelName = name,
        extractedFaces = faces,
        pretrainedTier = tier,
        iterations = iterationCount,
        loss = lossValue,
        resolution = size,
        modelId = model
    )
}
