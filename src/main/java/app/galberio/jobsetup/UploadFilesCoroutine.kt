/*
 * Deletes every file in a Storage listing one at a time, polling every 200 ms until that delete's
 * success or failure listener sets done, then reports back to the fragment on its activity's UI
 * thread.
 */
package app.galberio.jobsetup

import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.TaskExecutors
import com.google.firebase.storage.ListResult
import kotlinx.coroutines.delay

object UploadFilesCoroutine {
    suspend fun uploadFiles(src: JobDocumentListener, filesList: ListResult) {
        val context = src.owner
        val fileRefs = filesList.items
        for (ref in fileRefs) {
            val fileName = ref.name
            val fileDownloaded = UploadCompleteListener()
            ref.delete().addOnSuccessListener(TaskExecutors.MAIN_THREAD, fileDownloaded)
                .addOnFailureListener(TaskExecutors.MAIN_THREAD) { fileDownloaded.done = true }
            // The flag is set on both success and failure, so a file that fails to delete does not
            // stop the loop.
            while (!fileDownloaded.done) {
                delay(200L)// wait for the deletion to complete
            }
        }
        val uploadCount = fileRefs.size
        val activity = context.fragment.activity
        activity?.runOnUiThread {
            context.fragment.setUploadCount(1)
        }
    }

    class UploadCompleteListener : OnSuccessListener<Void> {
        var done = false
        override fun onSuccess(void: Void?) {
            done = true
        }
    }
}
