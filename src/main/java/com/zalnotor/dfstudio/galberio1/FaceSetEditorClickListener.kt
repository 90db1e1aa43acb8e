/*
 * Runs one of two imports when clicked, chosen by kind: kind 0 imports a picked video and starts
 * face extraction over a chosen time range, and any other kind imports faces from an existing
 * item. Both paths first check for a cellular, Wi-Fi or Ethernet connection and only show a toast
 * when there is none. The video path copies the source into a freshly emptied private work
 * directory and launches extraction on the editor's lifecycle scope. The item path either copies a
 * saved face model's faces and masks into the model being edited, or lists a Firebase Storage
 * folder and hands the result to StorageListCallback with kind 0.
 */
package com.zalnotor.dfstudio.galberio1

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import com.google.firebase.storage.FirebaseStorage
import com.zalnotor.dfstudio.R
import kotlinx.coroutines.launch
import app.billing.ThumbnailKt
import app.faceset.FacesetItem
import java.io.File
import java.io.FileOutputStream
import kotlin.math.ceil

/**
 * target must be a Uri when kind is 0 and a FacesetItem or FaceModel otherwise; the casts in
 * onClick throw ClassCastException for any other pairing.
 */
class FaceSetEditorClickListener(
    private val editor: FaceSetEditor,
    private val target: Any,
    private val kind: Int,
) : View.OnClickListener {
    // Connected means a cellular, Wi-Fi or Ethernet transport is active
    private fun isNetworkAvailable(): Boolean {
        var manager: ConnectivityManager? = null
        try {
            // Any exception from getSystemService leaves manager null, which is then reported as
            // no network.
            manager = editor.getSystemService("connectivity") as ConnectivityManager
        } catch (e: Exception) {
        }
        if (manager == null) {
            return false
        }
        // A missing active network or missing capabilities also counts as offline, as does any
        // transport other than the three checked.
        val networkCapabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return false
        return networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }

    override fun onClick(view: View) {
        when (kind) {
            0 -> {
                val uri = target as Uri
                if (!isNetworkAvailable()) {
                    Toast.makeText(
                        editor,
                        editor.getString(R.string.error_network_lost),
                        Toast.LENGTH_SHORT,
                    ).show()
                } else {
                    editor.hideProgressCard()
                    val videoView: VideoView = editor.findViewById(R.id.tutorial_video_view)
                    // duration is in milliseconds and is rounded up to whole seconds, so 12,300 ms
                    // gives 13.
                    val videoDuration = ceil(videoView.duration / 1000.0).toInt()
                    videoView.stopPlayback()
                    // Blank or non-numeric start or end text throws NumberFormatException out of
                    // onClick, unlike the frame rate field below, which falls back to a default.
                    val startSecond = editor.findViewById<EditText>(R.id.face_editor_form_start).text.toString().toInt()
                    val endSecondInput = editor.findViewById<EditText>(R.id.face_editor_form_duration).text.toString().toInt()
                    // An end of 0 or less means the end of the video: a 13-second clip with end
                    // input 0 gives endSecond 13.
                    val endSecond = if (endSecondInput <= 0) videoDuration else endSecondInput
                    val workDir = File(editor.filesDir, "video_to_face_set_files")
                    // Deleting and recreating the directory keeps files from an earlier import out
                    // of this one.
                    if (workDir.exists()) {
                        workDir.deleteRecursively()
                    }
                    workDir.mkdir()
                    val fileName = ThumbnailKt.getFileName(editor, uri)
                    // Only the extension of the display name is kept, so holiday.mp4 becomes
                    // source.mp4; a name with no dot is used whole, giving source.clip for clip.
                    val sourceFile = File(workDir, "source.".plus(fileName.substringAfterLast(".")))
                    uri.toString()
                    sourceFile.absolutePath
                    editor.contentResolver.openInputStream(uri)?.use { input ->
                        FileOutputStream(sourceFile).use { output -> input.copyTo(output) }
                    }
                    // A null input stream leaves no file, and the import then stops without
                    // starting extraction.
                    if (!sourceFile.isFile) {
                        uri.toString()
                        sourceFile.absolutePath
                        return
                    }
                    // Frame rate falls back to 5 if the field can't be parsed and is raised to at
                    // least 1, so 0 or -3 become 1.
                    var frameRate = 5
                    try {
                        frameRate = editor.findViewById<EditText>(R.id.face_editor_form_framerate).text.toString().toInt()
                        if (frameRate <= 1) {
                            frameRate = 1
                        }
                    } catch (e: Exception) {
                    }
                    // Analytics logging is best effort; any exception here is swallowed so the
                    // import still starts.
                    try {
                        val bundle = Bundle()
                        bundle.putString("importVideo", editor.firebaseUser.uid)
                        editor.mFirebaseAnalytics.logEvent("faceEditor", bundle)
                    } catch (e: Exception) {
                    }
                    // Extraction runs in a coroutine bound to the editor's lifecycle and is
                    // cancelled if the editor is destroyed. It takes the length of the range, from
                    // startSecond to endSecond.
                    editor.lifecycleScope.launch {
                        editor.extractFacesFromVideo(sourceFile, startSecond, endSecond - startSecond, frameRate)
                    }
                }
            }
            else -> {
                val item = target
                if (!isNetworkAvailable()) {
                    Toast.makeText(
                        editor,
                        editor.getString(R.string.error_network_lost),
                        Toast.LENGTH_SHORT,
                    ).show()
                } else {
                    view.isEnabled = false
                    editor.findViewById<TextView>(R.id.progressText).visibility = android.view.View.VISIBLE
                    editor.disableActionButtons()
                    // Anything that is not a FacesetItem is cast to FaceModel, so other types
                    // throw here.
                    val localItem = item as? FacesetItem ?: item as FaceModel
                    if (localItem is FaceModel) {
                        editor.findViewById<ConstraintLayout>(R.id.face_set_import_layout).visibility = android.view.View.INVISIBLE
                        editor.hideProgressCard()
                        val sourceModel = (localItem as? FaceModel)
                        if (sourceModel != null) {
                            // If the saved model can't be loaded nothing is copied, but the editor
                            // still clears the legacy list, recounts and finishes below.
                            val savedModel = faceset.FaceSetUtils.loadFaceModel(editor, sourceModel.faceModelId)
                            if (savedModel != null) {
                                // Files go from faceSets/<chosen model id> to faceSets/<edited
                                // model id>; each face image has masks of the same name in the
                                // mask and mask_eyes subfolders.
                                val editModelDir = File(editor.filesDir, "faceSets")
                                val extractedDir = File(editModelDir, editor.faceModelId)
                                val separatedMaskDir = File(extractedDir, "mask")
                                val mouthMaskDir = File(extractedDir, "mask_eyes")
                                val targetModelDir = File(editModelDir, sourceModel.faceModelId)
                                val targetMaskDir = File(targetModelDir, "mask")
                                val targetMouthDir = File(targetModelDir, "mask_eyes")
                                for ((faceNumber, face) in savedModel.extractedFaces) {
                                    // Copying stops once the edited set holds 1000 faces, counting
                                    // the faces it had before this import.
                                    if (editor.saveData.extractedFaces.size >= 1000) {
                                        break
                                    }
                                    val sourceFile = File(targetModelDir, face.faceFileName)
                                    // The new name comes from the edited set's faceSetCounter
                                    // rather than the source name, so copies don't collide with
                                    // existing faces, and overwrite replaces any leftover file.
                                    val targetFaceFileName =
                                        faceset.FaceSetUtils.formatFaceFileName(editor.saveData.faceSetCounter, 0)
                                    val targetFile = File(extractedDir, targetFaceFileName)
                                    val separatedMaskSourceFile = File(targetMaskDir, face.faceFileName)
                                    val separatedMaskTargetFile = File(separatedMaskDir, targetFaceFileName)
                                    val mouthMaskSourceFile = File(targetMouthDir, face.faceFileName)
                                    val mouthMaskTargetFile = File(mouthMaskDir, targetFaceFileName)
                                    sourceFile.copyTo(targetFile, overwrite = true)
                                    separatedMaskSourceFile.copyTo(separatedMaskTargetFile, overwrite = true)
                                    mouthMaskSourceFile.copyTo(mouthMaskTargetFile, overwrite = true)
                                    // The new record keeps the source face's geometry and original
                                    // file name but takes the edited model id, the key it is stored
                                    // under as its index (selection and deletion go by it) and the
                                    // new file name, with three empty maps.
                                    val faceData =
                                        IaeExtractedFace(
                                            face.originalFileName,
                                            editor.faceModelId,
                                            editor.saveData.faceSetCounter,
                                            targetFaceFileName,
                                            face.width,
                                            face.height,
                                            face.detectorRotation,
                                            face.faceRotationZ,
                                            face.originalFaceCenterX,
                                            face.originalFaceCenterY,
                                            HashMap(),
                                            HashMap(),
                                            HashMap(),
                                        )
                                    // The face is stored under the current counter, which is then
                                    // incremented so the next face gets the next key and file
                                    // name.
                                    editor.saveData.extractedFaces[editor.saveData.faceSetCounter] = faceData
                                    editor.faceList.add(faceData)
                                    editor.saveData.faceSetCounter++
                                    editor.processStatus =
                                        "Importing faces [${faceNumber + 1}/${sourceModel.extractedFacesCount}]"
                                }
                            }
                            editor.legacyItems.clear()
                            editor.updateFaceCount()
                            editor.finishExtraction(true)
                        }
                    } else {
                        // Remote faces are listed under
                        // users/<uid>/facesets/<facesetId>/extracted, and StorageListCallback with
                        // kind 0 handles the first page asynchronously (through SuccessDispatcher,
                        // the OnSuccessListener over a function).
                        val storageRef =
                            FirebaseStorage.getInstance().reference
                                .child(
                                    "/users/${editor.firebaseUser.uid}/facesets/${(localItem as FacesetItem).facesetId}/extracted",
                                )
                        storageRef.path
                        storageRef.listAll().addOnSuccessListener(
                            SuccessDispatcher(0, com.zalnotor.dfstudio.galberio1.StorageListCallback(editor, storageRef, 0)),
                        )
                    }
                }
            }
        }
    }
}
