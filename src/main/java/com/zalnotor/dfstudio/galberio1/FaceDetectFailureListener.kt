/*
 * Handles a failed face detection by advancing the pending-image index or ending extraction, then
 * closing the detector.
 */
package com.zalnotor.dfstudio.galberio1

import com.google.android.gms.tasks.OnFailureListener
import com.google.mlkit.vision.face.FaceDetector

class FaceDetectFailureListener(
    private val originalFileName: String,
    private val editor: FaceSetEditor,
    faceDetector: FaceDetector
) : OnFailureListener {

    private val faceDetector: FaceDetector = faceDetector

    override fun onFailure(exceptionVar: Exception) {
        with(editor) {
            faceModelName
            faceModelId
            // Move on to the next pending image, or finish when none are left.
            if (pendingUris.isNotEmpty() && bitmapUrisToExtractIndex < pendingUris.size - 1) {
                bitmapUrisToExtractIndex = bitmapUrisToExtractIndex + 1
            } else {
                finishExtraction(true)
            }
        }
        faceDetector.close()
    }
}
