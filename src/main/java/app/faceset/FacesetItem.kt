package app.faceset

/** Model item for a faceset card. */
data class FacesetItem(
    val facesetId: String,
    val facesetName: String,
    val thumb_url: String,
    var selected: Boolean,
    var unlocked: Boolean,
    var usableInJob: Boolean,
    val facesetExtractedCount: Int,
)
