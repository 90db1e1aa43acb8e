/*
 * Handles the editor's two picker results, and acts only on RESULT_OK. Kind 0 queues the chosen
 * images and starts face extraction on them. Any other kind loads a chosen video for frame
 * extraction. The image path resets bitmapUrisToExtractIndex and pendingUris before calling
 * extractNextFrame(0), so extraction always starts from a fresh queue at index 0. The video path
 * reads metadata, shows a guidance dialog, sizes and loads the preview, and then binds the extract
 * and next buttons to this video's URI.
 */
package com.zalnotor.dfstudio.galberio1

import android.app.Activity
import android.app.AlertDialog
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.VideoView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.cardview.widget.CardView
import app.billing.ThumbnailKt
import com.zalnotor.dfstudio.R
import com.zalnotor.dfstudio.galberio0.DismissClickListener

/**
 * kind is fixed at construction: 0 selects the image branch, and every other value selects the
 * video branch.
 */
class ActivityResultHandler(
    private val editor: FaceSetEditor, private val kind: Int
) : ActivityResultCallback<ActivityResult> {

    override fun onActivityResult(
        resultX: ActivityResult
    ) {
        return when (kind) {

            0 -> {
                with(editor) {
                    if (resultX.resultCode == Activity.RESULT_OK) {
                        // A cancelled pick fails the RESULT_OK test and leaves the previous queue
                        // as it was, while a successful one discards it.
                        bitmapUrisToExtractIndex = 0
                        pendingUris.clear()
                        resultX.data?.let { dataIntent ->
                            // Multiple selection
                            dataIntent.clipData?.let { clipData ->
                                for (i in 0 until clipData.itemCount) {
                                    val uri = clipData.getItemAt(i).uri
                                    // Each URI goes in at pendingUris.size, the current count, so
                                    // clip items are numbered 0, 1, 2 in pick order, and a data
                                    // URI, when present, follows them.
                                    pendingUris[pendingUris.size] = uri
                                }
                            }
                            // Single selection
                            dataIntent.data?.let { uri ->
                                pendingUris[pendingUris.size] = uri
                            }
                        }
                        // Start extraction for all selected images
                        if (pendingUris.isNotEmpty()) {
                            // isExtracting is set before the first frame because ClickHandler
                            // kinds 2 and 3 ignore edit clicks while it is true, and the close
                            // logic in EditorStateObserver asks for confirmation while it is true.
                            disableActionButtons()
                            isExtracting = true
                            findViewById<TextView>(R.id.progressText).visibility =
                                View.VISIBLE
                            // Any exception from reading the user id or logging the event is
                            // caught here, so analytics cannot stop extraction from starting.
                            try {
                                val params =
                                    Bundle().apply { putString("importImages", firebaseUser.uid) }
                                mFirebaseAnalytics.logEvent("faceEditor", params)
                            } catch (e: Exception) {
                            }
                            extractNextFrame(0)
                        }
                    }
                }
            }

            else -> {
                with(editor) {
                    if (resultX.resultCode == Activity.RESULT_OK) {
                        val videoUri: Uri? = resultX.data?.data
                        if (videoUri != null) {
                            val metaRetrieverForUri = MediaMetadataRetriever()
                            metaRetrieverForUri.setDataSource(this, videoUri)
                            // The duration comes back as milliseconds in text form, or null when
                            // absent; toLong throws on non-numeric text.
                            val duration =
                                metaRetrieverForUri.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                            var durationLong: Long? = null
                            if (duration != null) {
                                durationLong = duration.toLong()
                            }

                            metaRetrieverForUri.release()
                            val alertBuilder = AlertDialog.Builder(this)
                            // Both string resources are filled with the literal bracketed labels,
                            // not with values read from this video.
                            alertBuilder.setMessage(
                                java.lang.String.format(
                                    getString(R.string.instruct_video_selection), "[Extract]"
                                ) + java.lang.String.format(
                                    getString(R.string.video_duration_guideline),
                                    "[Duration]",
                                    "[FPS]"
                                )
                            )
                            alertBuilder.setTitle("Import Video")
                            alertBuilder.setPositiveButton(
                                R.string.confirm, DismissClickListener(1)
                            )
                            val alertDialog = alertBuilder.create()
                            alertDialog.show()
                            alertDialog.window?.setBackgroundDrawableResource(R.drawable.panel_4)

                            findViewById<CardView>(R.id.face_editor_face_set_progress).visibility =
                                View.VISIBLE
                            val videoFileName: String = ThumbnailKt.getFileName(this, videoUri)

                            val vidView: VideoView =
                                findViewById<VideoView>(R.id.tutorial_video_view)
                            val vidParams = vidView.layoutParams

                            val metaRetriever = MediaMetadataRetriever()
                            metaRetriever.setDataSource(this, videoUri)
                            val videoHeight =
                                metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                            metaRetriever.release()
                            // The preview height is the raw pixel height, so "1080" gives 1080; a
                            // null or empty value gives 0, and toInt throws on non-numeric text.
                            vidParams.height = if (videoHeight.isNullOrEmpty()) {
                                0
                            } else {
                                videoHeight.toInt()
                            }
                            vidView.layoutParams = vidParams
                            // The view stays hidden while the URI is set and seeked to 1 ms, and
                            // is shown only afterwards.
                            vidView.visibility = View.GONE

                            videoUri.path
                            vidView.setVideoURI(videoUri)
                            vidView.seekTo(1)
                            vidView.visibility = View.VISIBLE

                            "loaded $videoFileName"
                            findViewById<TextView>(R.id.videoFileNameTextView).text =
                                videoFileName
                            processStatus = ""
                            // Both listeners are replaced on every video pick, so the extract
                            // button always uses the latest videoUri; the next button's
                            // ClickHandler kind 1 calls hideProgressCard.
                            findViewById<Button>(R.id.extractFrameVideoButton).setOnClickListener(
                                FaceSetEditorClickListener(
                                    this, videoUri, 0
                                )
                            )
                            findViewById<Button>(R.id.videoInfoNextButton).setOnClickListener(
                                ClickHandler(this, 1)
                            )
                        }
                    }
                }
            }
        }
    }
}
