/*
 * Plain data record of one faceset job: its identity, extraction and submission flags, image
 * counts, source and extracted URL lists, a use count and an index.
 */
package com.zalnotor.dfstudio.galberio0.jobs

data class FacesetJobItem (
    var facesetId: String,
    var facesetName: String,
    var facesetExtracted: Boolean,
    var facesetSubmitted: Boolean,
    var facesetSourceCount: Int,
    var facesetExtractedCount: Int,
    var facesetPreExtractedImageList: ArrayList<String>,
    var facesetPostExtractedImageList: ArrayList<String>,
    var facesetUses: Int,
    var facesetIndex: Int
)
