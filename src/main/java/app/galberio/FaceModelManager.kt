/*
 * Packages a named face set into a zip archive, checks that the archive unpacks, and then uploads
 * it to Firebase Storage under the signed-in user's folder. The Context constructor builds the
 * working state: two directories under the app's files directory and a set of MutableLiveData
 * holders, some of them shared by two fields. The other constructor puts layout views into the
 * same fields. uploadFaceModel casts the fields back to their state types, so it only works on an
 * instance built from a Context; on the other kind the first cast throws ClassCastException.
 */
package app.galberio

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.RecyclerView
import app.auth.DispatchLambda
import app.auth.SuccessForwarder
import app.faceset.UploadFailureListener
import com.zalnotor.dfstudio.galberio1.LimitTable
import com.zalnotor.dfstudio.galberio1.announcementActivity.ActionCallback
import com.zalnotor.dfstudio.galberio1.vm.UploadSuccessCallback
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.storage.FirebaseStorage
import faceset.FaceSetUtils
import files.FileUtils
import zip.ZipUtils
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream

// Each field holds either the manager's state or a layout view, depending on the constructor used.
class FaceModelManager {

    val context: Any
    val testZipDir: Any
    val faceSetsDir: Any

    /**
     * With the Context constructor, modelStatus refers to the same holder as modelSaved, so a
     * change through either field reaches observers of both.
     */
    val modelSaved: Any
    val modelStatus: Any

    val statusMessage: Any
    val progress: Any
    val errorMessage: Any
    val isBusy: Any

    /**
     * With the Context constructor, selectedFace and selectedFaceIndex share one holder that
     * starts at -1.
     */
    val selectedFaceIndex: Any
    val selectedFace: Any

    /**
     * With the Context constructor, faceList and faceCount share one holder that starts at 0.
     */
    val faceList: Any
    val faceCount: Any

    constructor(context: Context) {
        this.context = context
        // testZip is a scratch directory that the new archive is unpacked into as a check;
        // faceSets holds one subdirectory per face set.
        testZipDir = File(context.filesDir, "testZip")
        faceSetsDir = File(context.filesDir, "faceSets")

        MutableLiveData<Any>()
        modelSaved = MutableLiveData<Boolean>()
        modelStatus = modelSaved

        statusMessage = MutableLiveData<String>()
        progress = MutableLiveData<Any>()
        errorMessage = MutableLiveData<Any>()
        isBusy = MutableLiveData<Any>()

        selectedFaceIndex = MutableLiveData(-1)
        selectedFace = selectedFaceIndex
        MutableLiveData(-1)

        faceList = MutableLiveData(0)
        faceCount = faceList
    }

    constructor(
        root: CardView,
        testZipDir: View,
        faceSetsDir: View,
        modelSaved: RadioButton,
        modelStatus: RadioButton,
        statusMessage: TextView,
        progress: TextView,
        errorMessage: TextView,
        isBusy: TextView,
        selectedFace: Button,
        selectedFaceIndex: TextView,
        faceList: RecyclerView,
        faceCount: LinearLayout,
    ) {
        this.context = root
        this.testZipDir = testZipDir
        this.faceSetsDir = faceSetsDir

        this.modelSaved = modelSaved
        this.modelStatus = modelStatus

        this.statusMessage = statusMessage
        this.progress = progress
        this.errorMessage = errorMessage
        this.isBusy = isBusy

        this.selectedFace = selectedFace
        this.selectedFaceIndex = selectedFaceIndex
        this.faceList = faceList
        this.faceCount = faceCount
    }

    @Suppress("UNCHECKED_CAST")
    fun uploadFaceModel(faceSetName: String) {
        // Prep model data
        (statusMessage as MutableLiveData<String>).h("Preparing model data")
        val setsDir = faceSetsDir as File
        val faceSet = File(setsDir, faceSetName)
        val zip = File(faceSet, "out.zip")
        val testZip = testZipDir as File
        // testZip is emptied first, so the unzip check sees only the entries of this archive.
        FileUtils.clearDirectory(testZip)
        LimitTable.limits
        // The archive is written as out.zip inside the face set's own directory, which is the file
        // uploaded later.
        FaceSetUtils.createArchive(
            context as Context,
            faceSet,
            zip,
        )
        // The upload goes ahead only if the archive unpacks into testZip; if it does not, control
        // falls through to the final saved.h(false).
        val out = if (ZipUtils.unzip(zip, testZip)) zip else null
        val saved = modelSaved as MutableLiveData<Boolean>
        if (out != null) {
            // This is the same path as zip, rebuilt from setsDir and faceSetName.
            val file = File(File(setsDir, faceSetName), "out.zip")
            val user = FirebaseAuth.getInstance().b()
            // If there is no user id, or it is empty, the method stops before any upload starts.
            if (user == null || user.isEmpty()) {
                saved.h(false)
                return
            }
            // The storage path is /users/<user>/faceModels/<faceSetName>/out.zip; for example, set
            // "set1" goes to /users/<user>/faceModels/set1/out.zip. The file is streamed through a
            // BufferedInputStream.
            val uploadTask = FirebaseStorage.c()
                .e().a("/users/$user")
                .a("faceModels/$faceSetName/${file.name}")
                .k(BufferedInputStream(FileInputStream(file)))
            // Three callback objects are registered on the task; all three get this manager and
            // two also get the file. The method returns without waiting for the upload to finish.
            uploadTask.f.a(null, null, UploadSuccessCallback(0, DispatchLambda(8, file, this)))
            uploadTask.b.a(null, null, SuccessForwarder(14, ActionCallback(this, 2)))
            uploadTask.c.a(null, null, UploadFailureListener(3, this, file))
            return
        }
        saved.h(false)
    }
}
