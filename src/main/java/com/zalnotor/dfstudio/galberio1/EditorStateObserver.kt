/*
 * Handles single values passed to invoke, with kind choosing what the value means. Kind 0 is an
 * extracted frame index, 1 a busy status, 2 a video processing count, 3 the outcome of saving the
 * model to the server, and any other kind a request to close the editor. Branch 0 keeps extraction
 * going: after each frame it launches extractFramesRoutine again until every file is done, then
 * calls finishExtraction(true). A failed save in branch 3 hides the alert overlay that the close branch
 * shows.
 */
package com.zalnotor.dfstudio.galberio1

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import com.zalnotor.dfstudio.R
import com.zalnotor.dfstudio.galberio0.DismissClickListener
import com.zalnotor.dfstudio.galberio1.swapdevice.V6DeepfakeStudio
import faceset.FaceSetUtils
import java.io.File
import kotlinx.coroutines.launch

class EditorStateObserver(
    private val editor: FaceSetEditor, private val kind: Int
) : Function1<Any?, Unit> {

    override fun invoke(
        `p`: Any?
    ): Unit{
        return when (kind) {

            0 -> {
                with(editor) {
                    val extractedFrameVal = `p` as Int?
                    if (extractedFrameVal != -1) {
                        // Frames are read from
                        // filesDir/video_to_face_set_files/0000/extracted_frames, because
                        // "0".padStart(4, '0') is "0000". If that folder is missing, listFiles
                        // returns null and nothing below runs.
                        val faceSetPath = File(
                            editor.filesDir, "video_to_face_set_files"
                        )
                        val faceSetPathVal = File(
                            faceSetPath, "0".padStart(4, '0')
                        )
                        val extractPathVal = File(
                            faceSetPathVal, "extracted_frames"
                        )
                        val extractDir = extractPathVal.listFiles()
                        extractDir?.let {
                            val extractUpdateTextViewVal =
                                findViewById<TextView>(R.id.progressText)
                            val extractLoadingLayoutVal =
                                findViewById<LinearLayout>(R.id.extractLoadingLayout2)
                            // For an in-range index the label shows the index against the file
                            // total, so index 5 of 40 files reads "Extracting: 5/40". Any other
                            // value hides the label and the loading layout.
                            if (extractedFrameVal!! in 0 until extractDir.size) {
                                extractUpdateTextViewVal.visibility = View.VISIBLE
                                extractLoadingLayoutVal.visibility = View.VISIBLE

                                extractUpdateTextViewVal.text = String.format(
                                    "Extracting: %s/%s", extractedFrameVal, extractDir.size
                                )
                            } else {
                                extractUpdateTextViewVal.visibility = View.INVISIBLE
                                extractLoadingLayoutVal.visibility = View.INVISIBLE
                                extractUpdateTextViewVal.text = ""
                            }
                            updateFaceCount()
                            // The model is saved every 20 frames, at 20, 40, 60 and so on; the > 0
                            // test excludes frame 0.
                            if (extractedFrameVal > 0 && extractedFrameVal % 20 == 0) {
                                FaceSetUtils.saveFaceModel(
                                    editor, faceModelId, saveData
                                )
                            }
                            // The next round launches only while a file is left and isBusy is not
                            // true, with null counting as not busy. With 40 files, index 40 (all
                            // done) or a true busy flag ends extraction through
                            // finishExtraction(true).
                            if (extractedFrameVal < extractDir.size && isBusy.value != true) {
                                lifecycleScope.launch { extractFramesRoutine(editor) }
                            } else {
                                finishExtraction(true)
                            }
                        }
                    }
                }
            }

            1 -> {
                with(editor) {
                    val statusVal = `p` as Int?
                    if (statusVal == 2) {
                        isExtracting = true
                        isBusy.postValue(false)
                        busyStatus.value = 0
                    }
                }
            }

            2 -> {
                with(editor) {
                    val statusVal = `p` as Int?
                    if (statusVal == 0) {
                    } else {
                        processStatus = "Processing video frames: $statusVal"
                    }
                }
            }

            3 -> {
                with(editor) {
                    val isSavedToCloud = `p` as Boolean
                    if (isSavedToCloud) {
                        val tutorialViewModels = tutorialViewModel
                        // Tutorial stage 1 moves to 2, both in the stored int under
                        // "v3_tutorial_stage" and in step.
                        if (tutorialViewModels.step.value == 1) {
                            PreferenceManager.getDefaultSharedPreferences(tutorialViewModels.getApplication<Application>()).edit()
                                .putInt("v3_tutorial_stage", 2).apply()
                            tutorialViewModels.step.value = 2
                        }
                        Toast.makeText(this, "Model saved", Toast.LENGTH_SHORT).show()
                        modelViewModel.setModelSyncedToServer(faceModelId, true)
                        setResult(Activity.RESULT_OK, null)
                        finish()
                    } else {
                        // The confirm button of the error dialog uses DialogClickHandler kind 0,
                        // which also closes the editor with RESULT_OK.
                        findViewById<ConstraintLayout>(R.id.faceset_editor_loading_screen).visibility = View.GONE
                        val alertBuilder: AlertDialog.Builder =
                            AlertDialog.Builder(this)
                        alertBuilder.setMessage(getString(R.string.backup_error_syncing))
                        alertBuilder.setTitle("Backup/connection error")
                        alertBuilder.setPositiveButton(
                            R.string.confirm, DialogClickHandler(editor, 0)
                        )

                        alertBuilder.setNegativeButton(
                            R.string.cancel, DismissClickListener(1)
                        )

                        val alertDialog: AlertDialog = alertBuilder.create()
                        alertDialog.show()

                        alertDialog.window?.setBackgroundDrawableResource(R.drawable.panel_4)
                    }
                }
            }

            else -> {
                with(editor) {
                    // Either panel being visible is enough. The progress layout is then also set
                    // INVISIBLE after hideProgressCard, and no dialog, upload or finish happens.
                    if (findViewById<CardView>(R.id.face_editor_face_set_progress).visibility == View.VISIBLE || findViewById<ConstraintLayout>(
                            R.id.face_set_import_layout
                        ).visibility == View.VISIBLE
                    ) {
                        // Close the open card instead of leaving the screen
                        hideProgressCard()
                        findViewById<ConstraintLayout>(R.id.face_set_import_layout).setVisibility(View.INVISIBLE)

                    } else {
                        val alertOverlay =
                            findViewById<ConstraintLayout>(R.id.faceset_editor_loading_screen)
                        // The overlay is shown before every branch below, including the ones that
                        // upload or finish at once.
                        alertOverlay.setVisibility(View.VISIBLE)

                        // Here the confirm button uses DialogClickHandler kind 1, which calls
                        // finishExtraction(false), deletes unused files and uploads the model. The
                        // cancel button gets HideViewClickListener with this overlay.
                        if (editor.isExtracting) {
                            val alertBuilder = AlertDialog.Builder(editor)
                            alertBuilder.setMessage(
                                getString(R.string.message_dialog_cancel_extraction)
                            )
                            alertBuilder.setTitle(R.string.cancel)
                            alertBuilder.setPositiveButton(
                                R.string.confirm, DialogClickHandler(editor, 1)
                            )

                            alertBuilder.setNegativeButton(
                                R.string.cancel, HideViewClickListener(alertOverlay, 0)
                            )

                            val alertDialog = alertBuilder.create()
                            alertDialog.show()
                            alertDialog.window?.setBackgroundDrawableResource(R.drawable.panel_4)
                        } else if (editor.needsSync()) {
                            // Upload the face model before closing
                            Toast.makeText(editor, "Saving...", Toast.LENGTH_SHORT).show()
                            // Unlike the other branches, this one does not finish the editor: it
                            // deletes unused files and then starts uploadFaceModel.
                            editor.deleteUnusedFiles()
                            faceModelManager.uploadFaceModel(faceModelId)
                        } else {
                            editor.setResult(Activity.RESULT_OK, null)
                            editor.finish()
                        }
                    }
                }
            }
        }
    }
}
