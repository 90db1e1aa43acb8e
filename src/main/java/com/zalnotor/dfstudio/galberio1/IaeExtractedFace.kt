/*
 * One extracted face. It records its source and output file names, size, rotations, original
 * center, and landmark point lists keyed by index.
 */
package com.zalnotor.dfstudio.galberio1

import java.io.Serializable

data class IaeExtractedFace
    (
    val originalFileName: String,
    val faceModelId: String,
    val faceIndex: Int,
    val faceFileName: String,
    val width: Float,
    val height: Float,
    val detectorRotation: Float,
    val faceRotationZ: Float,
    private val postRotationPixelOffset: Float = 0f,
    val originalFaceCenterX: Float,
    val originalFaceCenterY: Float,
    private val facePointList: HashMap<Int, List<Float>>,
    private val leftEyePointList: HashMap<Int, List<Float>>,
    private val rightEyePointList: HashMap<Int, List<Float>>
)
    : Serializable
{
    /**
     * The form the extractors build a face in: every field but postRotationPixelOffset, which
     * stays 0.
     */
    constructor(
        originalFileName: String,
        faceModelId: String,
        faceIndex: Int,
        faceFileName: String,
        width: Float,
        height: Float,
        detectorRotation: Float,
        faceRotationZ: Float,
        originalFaceCenterX: Float,
        originalFaceCenterY: Float,
        facePointList: HashMap<Int, List<Float>>,
        leftEyePointList: HashMap<Int, List<Float>>,
        rightEyePointList: HashMap<Int, List<Float>>
    ) : this(
        originalFileName, faceModelId, faceIndex, faceFileName, width, height, detectorRotation,
        faceRotationZ, 0f, originalFaceCenterX, originalFaceCenterY, facePointList, leftEyePointList,
        rightEyePointList
    )

    companion object {
        /**
         * Pinning the serialization version keeps stored faces loadable, including those nested
         * inside FaceModelSaveData maps.
         */
        private const val serialVersionUID = 19890424L
    }
}
