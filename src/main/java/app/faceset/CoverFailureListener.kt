/*
 * Failure handler for a cover download task: it reads a path from the stored reference and the
 * exception message, and sets nothing.
 */
package app.faceset

import com.google.android.gms.tasks.OnFailureListener
import com.google.firebase.storage.StorageReference

// -- small listeners ----------------------------------------------------------

class CoverFailureListener(
    private val coverRef : StorageReference,
    private val item     : FacesetItem,
    private val mode     : Int
) : OnFailureListener {
    override fun onFailure(e: Exception) {
        coverRef.path
        e.message
    }
}
