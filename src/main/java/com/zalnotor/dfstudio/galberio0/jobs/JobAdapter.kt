/*
 * Fills a RecyclerView of job cards from job documents. Each card shows a status time and
 * card color, the job type, the kind of input and a thumbnail, and its save, download, action and
 * thumbnail clicks go to listener objects. onBindViewHolder reads every field first and then picks
 * a thumbnail source: a placeholder for failed or not-started jobs, a cached or fetched faceset
 * cover, a downsampled local result preview, or a device thumbnail of the source for running jobs.
 * Files are cached under the app's files directory in facesets/<facesetId> and jobs/<documentId>,
 * mirroring Storage paths under /users/<uid>/. startDownload writes downloadPath, selectedPosition
 * and downloadStarted on the fragment passed in as tabNavigationJobs.
 */
package com.zalnotor.dfstudio.galberio0.jobs

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.util.Size
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.zalnotor.dfstudio.R
import com.zalnotor.dfstudio.galberio0.StudioJobCallback
import com.zalnotor.dfstudio.galberio0.tabs.JobsTabFragment
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.storage.FileDownloadTask
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference

import app.auth.CompletionListener
import app.firestore.DocumentFields
import app.faceset.ClickHandler
import app.faceset.NoOpClickListener
import app.faceset.UploadFailureListener

import java.io.File
import java.io.FileInputStream
import java.text.SimpleDateFormat
import java.util.Date

import kotlin.math.pow

/**
 * jobList is indexed directly by getItemCount and onBindViewHolder, so the list must not change
 * size between a count and a bind unless the adapter is notified.
 */
class JobAdapter(val tabNavigationJobs:JobsTabFragment, val context : Context, val jobList:List<DocumentSnapshot> ): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Acts only for the three video upload types; any other uploadType returns without doing
     * anything. Below Android Q it lets the user choose a save location through a create-document
     * picker. From Q on it starts the Storage call directly and locks the card's download button and
     * thumbnail click; the finished download or a failed metadata lookup unlocks the button, and
     * the next bind unlocks both.
     */
    fun startDownload(holder: JobItemViewHolder, job: DocumentSnapshot) {
            val uploadType = job.get("uploadType").toString()
            val isVideo =
                uploadType == "singleVideo" || uploadType == "singleVideoLarge" || uploadType == "singleVideoSmall"
            if (isVideo) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    val selectedUri = Uri.parse(Environment.DIRECTORY_DOWNLOADS)
                    // The object path is /users/<uid>/jobs/<id>/<id>.mp4, so job abc maps to
                    // /users/<uid>/jobs/abc/abc.mp4, the same object the Q-and-later branch uses.
                    val url =
                        "/users/${if(currentUser != null){
                            (currentUser as FirebaseUser).uid
                        }else{
                            null
                        }}/jobs/${job.id}/${job.id}.mp4"
                    val filename = job.id + ".mp4"
                    // RecyclerView.NO_POSITION (-1) when the holder is not bound to a position.
                    val position = holder.absoluteAdapterPosition
                    // The path and position are recorded on the fragment before the picker opens,
                    // and the same values are also put into the intent extras.
                    tabNavigationJobs.downloadPath = url
                    tabNavigationJobs.selectedPosition = position
                    "storageRefString: $url"
                    // CATEGORY_OPENABLE limits the picker to documents the app can open as
                    // streams. The persistable-grant flag lets the returned URI's access be kept,
                    // and EXTRA_TITLE proposes <id>.mp4 as the file name.
                    val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                        addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                        addCategory(Intent.CATEGORY_OPENABLE)
                        type = "video/mp4"
                        putExtra("storageRefString", url)
                        putExtra("position", position)
                        putExtra(Intent.EXTRA_TITLE, filename)
                        putExtra(DocumentsContract.EXTRA_INITIAL_URI, selectedUri)
                    }
                    tabNavigationJobs.imagePicker.launch(intent)
                }else{
                    // The download button and the thumbnail click are disabled and downloadStarted is
                    // set before the Storage call is made, so further taps on this card's download
                    // button and thumbnail do nothing.
                    holder.downloadButton.isEnabled = false
                    holder.thumbnail.isClickable = false
                    tabNavigationJobs.downloadStarted = true
                    Toast.makeText(context,"Download started!",Toast.LENGTH_SHORT).show()
                    val storageRef = FirebaseStorage.getInstance().reference
                        .child("/users/${if(currentUser != null){
                        (currentUser as FirebaseUser).uid
                    }else{
                        null
                    }}/jobs/${job.id}/${job.id}.mp4")
                    val jobCallback = StudioJobCallback(this,storageRef,job,holder,1)

                    storageRef.metadata.addOnSuccessListener(SuccessCallbackDispatcher(11, jobCallback)).addOnFailureListener(FailureCallback(this, 3))
                        .addOnFailureListener { holder.downloadButton.isEnabled = true }

                }

            }
        }
    /**
     * Read once when the adapter is constructed; a later sign-in or sign-out is not seen by this
     * adapter instance.
     */
    val currentUser: FirebaseUser? = FirebaseAuth.getInstance().currentUser
    /**
     * Root reference from which the cover and preview paths in onBindViewHolder are built with
     * child().
     */
    val storage: StorageReference = FirebaseStorage.getInstance().reference
    override fun getItemCount(): Int {
        return jobList.size
    }
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only ever creates JobItemViewHolder.
        val viewHolder = holder as JobItemViewHolder
        val job = jobList[position]
        val id = "JobID: ${job.id}"
        viewHolder.idText.text = id
        viewHolder.progressBar.visibility = View.INVISIBLE
        val userId: String? = job.get("userId").toString()
        val jobType: String = job.get("jobType").toString()
        val uploadType: String = job.get("uploadType").toString()
        val status: String? = job.get("jobStatus").toString()
        // All four timestamps are read whatever the status; a time the job does not have yet
        // (missing or not a number) reads as 0.
        val createdTime: Long = job.get("createdTime").toString().toLongOrNull() ?: 0L
        val queuedTime: Long = job.get("queuedTime").toString().toLongOrNull() ?: 0L
        val startedTime: Long = job.get("startedTime").toString().toLongOrNull() ?: 0L
        val endedTime: Long = job.get("endedTime").toString().toLongOrNull() ?: 0L
        val error: String? = job.get("errorMsg").toString()
        val multipleImageCount: Int = DocumentFields.getInt(job, "multipleImageCount")
        // Jobs other than multipleImage have no path list, and get an empty one.
        val multipleImageUserDevicePaths: ArrayList<String> = ArrayList(job.get("sourceMultipleImageUserDevicePath") as? List<String> ?: listOf())
        val facesetName: String? = job.get("facesetName").toString()
        val facesetId: String = job.get("facesetId").toString()
        val sourceImageUserDevicePath: String = job.get("sourceImageUserDevicePath").toString()
        var sourceVideoUserDevicePath: String = job.get("sourceVideoUserDevicePath").toString()

        val cardView = viewHolder.cardView
        val statusTextView = viewHolder.statusText

        // Times are stored in seconds and multiplied by 1000 because Date takes milliseconds. Each
        // status shows its own time: queued shows queuedTime, started shows startedTime, failed
        // and ended show endedTime, and not_started shows createdTime. not_started and ended share
        // one card color, and an unknown status sets neither the text nor the color.
        when (status) {
            "queued" -> {
                val date = Date(queuedTime * 1000)
                // SimpleDateFormat without a locale or zone formats in the device's default time
                // zone, so the same job can show different clock times on different devices.
                val dateFormat = SimpleDateFormat("yyyy/MM/dd HH:mm")
                statusTextView.text = "Queued: ${dateFormat.format(date)}"
                cardView.setCardBackgroundColor(Color.parseColor("#FF9800"))
            }
            "started" -> {
                val date = Date(startedTime * 1000)
                val dateFormat = SimpleDateFormat("yyyy/MM/dd HH:mm")
                statusTextView.text = "Started: ${dateFormat.format(date)}"
                cardView.setCardBackgroundColor(Color.parseColor("#58B164"))
            }
            "failed" -> {
                val date = Date(endedTime * 1000)
                val dateFormat = SimpleDateFormat("yyyy/MM/dd HH:mm")
                // Failed cards add the stored errorMsg on a second line.
                statusTextView.text = "Failed: ${dateFormat.format(date)}\nError: $error"
                cardView.setCardBackgroundColor(Color.parseColor("#FF4242"))
            }
            "not_started" -> {
                val date = Date(createdTime * 1000)
                val dateFormat = SimpleDateFormat("yyyy/MM/dd HH:mm")
                statusTextView.text = "Created: ${dateFormat.format(date)}"
                cardView.setCardBackgroundColor(Color.parseColor("#1E1E1E"))
            }
            "ended" -> {
                val date = Date(endedTime * 1000)
                val dateFormat = SimpleDateFormat("yyyy/MM/dd HH:mm")
                statusTextView.text = "Completed: ${dateFormat.format(date)}"
                cardView.setCardBackgroundColor(Color.parseColor("#1E1E1E"))
            }
        }

        val jobTypeView = viewHolder.typeText
        val saveButton = viewHolder.saveButton
        val inputView = viewHolder.inputText
        val downloadButton = viewHolder.downloadButton
        // Only facesetExtract hides the input line and the save and download buttons here; the
        // other types change just the label, and an unknown jobType leaves the label as it was.
        when(jobType){
            "galberio" -> {
                jobTypeView.text = "Galberio"
            }
            "facesetExtract" -> {
                jobTypeView.text = "Faceset"
                inputView.visibility = View.GONE
                saveButton.visibility = View.GONE
                downloadButton.visibility = View.GONE
            }
            "upscale" -> {
                jobTypeView.text = "Upscale AI"
            }
        }


        // multipleImage shows its count in countText and hides inputView. singleImage hides the
        // download button and video types hide the save button, so each card keeps only the button
        // that matches its output.
        val isMultipleImage = uploadType == "multipleImage"
        val countTextView = viewHolder.countText
        if (isMultipleImage) {
            countTextView.text = "${multipleImageCount} Images for process"
            countTextView.visibility = View.VISIBLE
            inputView.visibility = View.GONE
            downloadButton.visibility = View.GONE
        }else{
            when (uploadType) {
                "singleImage" -> {
                    inputView.text = "1 Image for process"
                    inputView.visibility = View.VISIBLE
                    countTextView.visibility = View.GONE
                    downloadButton.visibility = View.GONE
                }
                "singleVideo", "singleVideoLarge", "singleVideoSmall" -> {
                    inputView.text = "1 Video for process"
                    inputView.visibility = View.VISIBLE
                    countTextView.visibility = View.GONE
                    saveButton.visibility = View.GONE

                }
            }
        }
        // An empty facesetName clears the line rather than showing a bare "Faceset Used: " prefix.
        val facesetUsed = if(facesetName == ""){
             ""
        }else{
            "Faceset Used: $facesetName"
        }
        viewHolder.facesetText.text = facesetUsed

        // In bounds-only mode a decode fills outWidth and outHeight and returns no bitmap.
        // expectedSize caps previews at 22,500 pixels (150 × 150).
        var previewImageOptions = BitmapFactory.Options()
        previewImageOptions.inJustDecodeBounds = true
        val expectedSize = 150 * 150
        val currentUser = currentUser

        // Without a signed-in user no click listeners are attached and no thumbnail work is done;
        // the card keeps only the text set above.
        if(currentUser != null){
            // The action button gets its listener for every status; the visibility set below
            // decides whether it can be seen.
            val clickListener = JobItemClickListener(viewHolder,this,job,jobType,facesetId)
            viewHolder.actionButton.setOnClickListener(clickListener)

            // Jobs without a result get the placeholder thumbnail, an inert thumbnail click and a
            // visible action button. not_started also hides the input and count lines, and because
            // they are INVISIBLE rather than GONE their space stays in the layout.
            if(status == "failed" || status == "not_started"){
                val thumbnail = viewHolder.thumbnail
                if(status == "not_started"){
                    inputView.visibility = View.INVISIBLE
                    countTextView.visibility = View.INVISIBLE
                }
                downloadButton.visibility = View.INVISIBLE
                saveButton.visibility = View.INVISIBLE
                viewHolder.actionButton.visibility = View.VISIBLE
                thumbnail.setOnClickListener(NoOpClickListener(0))
                thumbnail.setImageResource(R.drawable.ic_thumbnail)
            }else{
                // Faceset jobs show the faceset's cover from
                // files/facesets/<facesetId>/__cover.jpg when that file exists. Otherwise they
                // fetch the Storage copy, and its CompletionListener receives the holder and the
                // target file. Each directory level is created with mkdir when missing.
                if(jobType == "facesetExtract"){
                    val thumbnail = viewHolder.thumbnail
                    val appDirectory = File(context.filesDir, "facesets")
                    if (!appDirectory.exists()) {
                        appDirectory.mkdir()
                    }
                    val jobDirectory = File(appDirectory, facesetId)
                    if (!jobDirectory.exists()) {
                        jobDirectory.mkdir()
                    }
                    val targetFile = File(jobDirectory, "__cover.jpg")
                    if(targetFile.isFile){
                        val fis = FileInputStream(targetFile)
                        // The first decode only fills the bounds; the thumbnail is then decoded at
                        // full size from a second stream, without the downsampling used for job
                        // previews.
                        val previewImageBitmap = fis.use { BitmapFactory.decodeStream(it, null, previewImageOptions) }
                        targetFile.absolutePath.toString()
                        previewImageOptions.outHeight * previewImageOptions.outWidth
                        thumbnail.setImageBitmap(FileInputStream(targetFile).use { BitmapFactory.decodeStream(it) })
                    }else{
                        targetFile.absolutePath.toString()
                        val storageRef = storage.child("/users/${(currentUser as FirebaseUser).uid}/facesets/$facesetId/__cover.jpg")
                        val completionListener = CompletionListener<ByteArray>(3,viewHolder,targetFile)
                        // getBytes fails for objects larger than 4 MiB (4 × 1024 × 1024 =
                        // 4,194,304 bytes), and such a failure goes to UploadFailureListener
                        // instead of showing a cover.
                        storageRef.getBytes(1024L * 1024 * 4).addOnCompleteListener(completionListener).addOnFailureListener(UploadFailureListener(storageRef,facesetId))
                    }

                    // The action button shows for ended faceset jobs and is hidden while they are
                    // queued or started.
                    if(status == "ended" || status == "failed"){
                        viewHolder.actionButton.visibility = View.VISIBLE
                    }else{
                        viewHolder.actionButton.visibility = View.INVISIBLE
                    }
                    thumbnail.setOnClickListener(NoOpClickListener(0))
                    // Returns so that the job-preview code below never runs for faceset jobs.
                    return
                }
                val thumbnail = viewHolder.thumbnail
                // Ended jobs show their result preview from files/jobs/<documentId>/. The file is
                // <id>0.jpg for multipleImage, <id>.jpg for singleImage and preview.jpg for the
                // video types. Any other uploadType leaves imageFile null and gets the
                // placeholder.
                if(status == "ended"){
                    var previewImageBitmap: Bitmap? = null
                    val targetDirectory = File(context.filesDir, "jobs")
                    if (!targetDirectory.exists()) {
                        targetDirectory.mkdir()
                    }
                    val jobDirectory = File(targetDirectory, job.id)
                    if (!jobDirectory.exists()) {
                        jobDirectory.mkdir()
                    }

                    var imageFile:File? = null
                    when (uploadType) {
                        "multipleImage" -> {
                            imageFile = File(jobDirectory, "${job.id}0.jpg")
                        }
                        "singleImage" -> {
                            imageFile = File(jobDirectory, "${job.id}.jpg")
                        }
                        "singleVideo", "singleVideoLarge", "singleVideoSmall" -> {
                            imageFile = File(jobDirectory, "preview.jpg")
                        }
                    }

                    if (imageFile != null) {
                        if(imageFile.isFile){
                            imageFile.absolutePath.toString()
                            val fis = FileInputStream(imageFile)
                            fis.use { BitmapFactory.decodeStream(it, null, previewImageOptions) }
                            var scaledImageBitmap: Bitmap? = null
                            // Example: a 600×600 preview holds 360,000 pixels. That gives 360,000
                            // at a sample size of 1, 90,000 at 2, 40,000 at 3 and 22,500 at 4,
                            // which is not above the cap, so the loop stops at 4. Unreadable
                            // bounds report -1 × -1 = 1 pixel and keep the size at 1.
                            var sampleSize = 1.0
                            // Raise the sample size until the decoded preview has at most expectedSize pixels
                            while (1 / sampleSize.pow(2) * (previewImageOptions.outWidth * previewImageOptions.outHeight) > expectedSize) {
                                sampleSize += 1
                            }
                            previewImageOptions.outHeight * previewImageOptions.outWidth
                            // New Options drop inJustDecodeBounds so that this decode returns
                            // pixels. A new FileInputStream is opened because the first one has
                            // already been read.
                            previewImageOptions = BitmapFactory.Options()
                            // BitmapFactory rounds inSampleSize down to a power of two, so a
                            // computed 3 decodes at half width and height.
                            previewImageOptions.inSampleSize = sampleSize.toInt()
                            scaledImageBitmap = FileInputStream(imageFile).use { BitmapFactory.decodeStream(it, null, previewImageOptions) }
                            previewImageBitmap = scaledImageBitmap
                            // If setting the bitmap throws, the card falls back to the
                            // placeholder.
                            try {
                                thumbnail.setImageBitmap(scaledImageBitmap)
                            }catch (e: java.lang.Exception){
                                e.message.toString()
                                thumbnail.setImageResource(R.drawable.ic_thumbnail)
                            }
                        }else{
                            imageFile.absolutePath.toString()
                            // A missing preview is fetched from the matching Storage object.
                            // multipleImage has no Storage path here, so it gets the placeholder.
                            var storageRef: StorageReference? = null
                            when (uploadType) {
                                "singleImage" -> {
                                    storageRef = storage.child("/users/${(currentUser as FirebaseUser).uid}/jobs/${job.id}/${job.id}.jpg")
                                }
                                "singleVideo", "singleVideoLarge", "singleVideoSmall" -> {
                                    storageRef = storage.child("/users/${(currentUser as FirebaseUser).uid}/jobs/${job.id}/preview.jpg")
                                }
                            }

                            // The storage reference and the URI of imageFile go to the transfer
                            // built below. PreviewImageCompleteListener receives the file, the
                            // options, the adapter, the holder and previewImageBitmap, which is
                            // always null on this path.
                            if (storageRef != null) {
                                val uri = Uri.fromFile(imageFile)
                                val downloadTask: FileDownloadTask = storageRef.getFile(uri)
                                downloadTask
                                    .addOnCompleteListener(PreviewImageCompleteListener(imageFile,previewImageOptions,previewImageBitmap,this,viewHolder))

                            }else{
                                thumbnail.setImageResource(R.drawable.ic_thumbnail)
                            }
                        }
                    }else{
                        thumbnail.setImageResource(R.drawable.ic_thumbnail)
                    }
                    // The thumbnail click gets the upload type, the image count and every source
                    // device path, so one listener class serves all upload types.
                    thumbnail.setOnClickListener(
                        UploadTypeClickListener(
                            uploadType,
                            this,
                            viewHolder,
                            job,
                            multipleImageCount,
                            multipleImageUserDevicePaths,
                            sourceImageUserDevicePath,
                            sourceVideoUserDevicePath
                        )
                    )

                    // Video results get the download button, wired to ClickHandler; image results
                    // get the save button, wired to PreviewLauncherClickListener. The action
                    // button is visible for every ended job.
                    if ((uploadType == "singleVideo" || uploadType == "singleVideoLarge" || uploadType == "singleVideoSmall")) {
                        downloadButton.visibility = View.VISIBLE
                        downloadButton.isEnabled = true
                        saveButton.visibility = View.GONE

                        downloadButton.setOnClickListener(ClickHandler(this,viewHolder,job,2))
                    }else{
                        saveButton.visibility = View.VISIBLE
                        downloadButton.visibility = View.GONE
                        val modifiedListener = PreviewLauncherClickListener(this,job,uploadType,multipleImageCount,multipleImageUserDevicePaths,sourceImageUserDevicePath,sourceVideoUserDevicePath)
                        saveButton.setOnClickListener(modifiedListener)
                    }
                    viewHolder.actionButton.visibility = View.VISIBLE
                }else{
                    // Queued and started jobs have no result yet, so every button is hidden and
                    // the thumbnail comes from the user's original source on the device.
                    thumbnail.setOnClickListener(NoOpClickListener(0))
                    downloadButton.visibility = View.INVISIBLE
                    saveButton.visibility = View.INVISIBLE
                    viewHolder.actionButton.visibility = View.INVISIBLE
                    // ContentResolver.loadThumbnail exists only from API 29 (Q), which is why the
                    // version check is needed; earlier versions get the placeholder.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        try {
                            val contentResolver = context.contentResolver
                            // sourceVideoUserDevicePath is reused to hold whichever source path
                            // applies. multipleImage maps to an empty string, and in that case the
                            // placeholder is shown.
                            sourceVideoUserDevicePath = when (uploadType) {
                                "singleVideo", "singleVideoLarge", "singleVideoSmall" -> {
                                    sourceVideoUserDevicePath
                                }

                                "singleImage" -> {
                                    sourceImageUserDevicePath
                                }

                                else -> {
                                    ""
                                }
                            }

                            if(sourceVideoUserDevicePath != ""){
                                val uri = Uri.parse(sourceVideoUserDevicePath)
                                // loadThumbnail throws when the URI cannot be opened or decoded,
                                // and the catch turns that into the placeholder.
                                val thumbnailBitmap = contentResolver.loadThumbnail(
                                    uri, Size(100, 100), null
                                )

                                thumbnail.setImageBitmap(thumbnailBitmap)
                                uri.toString()
                            } else {
                                thumbnail.setImageResource(R.drawable.ic_thumbnail)
                            }

                        } catch (e: Exception) {
                            thumbnail.setImageResource(R.drawable.ic_thumbnail)
                            e.message.toString()
                        }
                    } else {
                        thumbnail.setImageResource(R.drawable.ic_thumbnail)
                    }
                }
                return
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The view is inflated with attachToRoot false because RecyclerView adds item views to the
        // parent itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_job_item, parent, false)
        return JobItemViewHolder(view)
    }

}
