/*
 * Handles the editor's dialog buttons. Kind 0 closes the editor with RESULT_OK. Kinds 1 and 2 stop
 * extraction without success, delete unused files and upload the face model. Every other kind
 * deletes the selected faces: it removes each face's image and its three mask images from disk and
 * drops the entries from saveData. It then saves the model, marks it as not synced to the server,
 * and refreshes the face count and grid.
 */
package com.zalnotor.dfstudio.galberio1

import android.app.Activity
import android.content.DialogInterface
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalnotor.dfstudio.R
import com.zalnotor.dfstudio.galberio1.swapdevice.V6DeepfakeStudio
import com.google.android.flexbox.FlexboxLayoutManager
import faceset.FaceSetUtils
import java.io.File

class DialogClickHandler(
    private val editor: FaceSetEditor, private val kind: Int
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        when (kind) {
            0 -> {
                with(editor) {
                    setResult(Activity.RESULT_OK, null)
                    editor.finish()
                }
            }
            1 -> {
                with(editor) {
                    // Kinds 1 and 2 run identical steps; kind 1 is the confirm button of the
                    // cancel-extraction dialog in EditorStateObserver.
                    finishExtraction(false)
                    deleteUnusedFiles()
                    faceModelManager.uploadFaceModel(faceModelId)
                }
            }
            2 -> {
                with(editor) {
                    finishExtraction(false)
                    deleteUnusedFiles()
                    faceModelManager.uploadFaceModel(faceModelId)
                }
            }
            else -> {
                with(editor) {
                    // With no faces selected the click does nothing.
                    if (selectedFaces.size > 0) {
                        val faceModelId = this.faceModelId
                        val saveData = this.saveData

                        // Files live under filesDir/faceSets/<faceModelId>, with masks of the same
                        // file name in mask, mask_eyes and mask_mouth. A face a.jpg therefore also
                        // has mask/a.jpg, mask_eyes/a.jpg and mask_mouth/a.jpg.
                        val faceSetPath = File(
                            editor.filesDir, "faceSets"
                        )
                        val faceSetPathVal = File(
                            faceSetPath, faceModelId
                        )
                        val faceSetMaskDir = File(
                            faceSetPathVal, "mask"
                        )
                        val faceSetMaskEyeDir = File(
                            faceSetPathVal, "mask_eyes"
                        )
                        val faceSetMaskMouthDir = File(
                            faceSetPathVal, "mask_mouth"
                        )
                        saveData.extractedFaces.toString()

                        val selectedFaceSet: Map<Int, IaeExtractedFace> =
                            if (selectedFaces.size > 0) {
                                selectedFaces
                            } else {
                                saveData.faceSetCounter = 0
                                when (val size = saveData.extractedFaces.size) {
                                    0 -> emptyMap()
                                    1 -> saveData.extractedFaces.toMap()
                                    else -> LinkedHashMap(
                                        saveData.extractedFaces
                                    )
                                }
                            }

                        for (key in selectedFaceSet.keys) {
                            // Delete the face image and its masks.
                            val faceSetFile = selectedFaceSet[key]
                            // Each file is deleted only if it exists, and the delete result is not
                            // checked. The key is removed from saveData even when its selected
                            // value is null.
                            if (faceSetFile != null) {
                                val face = File(faceSetPathVal, faceSetFile.faceFileName)
                                val faceMask = File(faceSetMaskDir, faceSetFile.faceFileName)
                                val faceMaskEye =
                                    File(faceSetMaskEyeDir, faceSetFile.faceFileName)
                                val faceMaskMouth =
                                    File(faceSetMaskMouthDir, faceSetFile.faceFileName)

                                if (face.exists()) {
                                    face.delete()
                                }

                                if (faceMask.exists()) {
                                    faceMask.delete()
                                }

                                if (faceMaskEye.exists()) {
                                    faceMaskEye.delete()
                                }

                                if (faceMaskMouth.exists()) {
                                    faceMaskMouth.delete()
                                }
                            }
                            saveData.extractedFaces.remove(key)
                        }

                        // The save runs after the entries are removed, so the stored model no
                        // longer lists the deleted faces.
                        FaceSetUtils.saveFaceModel(
                            editor, faceModelId, saveData
                        ) // Save changes immediately.

                        for (key in selectedFaces.keys) {
                            saveData.extractedFaces.remove(key)
                        }


                        for (saveDataKey in saveData.extractedFaces.keys) {
                            saveDataKey.toString() + " " + saveData.extractedFaces[saveDataKey].toString()
                        }

                        // Clear the selection.
                        selectedFaces.clear()
                        modelViewModel.setModelSyncedToServer(faceModelId, false)
                        // The count and grid are refreshed from saveData after the selection is
                        // cleared and the model is marked not synced.
                        updateFaceCount()
                        refreshFaceList()

                        // Scroll to the end when the first visible item is one of the last two.
                        val faceList = findViewById<RecyclerView>(R.id.face_editor_faces_list)
                        val layoutManager = faceList.layoutManager
                        // The cast requires the grid's layout manager to be a
                        // FlexboxLayoutManager; any other one throws ClassCastException.
                        val gridLayoutManager = layoutManager as FlexboxLayoutManager
                        val firstSelectedItemNo: Int = gridLayoutManager.findFirstVisibleItemPosition()
                        // The first visible position is compared with the last two indices of the
                        // remaining faces, so with 10 faces left a value of 8 or 9 scrolls to 9.
                        if (firstSelectedItemNo == saveData.extractedFaces.size - 1 ||
                            firstSelectedItemNo == saveData.extractedFaces.size - 2
                        ) {
                            faceList.scrollToPosition(saveData.extractedFaces.size - 1)
                        }

                        // The selection was cleared above, so this label always shows 0.
                        findViewById<TextView>(R.id.selected_faces_count).setText(
                            selectedFaces.size.toString()
                        )
                    }
                }
            }
        }
    }

}
