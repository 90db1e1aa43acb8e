/*
 * Handles the failure of one of several upload or save tasks, picking the branch by the integer
 * type fixed at construction. The two untyped slots, first and second, carry what that branch
 * needs and are cast back in onFailure, so each type must be paired with matching objects or the
 * cast throws ClassCastException. Type 2 shows an error toast and re-enables a button. Types 3 and
 * above pass 0.0 to a progress holder and false to a saved-flag holder on the owning manager or
 * view model.
 */
package app.faceset

import android.widget.Button
import android.widget.Toast
import androidx.lifecycle.MutableLiveData
import app.galberio.FaceModelManager
import com.zalnotor.dfstudio.galberio1.userIssue.UserIssueActivity
import com.zalnotor.dfstudio.galberio1.vm.CheckpointViewModel
import com.google.android.gms.tasks.OnFailureListener
import com.google.firebase.storage.StorageReference
import java.io.File

class UploadFailureListener : OnFailureListener {

    // selects which failure callback this instance handles
    val type: Int
    val first: Any?
    val second: Any?

    constructor (type0: Int, first0: Any?, second0: Any?) {

        type = type0
        first = first0
        second = second0

    }

    /**
     * Shortcut for type 1 that stores the id in first and the reference in second, the reverse of
     * the argument order.
     */
    constructor (coverImageRef: StorageReference?, facesetId: String?) {

        type = 1
        second = coverImageRef
        first = facesetId

    }

    override fun onFailure(e: Exception) {

        when (this.type) {



            0 -> {
                // Type 0 requires a FacesetImageItem in first and a StorageReference in second.
                val item = this.first as FacesetImageItem
                val userImageRef = this.second as StorageReference

                userImageRef.path
                e.message

            }



            1 -> {
                val coverImageRef = this.second as StorageReference
                val facesetId = this.first as String

                coverImageRef.path
                e.message

            }



            2 -> {
                val activity = this.first as UserIssueActivity
                Toast.makeText(activity, "Error", Toast.LENGTH_SHORT).show()
                val view = this.second as Button
                // The button is enabled again so it can be pressed once more after the failure.
                view.isEnabled = true

            }



            3 -> {
                val faceModelManager = this.first as FaceModelManager
                val zipFile = this.second as File
                (faceModelManager.progress as MutableLiveData<Double>).value = 0.0
                zipFile.path
                e.message
                (faceModelManager.modelSaved as MutableLiveData<Boolean>).value = false
            }



            else -> {

                // Every type other than 0 to 3 lands here, so first must be a CheckpointViewModel
                // and second a File.
                val checkpointViewModel = this.first as CheckpointViewModel
                val checkpointFile = this.second as File

                checkpointViewModel.progress.value = 0.0
                checkpointFile.path
                e.message
                checkpointViewModel.checkpointReady.value = false

            }



        }

    }


}
