/*
 * Handles the file picker's result on the upload tab: branch 0 takes one video, and any other
 * branch takes one or more images. On an OK result both clear selectedPaths, show a 100×100
 * thumbnail where the API allows it, and store the picked URI strings. They then set state 801,
 * enable and show the upload button, and start the pulse animation. A video is rejected first if
 * its size can't be read or exceeds the limit for the upload type. An image pick of more than ten
 * is rejected with a warning.
 */
package com.zalnotor.dfstudio.galberio0.job_setup

import android.app.Activity
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import android.util.Size
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import com.zalnotor.dfstudio.R

class FilePickResultHandler(
    val upload: JobSetupTabUpload,
    val branch: Int
): ActivityResultCallback<ActivityResult> {
    override fun onActivityResult(result: ActivityResult) {
        when (branch) {
            // Single video file picked
            0 -> {
                // A cancelled or failed pick changes nothing, not even selectedPaths.
                if (result.resultCode == Activity.RESULT_OK) {
                    // The selection is cleared before the null checks, so a result with no URI or
                    // no content resolver leaves it empty.
                    upload.selectedPaths.clear()
                    val data = result.data?.data
                    val contentResolver = upload.context?.contentResolver
                    contentResolver ?: return
                    data ?: return
                    try {
                        // loadThumbnail exists only from Android Q. On older versions the preview
                        // keeps its previous image, and thumbnail errors are swallowed so the pick
                        // still continues.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            val thumbnail: Bitmap =
                                contentResolver.loadThumbnail(data, Size(100, 100), null)
                            (upload.binding.previewImage as ImageView).setImageBitmap(thumbnail)
                        }
                    } catch (ex: Exception) {
                        ex.message
                    }
                    data.toString()
                    // The size stays null if the descriptor can't be opened, and null triggers the
                    // "Unsupported file type" toast below.
                    var fileSize: Double? = null
                    try {
                        val parcelFileDescriptor =
                            contentResolver.openFileDescriptor(data, "r")
                        parcelFileDescriptor?.let { pfDescriptor ->
                            fileSize = pfDescriptor.statSize / 1_000_000.toDouble()
                        }
                        parcelFileDescriptor?.close()
                    } catch (ex: Exception) {
                        ex.message
                    }
                    if (fileSize == null) {
                        // A null size gets this toast. Otherwise the next test applies each type's
                        // limit: above 200 MB for singleVideoSmall, 500 for singleVideo, and 1000
                        // for singleVideoLarge. A 250 MB file therefore fails only for
                        // singleVideoSmall.
                        Toast.makeText(upload.context, "Unsupported file type", Toast.LENGTH_SHORT)
                            .show()
                    } else if ((fileSize!! > 200.0 && upload.uploadType == "singleVideoSmall") ||
                        (fileSize!! > 500.0 && upload.uploadType == "singleVideo") ||
                        (fileSize!! > 1000.0  && upload.uploadType == "singleVideoLarge")
                    ) {
                        (upload.binding.previewImage as ImageView).setImageResource(R.drawable.baseline_warning_amber_black_24dp)
                        Toast.makeText(
                            upload.context,
                            upload.getString(R.string.invalid_video_size),
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        // Any exception in this block ends in the same toast and leaves the
                        // selection empty and the button unchanged. This includes a !! on a
                        // missing duration or frame count.
                        val mediaMetaDataRetriever = MediaMetadataRetriever()
                        try {
                            mediaMetaDataRetriever.setDataSource(upload.context, data)
                            val height =
                                mediaMetaDataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                            val width =
                                mediaMetaDataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                            // Duration metadata is in milliseconds, e.g. 30500 becomes 30.5
                            // seconds, which is shown as 30 below.
                            val duration: Double = mediaMetaDataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                                ?.toInt()
                                ?.let { it / 1000.0 }!!
                            // Below API 29 fr stays 0, because the frame count is read only from
                            // that version, so the label reads Fps:0.
                            var fr: Double = 0.0
                            // For example, 900 frames over 30.0 seconds gives 30 frames per
                            // second.
                            if (Build.VERSION.SDK_INT >= 29) {
                                // Frames per second from the total frame count
                                fr =
                                    (mediaMetaDataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT)
                                        ?.toInt()!!
                                            ) * 1.0 / (
                                            duration * 1.0
                                            )
                            }
                            // Each number is truncated, e.g. "Size:250mb, W:1920, H:1080,
                            // Seconds:30, Fps:30". The label is set only for the three video
                            // upload types.
                            val metaData =
                                "Size:" + fileSize!!.toInt() + "mb, W:" + width + ", H:" + height + ", Seconds:" + duration.toInt() + ", Fps:" + fr.toInt()
                            if (upload.uploadType == "singleVideo" ||
                                upload.uploadType == "singleVideoSmall" ||
                                upload.uploadType == "singleVideoLarge"
                            )
                                (upload.binding.descriptionText as TextView)
                                    .text = metaData
                            // Make the query.
                            val str1 = arrayOf(OpenableColumns.DISPLAY_NAME)
                            // If the provider returns a row, the display name goes to the file
                            // label and to viewModel.jobName.
                            contentResolver.query(data, str1, null, null, null)?.use { cursor ->
                                if (cursor.moveToFirst()) {
                                    val fileName = cursor.getString(0)
                                    (upload.binding.statusText as TextView).text = fileName
                                    upload.viewModel.jobName.value = fileName
                                }
                            }
                            (upload.binding.statusText as TextView).visibility = View.VISIBLE
                            (upload.binding.firstButton as Button).isEnabled = true
                            (upload.binding.firstButton as Button).visibility = View
                                .VISIBLE

                            // The state is set only after every metadata read succeeds, so a
                            // failed read never enables the upload.
                            upload.setUploadState(801)

                            // For a video the list holds exactly one URI string, which
                            // UploadCompleteListener reads back by index.
                            upload.selectedPaths.add(data.toString())

                            upload.startPulseAnimation()
                        } catch (ex: Exception) {
                            Toast.makeText(upload.context, "Unsupported file type", Toast.LENGTH_SHORT)
                                .show()
                        } finally {
                            try {
                                mediaMetaDataRetriever.release()
                            } catch (ex: Exception) {
                                ex.message
                            }
                        }
                    }
                }
            }
            // One or more images picked
            else -> {
                if (result.resultCode == Activity.RESULT_OK) {
                    upload.selectedPaths.clear()
                    val contentResolver = upload.context?.contentResolver!!
                    val clipData = result.data?.clipData
                    var areExistingUris = false
                    var uri: Uri? = null
                    // A single pick arrives as the intent's data URI, and several arrive in
                    // clipData.
                    if (clipData == null) {
                        val intentData = result.data?.data
                        if (intentData != null) {
                            try {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    val thumbnail: Bitmap =
                                        contentResolver.loadThumbnail(intentData, Size(100, 100), null)
                                    (upload.binding.previewImage as ImageView).setImageBitmap(thumbnail)
                                }
                            } catch (ex: Exception) {
                                ex.message
                            }
                            upload.selectedPaths.add(intentData.toString())
                            intentData.toString()
                            areExistingUris = true
                        }
                    } else {
                        val len = clipData.itemCount
                        // A pick of more than ten images selects nothing. The warning toast shows,
                        // areExistingUris stays false, and the warning icon replaces the preview.
                        if (len > 10) {
                            Toast.makeText(
                                upload.context, upload.getString(R.string.warning_image_selection),
                                Toast.LENGTH_SHORT
                            ).show()
                            areExistingUris = false
                        }
                        else {
                            // Every URI is kept in pick order. uri ends on the last one, which is
                            // used for the thumbnail. An empty clipData leaves areExistingUris
                            // false.
                            for (i in 0 until len) {
                                uri = clipData.getItemAt(i).uri
                                upload.selectedPaths.add(uri.toString())
                                uri.toString()
                                areExistingUris = true
                            }
                            try {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && uri != null) {
                                    val thumbnail: Bitmap =
                                        contentResolver.loadThumbnail(uri!!, Size(100, 100), null)
                                    (upload.binding.previewImage as ImageView).setImageBitmap(thumbnail)
                                }
                            } catch (ex: Exception) {
                                ex.message
                            }
                        }
                    }

                    // For example, three picks show "You have selected 3 image(s)" and pass "3
                    // image(s)" to viewModel.jobName.
                    if (areExistingUris) {
                        upload.setUploadState(801)
                        (upload.binding.firstButton as Button).isEnabled = true
                        (upload.binding.firstButton as Button).visibility = View
                            .VISIBLE
                        val message = "You have selected ${upload.selectedPaths.size} image(s)"
                        (upload.binding.statusText as TextView).text = message
                        (upload.binding.statusText as TextView).visibility = View.VISIBLE
                        upload.viewModel.jobName.value = "${upload.selectedPaths.size} image(s)"
                        upload.startPulseAnimation()
                    } else {
                        (upload.binding.previewImage as ImageView).setImageResource(R.drawable.baseline_warning_amber_black_24dp)
                    }
                }
            }
        }
    }

}
