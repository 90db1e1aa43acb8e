/*
 * Handles a failed face detection by advancing the pending-image index or ending extraction, then
 * closing the detector.
 */
package com.zalnotor.dfstudio.galberio1

import com.google.android.gms.tasks.OnFailureListener

class FaceDetectFailureListener(
    private val originalFileName: String,
    private val editor: FaceSetEditor,
    faceDetector: z5.a_2
) : OnFailureListener {

    private val faceDetector: x5.c_2 = faceDetector

    override fun onFailure(exceptionVar: Exception) {
        with(editor) {
            faceModelName
            faceModelId
            // Move on to the next pending image, or finish when none are left.
            if (pendingUris.isNotEmpty() && extractIndex < pendingUris.size - 1) {
                extractIndex = extractIndex + 1
            } else {
                finishExtraction(true)
            }
        }
        (faceDetector as w5.b_2).close()
    }
}
