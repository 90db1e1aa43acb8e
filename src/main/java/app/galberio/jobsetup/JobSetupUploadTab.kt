/*
 * Lets the user pick one or more images or a video with the system document picker, checks and
 * describes the choice, then uploads the files one at a time to Firebase Storage under the current
 * user's job folder. A picker result fills uploadFileUris, and the upload button reads the job
 * document from Firestore. Each value assigned to uploadCount starts the upload of one list entry.
 * The observable uploadState then drives button, progress and status views and pushes a status
 * code to the shared JobHandler. reloadJobSetup rebuilds the same state from the active job
 * document, so previously uploaded files reappear when the view is recreated.
 */
package app.galberio.jobsetup

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.app.Activity
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.OpenableColumns
import android.util.Size
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import app.billing.JobHandler
import app.login.IdRegistry
import com.zalnotor.dfstudio.R
import com.zalnotor.dfstudio.galberio0.job_setup.JobSetup
import com.zalnotor.dfstudio.utils.JobCreateHelpActivity
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskExecutors
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import unnamed.UploadFailureListener
import kotlin.properties.Delegates

class JobSetupUploadTab : Fragment() {

    private lateinit var jobHandler: JobHandler
    private val firestore: FirebaseFirestore = FirebaseFirestore.getInstance()
    /**
     * Read when the fragment is constructed. The !! on the next line means a signed-in user is
     * required at that moment, or construction throws.
     */
    private var currentUser = FirebaseAuth.getInstance().currentUser
    private var jobsCollection = firestore.collection("/users/${currentUser!!.uid}/jobs")
    private var jobId:String = ""
    /**
     * URI strings in pick order. For multipleImage the index of each entry becomes part of its
     * storage file name, so order matters.
     */
    private var uploadFileUris = arrayListOf<String>()
    /**
     * Compared against "singleImage", "multipleImage", "singleVideo", "singleVideoSmall" and
     * "singleVideoLarge". It is taken from the job document's uploadType field.
     */
    private var uploadType:String = ""
    private var jobType:String = ""
    /**
     * Kept in a field so the upload button's click handler can stop the pulse that
     * startUploadAnimation begins.
     */
    private var buttonAnimator:ObjectAnimator? = null

    /**
     * Builds a picker intent whose MIME filter and request code depend on uploadType. The result
     * comes back through onActivityResult.
     */
    private fun launchFilePicker() {

        // Stays empty when uploadType matches none of the known image or video types.
        var mime = ""
        var intentPicker: Intent?
        val requestType: Int?
        if (uploadType == "singleImage" || uploadType == "multipleImage") {
            mime = "image/*"
        } else if (uploadType == "singleVideo" || uploadType == "singleVideoSmall" || uploadType == "singleVideoLarge") {
            mime = "video/*"
        }

        // Every type except the three single-video types and singleImage, including multipleImage
        // and any unknown value, gets a multi-select picker with request code 998. The single
        // types get 997.
        if (uploadType != "singleImage" && uploadType != "singleVideo" && uploadType != "singleVideoSmall" && uploadType != "singleVideoLarge") {
            // The persistable grant flag is needed so persistUriPermission can later keep read
            // access to the chosen documents.
            intentPicker = Intent().setType(mime).setAction(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true).addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
            intentPicker = Intent.createChooser(intentPicker, getString(R.string.select_10_images_hint))
            requestType = 998
        } else {
            intentPicker = Intent().setType(mime).setAction(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
            intentPicker = Intent.createChooser(intentPicker, "Select a file to Upload")
            requestType = 997
        }

        // 997 and 998 are the codes onActivityResult branches on.
        startActivityForResult(intentPicker, requestType)
    }

    private fun openJobCreateHelp() {
        val intent = Intent(activity, JobCreateHelpActivity::class.java)
        startActivity(intent)
    }

    // keep read access to a picked document so it can be reopened later
    private fun persistUriPermission(uri: Uri) {
        try {
            // Asks only for read access. A SecurityException is caught so a provider without
            // persistable grants does not stop the selection; the URI is still added to the list
            // by the caller.
            context?.contentResolver?.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } catch (e: SecurityException) {
            e.message
        }
    }

    /**
     * Ignores cancelled picks and results without data, but super is called on every path.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        if (resultCode == Activity.RESULT_OK && data != null) {

            // single file
            if (requestCode == 997 && data.data != null) {

                // Cleared before any checks, so a rejected file leaves the list empty and the
                // upload click handler then does nothing.
                uploadFileUris.clear()

                val uri = data.data
                // Assumes the fragment is attached. The !! throws if there is no context.
                val contentResolver = context?.contentResolver!!
                var sizeFile: Double? = null

                if (uri != null) {

                    // load thumbnail
                    try {
                        // loadThumbnail exists only from API 29. On older devices the preview
                        // keeps its previous image.
                        if (Build.VERSION.SDK_INT >= 29) {
                            val image = contentResolver.loadThumbnail(uri, Size(100, 100), null)
                            requireView().findViewById<ImageView>(IdRegistry.imageViewFilePreview)
                                .setImageBitmap(image)
                        }
                    }catch (e: Exception) {
                        e.message
                    }

                    "file uri:$uri"

                    // get file size
                    try {
                        val fileDescriptor = contentResolver.openFileDescriptor(uri, "r")
                        // statSize is in bytes, and dividing by 1,000,000 gives decimal megabytes;
                        // for example, 350,000,000 bytes gives 350.0. A descriptor that fails to
                        // open leaves sizeFile null.
                        sizeFile = fileDescriptor?.statSize?.toDouble()?.div(1000000)
                        fileDescriptor?.close()
                    }catch (e: Exception) {
                        e.message
                    }

                    // A null size means the file could not be opened at all.
                    if (sizeFile == null) {
                        Toast.makeText(context, "Unsupported file type", Toast.LENGTH_SHORT).show()
                    } else if (sizeFile > 200 && uploadType == "singleVideoSmall") {
                        requireView().findViewById<ImageView>(IdRegistry.imageViewFilePreview).setImageResource(R.drawable.ic_baseline_image_24)
                        Toast.makeText(context, getString(R.string.file_size_limit_hint), Toast.LENGTH_SHORT).show()
                    } else if (sizeFile > 500 && uploadType == "singleVideo") {
                        requireView().findViewById<ImageView>(IdRegistry.imageViewFilePreview).setImageResource(R.drawable.ic_baseline_image_24)
                        Toast.makeText(context, getString(R.string.file_size_limit_hint), Toast.LENGTH_SHORT).show()
                    } else if (sizeFile > 1000 && uploadType == "singleVideoLarge") {
                        requireView().findViewById<ImageView>(IdRegistry.imageViewFilePreview).setImageResource(R.drawable.ic_baseline_image_24)
                        Toast.makeText(context, getString(R.string.file_size_limit_hint), Toast.LENGTH_SHORT).show()
                    } else {
                        // valid size, set job type to file name
                        val retriever = MediaMetadataRetriever()
                        // Any failure while reading metadata, including a missing duration hitting
                        // the !!, lands in the catch below. It shows "Unsupported file type" and
                        // leaves the file unselected.
                        try {
                            retriever.setDataSource(context, uri)
                            val height: String? = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                            val width: String? = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                            val durationString: String? = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                            // The duration metadata is in milliseconds; for example, "90500"
                            // becomes 90.5 seconds.
                            val duration = durationString?.toInt()?.toDouble()?.div(1000)!!

                            var framerate = 0.0
                            if (Build.VERSION.SDK_INT >= 29) {
                                val framerateString: String? = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT)
                                // Average frame rate is frame count divided by seconds; for
                                // example, 2715 frames over 90.5 s gives 30.0. Below API 29 it
                                // stays 0.
                                framerate = framerateString?.toInt()!! * 1.0 / duration
                            }

                            // toInt truncates each number; for example, 123.9 MB shows as 123mb
                            // and 29.97 fps as 29.
                            val videoStats = "Size:${sizeFile.toInt()}mb, W:$width, H:$height, Seconds:${duration.toInt()}, Fps:${framerate.toInt()}"
                            if (uploadType == "singleVideo" || uploadType == "singleVideoSmall" || uploadType == "singleVideoLarge") {
                                requireView().findViewById<TextView>(IdRegistry.fileDescription).text = videoStats
                            }

                            // get file name from uri
                            val cursor = contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                            cursor?.use {
                                if (it.moveToFirst()) {
                                    // set type to file name
                                    val fileName = it.getString(0)
                                    requireView().findViewById<TextView>(IdRegistry.textViewUploadFileName).text = fileName
                                    // Publishes the display name through the shared JobHandler, so
                                    // other screens watching jobType see the chosen file name.
                                    jobHandler.jobType.value = fileName
                                }
                            }

                            // enable upload button
                            requireView().findViewById<TextView>(IdRegistry.textViewUploadFileName).visibility =
                                View.VISIBLE
                            requireView().findViewById<Button>(IdRegistry.buttonBeginUpload).isEnabled = true
                            requireView().findViewById<Button>(IdRegistry.buttonBeginUpload).visibility =
                                View.VISIBLE
                            // Setting 801 hides the status text and reports status code 201
                            // through the uploadState observer.
                            uploadState = 801
                            // The permission is kept and the URI stored only after every check has
                            // passed, so the list holds at most this one entry.
                            persistUriPermission(uri)
                            uploadFileUris.add(uri.toString())
                            startUploadAnimation()
                        }catch (e:Exception) {
                            Toast.makeText(context, "Unsupported file type", Toast.LENGTH_SHORT).show()
                        } finally {
                            // Released in finally so the native retriever is freed on both the
                            // success and the failure path.
                            retriever.release()
                        }
                    }
                }
            }
            // multiple images
            else if (requestCode == 998) {
                // A multi-select result puts several items in clipData, while a single chosen item
                // may come back only in data.data. Both branches are handled.
                uploadFileUris.clear()
                var uri: Uri? = null
                val contentResolver = context?.contentResolver!!
                if (data.clipData != null) {
                    val count:Int = data.clipData!!.itemCount
                    // Up to 10 items are accepted. With 11 or more, a hint is shown and the list
                    // stays empty, so the preview is reset below.
                    if (count <= 10) {
                        for (imagePos in 0 until count) {
                            // After the loop, uri holds the last item, which is the one used for
                            // the thumbnail.
                            uri = data.clipData!!.getItemAt(imagePos).uri
                            persistUriPermission(data.clipData!!.getItemAt(imagePos).uri)
                            uploadFileUris.add(uri.toString())
                            "file uri:$uri"
                        }

                        try {
                            if (Build.VERSION.SDK_INT >= 29 && uri != null) {
                                val image = contentResolver.loadThumbnail(uri, Size(100, 100), null)
                                requireView().findViewById<ImageView>(IdRegistry.imageViewFilePreview)
                                    .setImageBitmap(image)
                            }
                        }catch (e:Exception) {
                            e.message
                        }

                    } else {
                        Toast.makeText(context, getString(R.string.select_10_images_hint), Toast.LENGTH_SHORT).show()
                    }
                } else if (data.data != null) {
                    uri = data.data
                    if (uri != null) {
                        try {
                            if (Build.VERSION.SDK_INT >= 29) {
                                val image = contentResolver.loadThumbnail(uri, Size(100, 100), null)
                                requireView().findViewById<ImageView>(IdRegistry.imageViewFilePreview)
                                    .setImageBitmap(image)
                            }
                        }catch (e:Exception) {
                            e.message
                        }

                        persistUriPermission(uri)
                        uploadFileUris.add(uri.toString())
                        "file uri:$uri"
                    }
                }

                // The upload button is enabled only when at least one URI was collected, from
                // either branch.
                if (uploadFileUris.isNotEmpty()) {
                    uploadState = 801
                    requireView().findViewById<Button>(IdRegistry.buttonBeginUpload).isEnabled = true
                    requireView().findViewById<Button>(IdRegistry.buttonBeginUpload).visibility =
                        View.VISIBLE
                    requireView().findViewById<TextView>(IdRegistry.textViewUploadFileName).text = "You have selected ${uploadFileUris.size} image(s)"
                    requireView().findViewById<TextView>(IdRegistry.textViewUploadFileName).visibility =
                        View.VISIBLE
                    // Shares a count label such as "3 image(s)" as the job type.
                    jobHandler.jobType.value = "${uploadFileUris.size} image(s)"
                    startUploadAnimation()

                } else {
                    requireView().findViewById<ImageView>(IdRegistry.imageViewFilePreview).setImageResource(R.drawable.ic_baseline_image_24)
                }
            }

        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    // file upload button animator
    private fun startUploadAnimation() {
        // Scales the upload button to 110% and back every 500 ms, repeating until the click
        // handler ends it.
        val scaleX = PropertyValuesHolder.ofFloat("scaleX", 1.1f)
        val scaleY = PropertyValuesHolder.ofFloat("scaleY", 1.1f)
        buttonAnimator = ObjectAnimator.ofPropertyValuesHolder(requireView().findViewById<Button>(
            IdRegistry.buttonBeginUpload), scaleX, scaleY)
        buttonAnimator?.duration = 500
        buttonAnimator?.repeatCount = ObjectAnimator.INFINITE
        buttonAnimator?.repeatMode = ObjectAnimator.REVERSE
        buttonAnimator?.start()
    }

    // reload job setup
    private fun reloadJobSetup() {
        // Does nothing without a view or an active job document, because every step below writes
        // to views.
        if (view == null) return
        val job = jobHandler.activeJobDocument.value as DocumentSnapshot?
        if (job != null) {
            jobId = job.id
        }else return
        // String templates turn a missing field into the text "null", so later comparisons simply
        // match no known type.
        jobType = "${job.get("jobType")}"
        uploadType = "${job.get("uploadType")}"

        var videoStats = ""
        uploadFileUris.clear()
        // Starts from the selectable state. It is raised to 803 further down only when the
        // document records files already uploaded.
        uploadState = 801

        if (uploadType == "multipleImage") {
            requireView().findViewById<TextView>(IdRegistry.textViewUploadFileName).text = getString(R.string.select_10_images_hint)

            // get user uris [multipleImage]
            var sourceMultipleImageUserDevicePath: ArrayList<*>? = null
            try {
                // A field of another type makes the cast throw, which is caught and treated as no
                // saved paths.
                sourceMultipleImageUserDevicePath = job.get("sourceMultipleImageUserDevicePath") as ArrayList<String>?
            }catch (e: Exception) {
            }

            // file already uploaded
            if (sourceMultipleImageUserDevicePath != null) {

                uploadFileUris = sourceMultipleImageUserDevicePath!! as ArrayList<String>

                if (uploadFileUris.isNotEmpty()) {
                    // 803 shows "Upload successful!", keeps file selection enabled and disables
                    // the upload button.
                    uploadState = 803
                    requireView().findViewById<TextView>(IdRegistry.textViewUploadFileName).text =
                        "You have selected ${uploadFileUris.size} image(s)"
                    jobHandler.jobType.value = "${uploadFileUris.size} image(s)"
                    requireView().findViewById<TextView>(IdRegistry.textViewUploadStatus).text = "${uploadFileUris.size} Upload(s) successful!"


                } else {
                    requireView().findViewById<TextView>(IdRegistry.textViewUploadFileName).text = getString(R.string.select_10_images_hint)
                }

            } else {
                requireView().findViewById<TextView>(IdRegistry.textViewUploadFileName).text = getString(R.string.select_10_images_hint)
            }

        } else if (uploadType == "singleVideo" || uploadType == "singleVideoSmall" || uploadType == "singleVideoLarge") {

            requireView().findViewById<TextView>(IdRegistry.textViewUploadFileName).text = getString(R.string.select_video_hint)

            // get user uri [video]
            val sourceVideoUserDevicePath = "${job.get("sourceVideoUserDevicePath")}"

            // Checks for both the empty string and "null", because the template above yields
            // "null" when the field is absent.
            if (sourceVideoUserDevicePath.isNotEmpty() && sourceVideoUserDevicePath != "null") {
                val uri = Uri.parse(sourceVideoUserDevicePath)
                // The saved URI is put back in the list so the stats code below, and a later
                // upload, can use it.
                uploadFileUris.add(sourceVideoUserDevicePath)
                val contentResolver = context?.contentResolver!!
                var sizeFile: Double? = null

                // load thumbnail
                if (Build.VERSION.SDK_INT >= 29) {
                    try {
                        val image = contentResolver.loadThumbnail(uri, Size(100, 100), null)
                        requireView().findViewById<ImageView>(IdRegistry.imageViewFilePreview)
                            .setImageBitmap(image)
                    } catch (e: Exception) {
                    }
                }

                // set filename
                try {
                    val videoName = job.get("videoName")?.toString()
                    // A missing, blank or "null" videoName falls back to the generic label and
                    // leaves jobType unchanged.
                    if (videoName == null || videoName.isBlank() || videoName == "null") {
                        requireView().findViewById<TextView>(IdRegistry.textViewUploadFileName).text = "File uploaded"
                    } else {
                        requireView().findViewById<TextView>(IdRegistry.textViewUploadFileName).text = videoName
                        jobHandler.jobType.value = videoName
                    }
                } catch (e: Exception) {
                    requireView().findViewById<TextView>(IdRegistry.textViewUploadFileName).text = "File uploaded"
                }
                requireView().findViewById<TextView>(IdRegistry.textViewUploadFileName).visibility = View.VISIBLE

                // file already uploaded
                uploadState = 803

                // update video stats [video]
                if (uploadType == "singleVideo" || uploadType == "singleVideoSmall" || uploadType == "singleVideoLarge") {
                    var retriever: MediaMetadataRetriever? = null
                    try {
                        // get file size in mb
                        val fileDescriptor = contentResolver.openFileDescriptor(uri, "r")
                        // Same megabyte conversion as for a fresh pick. If the descriptor fails,
                        // sizeFile stays null and the !! below throws into the catch.
                        sizeFile = fileDescriptor?.statSize?.toDouble()?.div(1000000)
                        fileDescriptor?.close()

                        // get video stats
                        retriever = MediaMetadataRetriever()
                        // uploadFileUris[0] is the same URI added just above, because the list was
                        // cleared at the start of this method.
                        retriever.setDataSource(context, Uri.parse(uploadFileUris[0]))
                        val height: String? = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                        val width: String? = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                        val durationString: String? = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                        val duration = durationString?.toInt()?.toDouble()?.div(1000)!!

                        var framerate = 0.0
                        if (Build.VERSION.SDK_INT >= 29) {
                            val framerateString: String? = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT)
                            framerate = framerateString?.toInt()!! * 1.0 / duration
                        }

                        videoStats = "Size:${sizeFile!!.toInt()}mb, W:$width, H:$height, Seconds:${duration.toInt()}, Fps:${framerate.toInt()}"
                    }catch(e:Exception) {
                        e.message
                        // Any failure leaves the stats empty, so the description line further down
                        // is cleared rather than left stale.
                        videoStats = ""
                    } finally {
                        retriever?.release()
                    }
                }

            } else {
                if (uploadType == "singleVideo" || uploadType == "singleVideoSmall" || uploadType == "singleVideoLarge") {
                    requireView().findViewById<TextView>(IdRegistry.textViewUploadFileName).text = getString(R.string.select_video_hint)
                }
            }

        }

        // The description and stats line are set only for galberio and upscale. For upscale, only
        // image types are handled.
        if (jobType == "galberio") {
            if (uploadType == "singleImage" || uploadType == "multipleImage") {
                // For image types, any earlier stats text is cleared.
                requireView().findViewById<TextView>(IdRegistry.textJobSetupUploadDescription).text = getString(R.string.job_description_galberio_images)
                requireView().findViewById<TextView>(IdRegistry.fileDescription).text = ""
            }
            else if (uploadType == "singleVideoSmall") {
                requireView().findViewById<TextView>(IdRegistry.textJobSetupUploadDescription).text = getString(R.string.job_description_single_video_small)
                // videoStats is filled only when the saved video could be reopened; otherwise this
                // writes an empty line.
                requireView().findViewById<TextView>(IdRegistry.fileDescription).text = videoStats
            }
            else if (uploadType == "singleVideo") {
                requireView().findViewById<TextView>(IdRegistry.textJobSetupUploadDescription).text = getString(R.string.job_description_single_video_medium)
                requireView().findViewById<TextView>(IdRegistry.fileDescription).text = videoStats
            }
            else if (uploadType == "singleVideoLarge") {
                requireView().findViewById<TextView>(IdRegistry.textJobSetupUploadDescription).text = getString(R.string.job_description_single_video_large)
                requireView().findViewById<TextView>(IdRegistry.fileDescription).text = videoStats
            }
        }
        else if (jobType == "upscale") {
            if (uploadType == "singleImage" || uploadType == "multipleImage") {
                // For upscale, a video type leaves both views unchanged.
                requireView().findViewById<TextView>(IdRegistry.textJobSetupUploadDescription).text = getString(R.string.job_description_upscale_images)
                requireView().findViewById<TextView>(IdRegistry.fileDescription).text = ""
            }
        }
    }

    // upload progress
    private var uploadProgressValue:Int by Delegates.observable(0) { property, oldValue, newValue ->
        if (view != null) {
            // Writes to the bar only while a view exists, and uses an animated step.
            requireView().findViewById<ProgressBar>(IdRegistry.progressBarUploadProgress).setProgress(newValue, true)
        }
    }

    /**
     * Each assignment n from 1 to the list size uploads entry n-1. With 3 URIs, 1 uploads index 0,
     * and 4 marks everything done and resets the counter.
     */
    private var uploadCount:Int by Delegates.observable(0) { property, oldValue, newValue ->

        if (newValue == 0 || uploadFileUris.isEmpty()) return@observable

        // A value past the end means every entry was handled.
        if (newValue > uploadFileUris.size) {
            // all files uploaded
            uploadState = 803
            // Re-enters this observer, which returns at once on the zero check.
            uploadCount = 0

        } else {

            // Converts the 1-based counter into a list index.
            val fileUriInUpload = uploadCount-1

            // Once state 804 is set, further counter changes start no uploads until the state
            // changes.
            if (uploadState != 804) {
                uploadState = 802 // uploading
            } else {
                return@observable
            }

            // singleImage and any unknown type keep this default name.
            var fileName = "source.jpg"
            val contentResolver = context?.contentResolver
            if (contentResolver == null) {
                uploadState = 804
                return@observable
            }

            if (uploadType == "multipleImage") {
                // Index 2, for example, becomes source2.jpg, so images do not overwrite each
                // other.
                fileName = "source${fileUriInUpload}.jpg"
            } else if (uploadType == "singleVideo") {
                fileName = "source.mp4"
            } else if (uploadType == "singleVideoSmall") {
                fileName = "source.mp4"
            } else if (uploadType == "singleVideoLarge") {
                fileName = "source.mp4"
            }

            val storage = FirebaseStorage.getInstance()
            val storageRef = storage.reference
            // The storage path mirrors the Firestore jobs path, keyed by user id and job id.
            val fileRef = storageRef.child("/users/${currentUser!!.uid}/jobs/$jobId/$fileName")

            // check that the user file can still be opened
            try {
                // Opens and closes the stream only to confirm read access still works before
                // handing the URI to the storage upload.
                val fileStream = contentResolver.openInputStream(Uri.parse(uploadFileUris[fileUriInUpload]))
                fileStream?.close()
            } catch (e: Exception) {
                e.message
                // reset previous thumbnail
                reloadJobSetup()
                uploadState = 804
                return@observable
            }

            // putFile reads straight from the content URI. The listeners get this fragment and the
            // index, so they can tell which file they are reporting on.
            val uploadTask = fileRef.putFile(Uri.parse(uploadFileUris[fileUriInUpload]))
            uploadTask.addOnProgressListener(UploadProgressListener(this, fileUriInUpload))
            uploadTask.addOnCompleteListener(UploadCompleteListener(this, fileUriInUpload))
        }
    }

    // upload job progress
    private var uploadState:Int by Delegates.observable(0) { property, oldValue, newValue ->

        if (newValue == 801 && view != null) {
            // hide status text
            requireView().findViewById<TextView>(IdRegistry.textViewUploadStatus).visibility = View.INVISIBLE
            val progressBar = requireView().findViewById<ProgressBar>(IdRegistry.progressBarUploadProgress)
            val progress = progressBar.visibility
            // Status code 201 goes to the shared JobHandler for the selectable state.
            jobHandler.statusCode.value = 201
        }
        else if (newValue == 802 && view != null) {
            // disable buttons
            requireView().findViewById<ImageView>(IdRegistry.imageViewFilePreview).isClickable = false
            // During an upload, the preview, the select button and the upload button are all
            // disabled so the list cannot change.
            requireView().findViewById<Button>(IdRegistry.buttonSelectFile).isEnabled = false
            requireView().findViewById<Button>(IdRegistry.buttonBeginUpload).isEnabled = false
            val progressBar = requireView().findViewById<ProgressBar>(IdRegistry.progressBarUploadProgress)
            val progress = progressBar.visibility
            val progressBarText = requireView().findViewById<TextView>(IdRegistry.textViewUploadStatus)
            val progressText = progressBarText.visibility
            // reset and show progress bar and status text if one of them is hidden
            if (progress == View.INVISIBLE || progressText == View.INVISIBLE) {
                requireView().findViewById<ProgressBar>(IdRegistry.progressBarUploadProgress)
                    .setProgress(0, false)
                requireView().findViewById<TextView>(IdRegistry.textViewUploadStatus).text = "Uploading..."
                requireView().findViewById<ProgressBar>(IdRegistry.progressBarUploadProgress).visibility =
                    View.VISIBLE
                requireView().findViewById<TextView>(IdRegistry.textViewUploadStatus).visibility =
                    View.VISIBLE
            }
            jobHandler.statusCode.value = 201
        }
        else if (newValue == 803 && view != null) {
            // enable file selection
            requireView().findViewById<TextView>(IdRegistry.textViewUploadStatus).text = "Upload successful!"
            // Success allows a new selection but disables uploading again, and it reports status
            // code 202.
            requireView().findViewById<ImageView>(IdRegistry.imageViewFilePreview).isClickable = true
            requireView().findViewById<Button>(IdRegistry.buttonSelectFile).isEnabled = true
            requireView().findViewById<Button>(IdRegistry.buttonBeginUpload).isEnabled = false
            jobHandler.statusCode.value = 202
        }
        else if (newValue == 804 && view != null) {
            // enable buttons
            requireView().findViewById<TextView>(IdRegistry.textViewUploadStatus).text = "Upload failed!"
            // Failure re-enables all controls and restarts the pulse so the user can retry,
            // reporting 201.
            requireView().findViewById<ImageView>(IdRegistry.imageViewFilePreview).isClickable = true
            requireView().findViewById<Button>(IdRegistry.buttonSelectFile).isEnabled = true
            requireView().findViewById<Button>(IdRegistry.buttonBeginUpload).isEnabled = true

            startUploadAnimation()

            jobHandler.statusCode.value = 201
        }
    }

    /**
     * Requires the hosting activity to be JobSetup, whose JobHandler is stored here before
     * onViewCreated and the state observers use it.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Inflate the layout for this fragment
        jobHandler = (activity as JobSetup).getJobHandler()
        return inflater.inflate(R.layout.deepfake_job_setup_upload, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // Copies the identifiers from the active job and then restores the saved selection.
        // Without a job document, jobId stays empty and uploads are blocked.
        val job = jobHandler.activeJobDocument.value as DocumentSnapshot?
        if (job != null) {
            jobId = job.id
            jobType = "${job.get("jobType")}"
            uploadType = "${job.get("uploadType")}"
            reloadJobSetup()
        }

        // The preview image and the select button both open the same picker.
        requireView().findViewById<ImageView>(IdRegistry.imageViewFilePreview).setOnClickListener() {
            launchFilePicker()
        }

        requireView().findViewById<Button>(IdRegistry.buttonSelectFile).setOnClickListener() {
            launchFilePicker()
        }

        requireView().findViewById<Button>(IdRegistry.buttonBeginUpload).setOnClickListener() {

            // Ends the pulse and then cancels it, so the button stops at its normal size.
            buttonAnimator?.end()
            buttonAnimator?.cancel()

            // An upload needs both a selection and a job id. Otherwise the click does nothing.
            if (uploadFileUris.isNotEmpty() && jobId != "") {

                // The user and collection path are re-read at click time. If nobody is signed in,
                // nothing happens.
                currentUser = FirebaseAuth.getInstance().currentUser
                if (currentUser != null) {
                    jobsCollection = firestore.collection("/users/${currentUser!!.uid}/jobs")
                    // Fetches the job document. The listeners run on the main thread, so they can
                    // work with this fragment's views.
                    val currentPollRef: Task<DocumentSnapshot> = jobsCollection.document(jobId).get()
                    currentPollRef.addOnCompleteListener(
                        TaskExecutors.MAIN_THREAD,
                        UploadFailureListener(0, this)
                    )
                    currentPollRef.addOnSuccessListener(TaskExecutors.MAIN_THREAD, JobStatusListener(this))
                    currentPollRef.addOnCompleteListener(TaskExecutors.MAIN_THREAD,UploadFailureListener(1, this))
                }

            } else {
                return@setOnClickListener
            }
        }

        requireView().findViewById<Button>(IdRegistry.buttonJobCreateHelp).setOnClickListener() {
            openJobCreateHelp()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Results for codes 1001 and 1002 change no state or view in this fragment. Other codes
        // match no branch.
        when (requestCode) {
            1001 -> {
                if (grantResults.isNotEmpty()) {
                    grantResults[0]
                }
            }
            1002 -> {
                if (grantResults.isNotEmpty()) {
                    grantResults[0]
                }
            }
        }
    }
}
