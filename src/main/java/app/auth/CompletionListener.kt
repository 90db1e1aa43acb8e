/*
 * Handles task completions for several screens, switching on a kind fixed at construction and
 * casting target and extra to the types that kind expects. On success it shows a toast, places
 * downloaded image bytes into a view and caches them in a file, or passes an intent to its
 * handler. Failure paths other than kind 0 read the exception message without acting on it;
 * kind 0 shows it in a toast. Arguments that do not
 * match their kind throw ClassCastException.
 */
package app.auth

import app.faceset.CardViewHolder
import app.faceset.FacesetViewHolder
import app.intent.IntentResultHandler
import com.zalnotor.dfstudio.MainActivity
import com.zalnotor.dfstudio.galberio0.jobs.JobSingleImagePreviewPopUp
import com.zalnotor.dfstudio.galberio0.jobs.JobItemViewHolder
import com.zalnotor.dfstudio.galberio1.vm.CheckpointViewModel
import com.google.firebase.auth.FirebaseUser
import java.io.File

class CompletionListener<T>(
    @JvmField val kind: Int,
    @JvmField val target: Any?,
    @JvmField val extra: Any?
) : com.google.android.gms.tasks.OnCompleteListener<T> {
    /**
     * Every branch checks isSuccessful before using the result, except the last, which runs no
     * matter how the task ended.
     */
    override fun onComplete(task: com.google.android.gms.tasks.Task<T>) {
        when (kind) {
            0 -> {
                val self = target as MainActivity
                if (task.isSuccessful()) {
                    android.widget.Toast.makeText(
                        self,
                        "Emailed to " + (extra as FirebaseUser).email,
                        android.widget.Toast.LENGTH_SHORT
                    ).show()
                } else {
                    val exception = task.getException()
                    android.widget.Toast.makeText(
                        self,
                        "Email failed: " + (exception?.message ?: ""),
                        android.widget.Toast.LENGTH_SHORT
                    ).show()
                }
            }
            1 -> {
                val self = target as FacesetViewHolder
                val file = extra as File
                if (task.isSuccessful()) {
                    // A null result, or bytes that decodeByteArray cannot decode, leave both the
                    // cover image and the file untouched.
                    val bytes = task.getResult() as ByteArray?
                    if (bytes != null) {
                        val bitmap = android.graphics.BitmapFactory.decodeByteArray(
                            task.getResult() as ByteArray, 0, bytes.size
                        )
                        if (bitmap != null) {
                            self.coverImage.setImageBitmap(bitmap)
                            // The decoded bitmap is re-encoded as JPEG at quality 90 and written
                            // over the file. The cached copy is therefore a recompressed image,
                            // not the downloaded bytes.
                            java.io.BufferedOutputStream(java.io.FileOutputStream(file)).use { stream ->
                                bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, stream)
                                stream.flush()
                            }
                        }
                    }
                }
            }
            // Same flow as kind 1, applied to the cover image of a CardViewHolder.
            2 -> {
                val self = target as CardViewHolder
                val file = extra as File
                if (task.isSuccessful()) {
                    val bytes = task.getResult() as ByteArray?
                    if (bytes != null) {
                        val bitmap = android.graphics.BitmapFactory.decodeByteArray(
                            task.getResult() as ByteArray, 0, bytes.size
                        )
                        if (bitmap != null) {
                            // A card rebound to another faceset meanwhile keeps its cover.
                            if (self.coverImage.tag == file.parentFile?.name) self.coverImage.setImageBitmap(bitmap)
                            java.io.BufferedOutputStream(java.io.FileOutputStream(file)).use { stream ->
                                bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, stream)
                                stream.flush()
                            }
                        }
                    }
                }
            }
            3 -> {
                val self = target as JobItemViewHolder
                val file = extra as File
                if (task.isSuccessful()) {
                    // Unlike kinds 1 and 2, the result is cast without a null check, and the
                    // downloaded bytes are written to the file unchanged rather than re-encoded.
                    val data = task.getResult() as ByteArray
                    val bitmap = android.graphics.BitmapFactory.decodeByteArray(
                        task.getResult() as ByteArray, 0, data.size
                    )
                    self.thumbnail.setImageBitmap(bitmap)

                    val fo = java.io.FileOutputStream(file)

                    fo.use { it.write(data) }
                }
            }
            4 -> {
                val self = target as JobSingleImagePreviewPopUp
                val ref = extra as com.google.firebase.storage.StorageReference
                // Only success is shown to the user; on failure the local path and exception
                // message are read and discarded.
                if (task.isSuccessful()) {
                    android.widget.Toast.makeText(self, "Download complete!", android.widget.Toast.LENGTH_LONG).show()
                } else {
                    val localFile = ref
                    localFile.getPath()
                    val e = task.getException()
                    e?.message
                }
            }
            5 -> {
                target as CheckpointViewModel
                val ref = extra as com.google.firebase.storage.StorageReference
                if (task.isSuccessful()) {
                    val localFile = ref
                    localFile.getPath()
                }
            }
            else -> {
                // Every kind other than 0 through 5 forwards extra, which must be an Intent, to
                // handleIntent.
                val self = target as IntentResultHandler
                self.handleIntent(extra as android.content.Intent)
            }
        }
    }
}
