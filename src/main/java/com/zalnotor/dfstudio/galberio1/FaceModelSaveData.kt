/*
 * Serializable state saved for a face model: faces keyed by index, and per-frame face maps, each
 * with its counter.
 */
package com.zalnotor.dfstudio.galberio1

import java.io.Serializable

data class FaceModelSaveData(
    var faceSetCounter: Int = 0,
    val extractedFaces: HashMap<Int, IaeExtractedFace> = HashMap<Int, IaeExtractedFace>(),
    var extractedFacesFrameCounter: Int = 0,
    val extractedFacesFrameList: HashMap<Int, HashMap<Int, IaeExtractedFace>> = HashMap<Int, HashMap<Int, IaeExtractedFace>>()
) : Serializable
{
    /**
     * The form a new, empty save is made in: the two maps, with both counters at 0.
     */
    constructor(
        extractedFaces: HashMap<Int, IaeExtractedFace>,
        extractedFacesFrameList: HashMap<Int, HashMap<Int, IaeExtractedFace>>
    ) : this(0, extractedFaces, 0, extractedFacesFrameList)

    companion object {
        /**
         * A fixed value keeps earlier saved streams readable; changing it makes them fail to
         * deserialize.
         */
        private const val serialVersionUID = 20230123L
    }
}
