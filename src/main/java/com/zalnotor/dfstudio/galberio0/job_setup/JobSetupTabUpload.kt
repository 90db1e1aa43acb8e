/*
 * A fragment that lets the user choose source images or a video for the selected job and shows the
 * job's stored selection on screen. The job selected in the shared JobHandler view model drives
 * everything. refreshSelection reads the job's jobType, uploadType and stored device paths, fills
 * selectedPaths, sets the title, status and description texts, and moves uploadState through 801
 * and 803. openFilePicker picks a single or multiple document picker from uploadType, and both
 * result callbacks (FilePickResultHandler 0 and 1) feed back into selectedPaths and uploadState.
 * waitForUploads deletes every item of a Firebase Storage ListResult (the job's old files) and
 * suspends until each delete completes, then starts the uploads on the UI thread
 * (JobSetupUploadRunnable).
 */
package com.zalnotor.dfstudio.galberio0.job_setup

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.util.Size
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels

import com.zalnotor.dfstudio.R
import com.zalnotor.dfstudio.utils.JobHandler
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.ListResult

import app.galberio.UploadTabBinding

import kotlinx.coroutines.delay
import kotlin.reflect.KProperty

class JobSetupTabUpload: Fragment() {
    // Data Binding
    internal lateinit var binding: UploadTabBinding
    // FireStore
    internal var jobId: String = "";
    internal val firestore = FirebaseFirestore.getInstance(); // Firestore Database
    internal var currentUser: FirebaseUser? = FirebaseAuth.getInstance().currentUser; // Firebase Auth
    /**
     * Built when the fragment is constructed, so currentUser must be non-null, or the !! throws.
     * The path string is "/users/" plus the user's uid plus "/jobs".
     */
    internal var jobsCollection = firestore.collection("/users/"+(currentUser!!.uid)+"/jobs") // FireStore Collection Reference
    // UI Stuff
    internal val viewModel: JobHandler by activityViewModels()
    /**
     * Holds URI strings of the chosen files. refreshSelection clears it and refills it from the
     * job, and for multipleImage it replaces it with the list object read from the job.
     */
    internal var selectedPaths = arrayListOf<String>()
    /**
     * Set from the job's uploadType field and empty until a job is loaded. It decides the picker
     * and MIME type in openFilePicker and which branch refreshSelection takes.
     */
    internal var uploadType = ""
    private var jobType = ""
    /**
     * Non-null only after startPulseAnimation, so the ?.cancel() calls do nothing before that.
     */
    internal var pulseAnimator: ObjectAnimator? = null
    // Callback Receiver: FilePickResultHandler 0 takes one video, 1 one or more images
    private val singleFilePicker = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), FilePickResultHandler(this, 0))

    private val multiFilePicker = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), FilePickResultHandler(this, 1))

    /**
     * These three properties are delegated to UploadStateObserver with this fragment and the
     * indexes 0, 1 and 2, so reads and writes go through that delegate, not a plain field.
     */
    internal var uploadState by UploadStateObserver(this, 0)

    internal var uploadProgressValue by UploadStateObserver(this, 1)

    internal var uploadCount by UploadStateObserver(this, 2)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.upload_tab, container, false)
        // Every view of the layout is required; a missing one fails like a generated binding
        fun missingView(id: Int) = NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))
        // The local named firstButton holds the view with ID thirdButton and is bound as
        // thirdButton. The binding's firstButton is the view with ID firstButton.
        val imgClickable = view.findViewById<Button>(R.id.firstButton) ?: throw missingView(R.id.firstButton)
        val btnStart = view.findViewById<Button>(R.id.secondButton) ?: throw missingView(R.id.secondButton)
        val firstButton = view.findViewById<Button>(R.id.thirdButton) ?: throw missingView(R.id.thirdButton)
        // zoomButton, logScrollView and uploadProgressText are only checked for presence and are
        // not stored in the binding.
        view.findViewById<ConstraintLayout>(R.id.zoomButton) ?: throw missingView(R.id.zoomButton)
        val description = view.findViewById<TextView>(R.id.descriptionText) ?: throw missingView(R.id.descriptionText)
        val previewImage = view.findViewById<ImageView>(R.id.previewImage) ?: throw missingView(R.id.previewImage)
        view.findViewById<ScrollView>(R.id.logScrollView) ?: throw missingView(R.id.logScrollView)
        val progressBar = view.findViewById<ProgressBar>(R.id.progressBar) ?: throw missingView(R.id.progressBar)
        val textTitle = view.findViewById<TextView>(R.id.titleText) ?: throw missingView(R.id.titleText)
        view.findViewById<TextView>(R.id.uploadProgressText) ?: throw missingView(R.id.uploadProgressText)
        val status = view.findViewById<TextView>(R.id.statusText) ?: throw missingView(R.id.statusText)
        val resultText = view.findViewById<TextView>(R.id.resultText) ?: throw missingView(R.id.resultText)
        // binding must be assigned here before onViewCreated, refreshSelection or
        // startPulseAnimation touch it, because reading a lateinit property before assignment
        // throws.
        binding = UploadTabBinding().apply {
            this.firstButton = imgClickable
            secondButton = btnStart
            thirdButton = firstButton
            descriptionText = description
            this.previewImage = previewImage
            this.progressBar = progressBar
            titleText = textTitle
            statusText = status
            this.resultText = resultText
        }

        return view // Return the inflated View

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // Loads the job fields only when a job is already selected. With none, uploadType stays
        // empty and the listeners below still attach.
        viewModel.getSelectedJob().value?.let {
            val job = it as DocumentSnapshot
            jobId = job.id
            jobType = job.get("jobType").toString()
            uploadType = job.get("uploadType").toString()
            refreshSelection()
        }


        binding.previewImage.setOnClickListener {
            openFilePicker()
            // Stop pulsing after the first button click
            pulseAnimator?.cancel()
        }
        binding.thirdButton.setOnClickListener {
            openFilePicker()
        }
        // firstButton stops the pulse and starts the upload (UploadClickListener 2).
        binding.firstButton.setOnClickListener(UploadClickListener(this, 2))
        // secondButton opens the job creation help.
        binding.secondButton.setOnClickListener(UploadClickListener(this, 3))

    }
    internal fun startPulseAnimation() {
        // Create a pulsating animation
        val scaleX = PropertyValuesHolder.ofFloat("scaleX", 1.1f)
        val scaleY = PropertyValuesHolder.ofFloat("scaleY", 1.1f)

        // Scales firstButton between its current size and 1.1 on both axes, 500 ms each way,
        // reversing with no end until cancel is called.
        pulseAnimator = ObjectAnimator.ofPropertyValuesHolder(binding.firstButton, scaleX, scaleY).apply {
            duration = 500
            repeatCount = ObjectAnimator.INFINITE
            repeatMode = ObjectAnimator.REVERSE
            start()
    }
    }

    @JvmName("applyUploadState")
    internal fun setUploadState(state: Int){
        uploadState = state
    }

    fun setUploadCount(value: Int){
        uploadCount = value
    }

    @JvmName("jobHandler")
    internal fun getViewModel(): JobHandler {
        return viewModel
    }

    internal fun getUploadCount2(): Int {
        return uploadCount
    }

    internal fun openFilePicker() {
        // Pick the MIME type from the upload type; multi-file uploads allow several documents
        var type = ""
        if(uploadType == "singleImage" || uploadType == "multipleImage"){
            type = "image/*"
        }else if(uploadType == "singleVideo" || uploadType == "singleVideoSmall" || uploadType == "singleVideoLarge"){
            type = "video/*"
        }
        val intent = if (uploadType == "singleImage" || uploadType == "singleVideo" || uploadType == "singleVideoSmall" || uploadType == "singleVideoLarge") {
            Intent().apply {
                setType(type)
                action = Intent.ACTION_OPEN_DOCUMENT
                addCategory(Intent.CATEGORY_OPENABLE)
                addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
            }
        } else {
            Intent().apply {
                setType(type)
                action = Intent.ACTION_OPEN_DOCUMENT
                addCategory(Intent.CATEGORY_OPENABLE)
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
            }
        }
        // Launch the appropriate picker: the single picker's handler takes one video, the other
        // one or more images (a single image arrives as the result's data)
        if (uploadType == "singleVideo" || uploadType == "singleVideoSmall" || uploadType == "singleVideoLarge") {
            singleFilePicker.launch(intent)
        } else {
            multiFilePicker.launch(intent)
        }

    }

    internal fun refreshSelection(){

        // Returns early when there is no view, since every later step writes to binding views, and
        // also when no job is selected.
        if(view == null){
            return
        }

        val jobResult = viewModel.getSelectedJob().value as DocumentSnapshot?
        if(jobResult == null){
            return
        }
        val job = jobResult as DocumentSnapshot
        jobId = job.id
        jobType = job.get("jobType").toString()
        uploadType = job.get("uploadType").toString()
        // Each call starts over: paths are cleared, description is empty and state 801 is set.
        // State 803 is set only when stored paths are found.
        selectedPaths.clear()
        var description = ""
        setUploadState(801)

        if(uploadType == "multipleImage"){
            binding.statusText.text = getString(R.string.no_data_found)
            var tempSelectedPaths: ArrayList<String>? = null
            try{
                // The cast does not check element types. Any exception while reading the field
                // leaves the list null, which shows the no-data message.
                tempSelectedPaths = job.get("sourceMultipleImageUserDevicePath") as ArrayList<String>?
            }catch (e: Exception){}

            if(tempSelectedPaths == null){
                binding.statusText.text = getString(R.string.no_data_found)
            }else{
                selectedPaths = tempSelectedPaths
                if(selectedPaths.isEmpty()) {
                    binding.statusText.text = getString(R.string.no_data_found)
                }else{
                    setUploadState(803)
                    // Example: three stored paths give "You have selected 3 image(s)", the job
                    // name "3 image(s)" and "3 Upload(s) successful!".
                    binding.statusText.text = "You have selected "+selectedPaths.size+" image(s)"
                    viewModel.jobName.value = selectedPaths.size.toString()+" image(s)"
                    binding.resultText.text = selectedPaths.size.toString()+" Upload(s) successful!"
                }
            }
        } else if(uploadType == "singleVideoLarge" || uploadType == "singleVideo" || uploadType == "singleVideoSmall"){
            var filePath = ""
            binding.statusText.text = getString(R.string.no_video_found)
            filePath = job.get("sourceVideoUserDevicePath").toString()
            "file uri:${filePath}"
            // Both an empty string and the text "null" count as no stored video.
            if(filePath.isNotEmpty() && filePath != "null") {
                val videoUri = Uri.parse(filePath)
                selectedPaths.add(filePath)
                // context!! throws if the fragment has no context at this point.
                val contentResolver: ContentResolver = context?.contentResolver!!
                // Thumbnails need API 29. On earlier versions, or when loading fails, the preview
                // stays unchanged.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    try {
                        val thumbnail = contentResolver.loadThumbnail(videoUri, Size(100, 100), null)
                        binding.previewImage.setImageBitmap(thumbnail)
                    } catch (ex: Exception) {
                    }
                }

                try {
                    val pathName = job.get("videoName")
                    val strVideoName = pathName?.toString()

                    // A null, blank or "null" videoName shows the generic text and leaves jobName
                    // untouched.
                    if(strVideoName == null || strVideoName.isBlank() || strVideoName == "null"){
                        binding.statusText.text = "File uploaded"
                    }else {
                        binding.statusText.text = strVideoName
                        viewModel.jobName.value = strVideoName
                    }
                }catch (e: Exception) {
                    binding.statusText.text = "File uploaded"
                }
                binding.statusText.visibility = View.VISIBLE

                setUploadState(803)
                if(uploadType == "singleVideo" || uploadType == "singleVideoSmall" || uploadType == "singleVideoLarge") {
                    try {
                        // Get the File Size
                        var size: Double? = null
                        val parcelFileDescriptor: ParcelFileDescriptor? =
                            contentResolver.openFileDescriptor(videoUri, "r")
                        if (parcelFileDescriptor != null) {
                            // statSize is in bytes and is divided by 1,000,000. For example,
                            // 25,400,000 bytes give 25.4, which is shown as 25mb.
                            size = parcelFileDescriptor.statSize / (1000.0 * 1000.0)
                        }
                        parcelFileDescriptor?.close()
                        // Get the Video Width, Height, Duration and Fps
                        val mmr = MediaMetadataRetriever()
                        try {
                        mmr.setDataSource(context, Uri.parse(selectedPaths[0]))
                        // get attributes
                        val height = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                        val width = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                        val timeInMilliseconds = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                        // The duration text is read as milliseconds, so "10500" gives 10.5
                        // seconds. A null value throws through !! into the catch, which leaves
                        // description empty.
                        val durationSeconds = timeInMilliseconds?.toInt()?.div(1000.0)!!
                        var fps = 0.0
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            val frameCount = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT)
                            val intVal = frameCount?.toInt()
                            // Frame count needs API 29, so older devices report Fps:0. For
                            // example, 315 frames over 10.5 seconds give 30.0.
                            fps = (1.0 * intVal!!) / (1.0 * durationSeconds)
                        }
                        // Any failure above, such as a null size, skips this assignment, so the
                        // galberio video titles show an empty description.
                        description = "Size:"+size!!.toInt()+"mb, W:"+width+", H:"+height+", Seconds:"+durationSeconds.toInt()+", Fps:"+fps.toInt()
                        } finally {
                            mmr.release()
                        }
                    } catch (ex: Exception) {
                        ex.message
                    }
                }
            }else{
                if(uploadType == "singleVideo" || uploadType == "singleVideoSmall" || uploadType == "singleVideoLarge") {
                    binding.statusText.text = getString(R.string.no_video_found)
                }
            }
        }

        // Titles are set only for these jobType and uploadType pairs. Other pairs, such as an
        // upscale video job, keep whatever title the layout or an earlier call left.
        if(jobType == "galberio"){
            if(uploadType == "singleImage" || uploadType == "multipleImage"){
                binding.titleText.text = getString(R.string.choose_scr_images)
                binding.descriptionText.text = ""
            }else if(uploadType == "singleVideoSmall"){
                binding.titleText.text = getString(R.string.choose_src_video_small)
                binding.descriptionText.text = description
            }else if(uploadType == "singleVideo"){
                binding.titleText.text = getString(R.string.choose_src_video)
                binding.descriptionText.text = description
            }else if(uploadType == "singleVideoLarge"){
                binding.titleText.text = getString(R.string.choose_src_video_large)
                binding.descriptionText.text = description
            }
        }else if(jobType == "upscale"){
            if(uploadType == "singleImage" || uploadType == "multipleImage"){
                binding.titleText.text = getString(R.string.choose_scr_images_upscale)
                binding.descriptionText.text = ""
            }
        }
    }

    internal suspend fun waitForUploads(filesList: ListResult) {
        // Items are deleted one after another. Each wait suspends in 200 ms steps until its task's
        // complete listener sets the flag, so a success or a failure ends an item's wait.
        filesList.items.forEach { item ->
            var uploaded = false
            item.delete().addOnCompleteListener { taskSnapshot ->
                uploaded = true
            }
            // Poll until the task completes
            while (!uploaded) {
                delay(200)
            }
            item.path
        }
        filesList.items.size
        // An empty list skips the loop and starts the uploads at once. JobSetupUploadRunnable sets
        // uploadCount to 1 on the UI thread, and only while the fragment still has an activity.
        val parentActivity = activity
        parentActivity?.runOnUiThread(JobSetupUploadRunnable(this))
    }

    companion object {
        /** The delegated properties in declaration order: uploadState, uploadProgressValue, uploadCount. */
        @JvmField
        val delegatedProperties: Array<KProperty<*>> = arrayOf(
            JobSetupTabUpload::uploadState, JobSetupTabUpload::uploadProgressValue, JobSetupTabUpload::uploadCount
        )
    }

}
