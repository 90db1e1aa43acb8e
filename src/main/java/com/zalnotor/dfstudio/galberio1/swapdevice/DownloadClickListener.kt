/*
 * Handles clicks for two option-selection modes and one job-download mode, with the choice fixed
 * by which constructor built the listener. Each constructor stores its arguments in seven untyped
 * reference fields and sets mode, and onClick casts those fields back to the types that
 * constructor received. Modes 0 and 1 toggle a group of radio buttons and rewrite the text and
 * icon of a button from the current radio states. Mode 2 copies a stored job file from app-private
 * storage into the public Downloads collection on API 29 and above. Below that, it records the
 * file's remote path and list position on the job popup and opens a system save-document picker.
 */
package com.zalnotor.dfstudio.galberio1.swapdevice

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.RadioButton
import android.widget.Toast

import app.faceset.JobMediaAdapter

import com.zalnotor.dfstudio.R
import com.zalnotor.dfstudio.galberio0.jobs.JobPreviewItem
import com.zalnotor.dfstudio.galberio0.jobs.JobPreviewViewHolder
import com.zalnotor.dfstudio.galberio0.jobs.JobSingleImagePreviewPopUp

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream

class DownloadClickListener: View.OnClickListener {
    /**
     * The field names do not match the parameter names: fifthRef holds the button and sixthRef
     * holds fifthRb in modes 0 and 1, and their contents in mode 2 are unrelated, so every read
     * must cast by mode.
     */
    val primaryRef: Any?
    val secondaryRef: Any?
    val tertiaryRef: Any?
    val quaternaryRef: Any?
    val sixthRef: Any?
    val fifthRef: Any?
    val seventhRef: Any?
    val mode: Int

    /**
     * This constructor and the next take the same types and differ only in the order of the last
     * three arguments, so Kotlin's overload resolution selects mode 0 or mode 1 from that order
     * alone.
     */
    constructor(
        textView: RadioButton,
        secondaryRb: RadioButton,
        tertiaryRb: RadioButton,
        quaternaryRb: RadioButton,
        sixthBtn: Button,
        activity: V6MainUiActivity,
        fifthRb: RadioButton,
    ) {
        primaryRef = textView
        secondaryRef = secondaryRb
        tertiaryRef = tertiaryRb
        quaternaryRef = quaternaryRb
        sixthRef = fifthRb
        seventhRef = activity
        fifthRef = sixthBtn
        mode = 0 // checks the second radio button
    }

    constructor(
        textView: RadioButton,
        secondaryRb: RadioButton,
        tertiaryRb: RadioButton,
        quaternaryRb: RadioButton,
        sixthBtn: Button,
        fifthRb: RadioButton,
        activity: V6MainUiActivity,
    ) {
        primaryRef = textView
        secondaryRef = secondaryRb
        tertiaryRef = tertiaryRb
        quaternaryRef = quaternaryRb
        sixthRef = fifthRb
        seventhRef = activity
        fifthRef = sixthBtn
        mode = 1 // checks the third radio button
    }

    constructor(
        jobMediaAdapter: JobMediaAdapter,
        jobSelected: JobPreviewItem,
        jobPreviewId: String,
        entry: String,
        selectedJobUid: String,
        jobId: String,
        pjvh: JobPreviewViewHolder
    ) {
        primaryRef = jobMediaAdapter
        secondaryRef = jobSelected
        tertiaryRef = jobPreviewId
        quaternaryRef = entry
        fifthRef = jobId
        sixthRef = selectedJobUid
        seventhRef = pjvh
        mode = 2 // saves a job file to the Downloads collection
    }

    /**
     * Each branch casts the fields to the types stored by its matching constructor, so a mode
     * paired with other data throws ClassCastException.
     */
    @SuppressLint("ResourceType")
    override fun onClick(v: View) {
        when (mode) {
            0 -> {
                val circleView = primaryRef as RadioButton
                val secondaryRb = secondaryRef as RadioButton
                val tertiaryRb = tertiaryRef as RadioButton
                val quaternaryRb = quaternaryRef as RadioButton
                val fifthRb = sixthRef as RadioButton
                val activity = seventhRef as V6MainUiActivity
                val sixthBtn = fifthRef as Button
                // The three explicit setChecked calls keep exactly one of these three buttons
                // checked without relying on a RadioGroup.
                circleView.setChecked(false)
                secondaryRb.setChecked(true)
                tertiaryRb.setChecked(false)
                // In this mode the label depends on quaternaryRb first: when it is checked the
                // button shows the free label with no icon and no strike-through, otherwise it
                // shows "100" with the credit icon.
                if(quaternaryRb.isChecked){
                    sixthBtn.setText(activity.getString(R.string.free))
                    sixthBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    // Masking with the inverted flag clears only the strike-through bit and keeps
                    // the other paint flags.
                    sixthBtn.setPaintFlags(sixthBtn.getPaintFlags() and Paint.STRIKE_THRU_TEXT_FLAG.inv())

                }else{
                    if(fifthRb.isChecked){
                        sixthBtn.setText("100")
                    }else{
                        sixthBtn.setText("100")
                    }
                    sixthBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_video_credit, 0, 0, 0);
                }
            }
            1 -> {
                val circleView = primaryRef as RadioButton
                val secondaryRb = secondaryRef as RadioButton
                val tertiaryRb = tertiaryRef as RadioButton
                val quaternaryRb = quaternaryRef as RadioButton
                val fifthRb = sixthRef as RadioButton
                val activity = seventhRef as V6MainUiActivity
                val sixthBtn = fifthRef as Button
                circleView.setChecked(false)
                secondaryRb.setChecked(false)
                tertiaryRb.setChecked(true)
                // The checks go in order: quaternaryRb gives "600", then fifthRb gives "1000", and
                // only when neither is checked does the drawable count decide; the icon is cleared
                // only in that last case.
                if(quaternaryRb.isChecked){
                    sixthBtn.setText("600")
                }else if(fifthRb.isChecked){
                    sixthBtn.setText("1000")
                }else{
                    // A null list counts as size 0, so for example three drawables give "100",
                    // while two, zero or null give the free label.
                    if((activity.viewModel.userFaceModels.value as List<Drawable?>?)?.size?:0>2) {
                        sixthBtn.setText("100")
                    }else{
                        sixthBtn.setText(activity.getString(R.string.free))
                    }
                    sixthBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
            }
            2 -> {
                val jobMediaAdapter = primaryRef as JobMediaAdapter
                val jobSelected = secondaryRef as JobPreviewItem
                val jobPreviewId = tertiaryRef as String
                val entry = quaternaryRef as String
                val jobId = fifthRef as String
                val selectedJobUid = sixthRef as String
                val pjvh = seventhRef as JobPreviewViewHolder
                val context: Context = jobMediaAdapter.context
                // mkdir creates a single level, so the jobs directory must exist before the
                // per-job subdirectory is created beneath it.
                val rootDir = File(context.filesDir, "jobs")
                if (!rootDir.exists()){
                    rootDir.mkdir()
                }
                // The subdirectory is named from jobSelected.jobId, while the remote path below
                // uses the separate jobId argument.
                val jobPreviewIdDir = File(rootDir, jobSelected.jobId)
                if(!jobPreviewIdDir.exists()){
                    jobPreviewIdDir.mkdir()
                }
                val existingFile = File(jobPreviewIdDir, jobPreviewId)
                val displayName = jobPreviewId
                // The three singleVideo entry kinds are saved as MP4, and every other entry,
                // including an unknown one, is saved as JPEG.
                val mimeType = when (entry) {
                    "singleVideo", "singleVideoSmall", "singleVideoLarge" -> "video/mp4"
                    else -> "image/jpeg"
                }

                // Do we run on API 29 or above?
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                    // public file, storage modification is available with MediaStore API
                val publicCollection =
                    MediaStore.Downloads.EXTERNAL_CONTENT_URI


                    // The clicked view is hidden before the copy starts and is not made visible
                    // again here, even when no file exists.
                    v.visibility = View.INVISIBLE
                    // When the local file is missing, nothing is inserted or shown beyond hiding
                    // the view.
                    if (existingFile.isFile) {
                        val newSongDetails = ContentValues().apply {
                            put(MediaStore.Downloads.DISPLAY_NAME, displayName)
                            put(MediaStore.Downloads.MIME_TYPE, mimeType)
                            put(MediaStore.Downloads.SIZE, existingFile.length())
                        }

                        // The non-null assertion throws if the resolver returns no row for the new
                        // download.
                        val myFavoriteSongUri = context.contentResolver.insert(
                            publicCollection,
                            newSongDetails
                        )!!

                        // Write the file to external storage
                        context.contentResolver.openOutputStream(myFavoriteSongUri).use { os ->
                            val out = BufferedOutputStream(os)
                            // The whole file is read into memory before any of it is written out.
                            val inp = BufferedInputStream(FileInputStream(existingFile))
                            // Capacity is at least 8192 bytes, or the stream's available estimate
                            // when that is larger, so a 2 MB file starts with a buffer of about 2
                            // MB.
                            val baos = ByteArrayOutputStream(maxOf(8192, inp.available()))
                            inp.use { it.copyTo(baos, 8192) }
                            val buff = baos.toByteArray()
                            out.write(
                                buff
                            )
                            // The flush pushes buffered bytes into os before use closes os at the
                            // end of this block.
                            out.flush()


                            Toast.makeText(
                                context,
                                "Downloaded $displayName",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }else{
                    // Below API 29 the file is not copied here; the user picks a destination
                    // instead.
                    val pickerInitialUri =
                            Uri.parse(Environment.DIRECTORY_DOWNLOADS)
                    // This path is built from the owner uid, the job id argument and the preview
                    // file name, for example "/users/u1/jobs/j9/a.jpg".
                    val firebaseFilePath =
                            "/users/" + selectedJobUid + "/jobs/" + jobId + "/" + jobPreviewId

                        val position = pjvh.absoluteAdapterPosition
                        val jobpopup = jobMediaAdapter.job as JobSingleImagePreviewPopUp
                        // The path and adapter position are stored on the popup before launch,
                        // because the picker result arrives later through the popup's launcher and
                        // not through this listener.
                        jobpopup.storageRefString = firebaseFilePath
                        jobpopup.itemPosition = position

                        // Create the file using the Storage Access Framework (SAF)
                        // allowing the user to pick where to save it.
                        val fileIntent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                            addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)

                            addCategory(Intent.CATEGORY_OPENABLE)

                            // The picker is given the same MIME type and display name that the
                            // MediaStore branch uses.
                            type = mimeType
                            putExtra(Intent.EXTRA_TITLE, displayName)
                            putExtra(DocumentsContract.EXTRA_INITIAL_URI, pickerInitialUri)
                        }
                        jobpopup.resultLauncher.launch(fileIntent)

                }
            }
        }
    }
}
