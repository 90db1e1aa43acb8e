/*
 * Packages a named face set into a zip archive, checks that the archive unpacks, and then uploads
 * it to Firebase Storage under the signed-in user's folder. The Context constructor builds the
 * working state: two directories under the app's files directory and a set of MutableLiveData
 * holders, some of them shared by two fields. (The layout views of the online swap panel, once a
 * second constructor here, are FragmentV6SwapOnlineBinding.)
 */
package app.galberio

import android.content.Context
import androidx.lifecycle.MutableLiveData
import app.auth.DispatchLambda
import app.auth.SuccessForwarder
import app.faceset.UploadFailureListener
import com.zalnotor.dfstudio.galberio1.LimitTable
import com.zalnotor.dfstudio.galberio1.announcementActivity.ActionCallback
import com.zalnotor.dfstudio.galberio1.swapdevice.FunctionListenerAdapter
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.storage.FirebaseStorage
import faceset.FaceSetUtils
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream

class FaceModelManager {

    val context: Context
    val testZipDir: File
    val faceSetsDir: File

    /**
     * With the Context constructor, modelStatus refers to the same holder as modelSaved, so a
     * change through either field reaches observers of both.
     */
    val modelSaved: MutableLiveData<Boolean>
    val modelStatus: MutableLiveData<Boolean>

    val status: MutableLiveData<String>
    val progress: MutableLiveData<Double>
    val progressPercent: MutableLiveData<Double>
    val uploadedMegabytes: MutableLiveData<Double>
    val totalMegabytes: MutableLiveData<Double>

    /**
     * Phase of the editor's video frame extraction, starting at -1: the ffmpeg callback sets 2
     * when the frames are written and 0 when the run failed or was cancelled.
     */
    val currentPhase: MutableLiveData<Int>

    /**
     * Number of the video frame ffmpeg is at, starting at 0.
     */
    val faceCount: MutableLiveData<Int>

    constructor(context: Context) {
        this.context = context
        // testZip is a scratch directory that the new archive is unpacked into as a check;
        // faceSets holds one subdirectory per face set.
        testZipDir = File(context.filesDir, "testZip")
        faceSetsDir = File(context.filesDir, "faceSets")

        MutableLiveData<Any>()
        modelSaved = MutableLiveData<Boolean>()
        modelStatus = modelSaved

        status = MutableLiveData<String>()
        progress = MutableLiveData<Double>()
        progressPercent = progress
        uploadedMegabytes = MutableLiveData<Double>()
        totalMegabytes = MutableLiveData<Double>()

        currentPhase = MutableLiveData(-1)
        MutableLiveData(-1)

        faceCount = MutableLiveData(0)
    }

    fun uploadFaceModel(faceSetName: String) {
        // Prep model data
        status.value = "Preparing model data"
        val setsDir = faceSetsDir
        val faceSet = File(setsDir, faceSetName)
        val zip = File(faceSet, "out.zip")
        val testZip = testZipDir
        // testZip is emptied first, so the unzip check sees only the entries of this archive.
        FaceSetUtils.clearDirectory(testZip)
        LimitTable.limits
        // The archive is written as out.zip inside the face set's own directory, which is the file
        // uploaded later.
        FaceSetUtils.zipDirectory(
            context,
            faceSet,
            zip,
        )
        // The upload goes ahead only if the archive unpacks into testZip; if it does not, control
        // falls through to the final saved.value = false.
        val out = if (FaceSetUtils.unzip(zip, testZip)) zip else null
        val saved = modelSaved
        if (out != null) {
            // This is the same path as zip, rebuilt from setsDir and faceSetName.
            val file = File(File(setsDir, faceSetName), "out.zip")
            val user = FirebaseAuth.getInstance().uid
            // If there is no user id, or it is empty, the method stops before any upload starts.
            if (user == null || user.isEmpty()) {
                saved.value = false
                return
            }
            // The storage path is /users/<user>/faceModels/<faceSetName>/out.zip; for example, set
            // "set1" goes to /users/<user>/faceModels/set1/out.zip. The file is streamed through a
            // BufferedInputStream.
            val uploadTask = FirebaseStorage.getInstance()
                .reference.child("/users/$user")
                .child("faceModels/$faceSetName/${file.name}")
                .putStream(BufferedInputStream(FileInputStream(file)))
            // Three callback objects are registered on the task; all three get this manager and
            // two also get the file. The method returns without waiting for the upload to finish.
            uploadTask.addOnProgressListener(FunctionListenerAdapter(0, DispatchLambda(8, file, this)))
            uploadTask.addOnSuccessListener(SuccessForwarder(14, ActionCallback(this, 2)))
            uploadTask.addOnFailureListener(UploadFailureListener(3, this, file))
            return
        }
        saved.value = false
    }
}
