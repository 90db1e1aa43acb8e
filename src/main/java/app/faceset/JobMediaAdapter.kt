/*
 * Backs two lists with one adapter: a faceset's images, whose thumbnails come from a cache file, a
 * device content URI or remote storage, and a job's outputs, whose images come from a cache file
 * or storage. The constructor fixes mode, and onBindViewHolder and onCreateViewHolder both branch
 * on it, so the holder onCreateViewHolder builds is the type onBindViewHolder casts to. Device images are
 * saved into the cache file here, and download listeners receive that file, so a later bind finds
 * it and decodes it locally. Decode options sit in a Ref box that is swapped before each decode
 * and passed to the listeners.
 */
package app.faceset

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.util.Size
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.zalnotor.dfstudio.R
import com.zalnotor.dfstudio.galberio0.jobs.FacesetJob
import com.zalnotor.dfstudio.galberio0.jobs.JobPreviewItem
import com.zalnotor.dfstudio.galberio0.jobs.JobPreviewViewHolder
import com.zalnotor.dfstudio.galberio0.jobs.JobSingleImagePreviewPopUp
import com.zalnotor.dfstudio.galberio1.swapdevice.DownloadClickListener
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.storage.FirebaseStorage
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlin.jvm.internal.Ref

/**
 * Adapter used either for the images of a faceset job ([FACESET_ITEMS_MODE]) or for
 * the outputs of a job preview ([JOB_PREVIEW_MODE]). The mode is picked by the
 * constructor that is called.
 */
class JobMediaAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Set once by the constructor; binding and holder creation take the faceset branch only for FACESET_ITEMS_MODE (0)
     * and treat any other value as job preview.
     */
    val mode: Int
    /**
     * Holds whichever owner object the chosen constructor received, a FacesetJob or a
     * JobSingleImagePreviewPopUp.
     */
    val job: AppCompatActivity
    val context: Context
    /**
     * Untyped so both modes can share it; onBindViewHolder casts each element to FacesetImageItem or
     * JobPreviewItem by mode, so the list contents must match the constructor used.
     */
    val items: List<*>

    /** Faceset-image mode; inflates the faceset image card layout. */
    constructor(facesetJob: FacesetJob, context: Context, facesetImageList: List<*>) : super() {
        mode = FACESET_ITEMS_MODE
        job = facesetJob
        this.context = context
        items = facesetImageList
    }

    /** Job-preview mode; inflates the job-detail layout. */
    constructor(jobSingleImagePreviewPopUp: JobSingleImagePreviewPopUp, context: Context, items: List<*>) : super() {
        mode = JOB_PREVIEW_MODE
        job = jobSingleImagePreviewPopUp
        this.context = context
        this.items = items
    }

    /**
     * The count is the list size, so an empty list binds no rows.
     */
    override fun getItemCount(): Int = items.size

    /**
     * Binds position i; the cast at the top of each branch relies on onCreateViewHolder having built the holder for
     * the same mode, and a mismatch throws ClassCastException.
     */
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, i: Int) {
        when (mode) {
            FACESET_ITEMS_MODE -> {
                val facesetItemViewHolder = viewHolder as FaceSetViewHolder
                // The !! makes the bind throw if no user is signed in, even when the item is then
                // read from a local file and the value is never used.
                val firebaseUser = FirebaseAuth.getInstance().currentUser!!
                val item = items[i] as FacesetImageItem
                facesetItemViewHolder.titleText.text = item.imageName
                facesetItemViewHolder.subtitleText.text = item.imageName
                // Selected cards get a solid background; the unselected colour is the same RGB
                // with alpha 00, which leaves the card background transparent.
                if (item.selected) {
                    facesetItemViewHolder.card.setCardBackgroundColor(Color.parseColor("#58B164"))
                } else {
                    facesetItemViewHolder.card.setCardBackgroundColor(Color.parseColor("#0058B164"))
                }

                // Holds the current decode options; handed on to the download listener.
                val ref: Ref.ObjectRef<BitmapFactory.Options> =
                    Ref.ObjectRef<BitmapFactory.Options>()
                val options1: BitmapFactory.Options = BitmapFactory.Options()
                ref.element = options1
                // A bounds-only decode fills outWidth and outHeight without allocating pixels.
                options1.inJustDecodeBounds = true
                // Each mkdir creates only one level, so parents are made first; the tree is
                // filesDir/facesets/<facesetId> with source and extracted beneath it.
                val file = File(context.filesDir, "facesets")
                if (!file.exists()) {
                    file.mkdir()
                }
                val file2 = File(file, item.facesetId)
                if (!file2.exists()) {
                    file2.mkdir()
                }
                val file3 = File(file2, "source")
                if (!file3.exists()) {
                    file3.mkdir()
                }
                val file4 = File(file2, "extracted")
                if (!file4.exists()) {
                    file4.mkdir()
                }
                // Extracted images are cached under extracted and originals under source; whether
                // this file exists decides below whether the item is read locally or fetched.
                val imageFile: File = if (item.extracted) {
                    File(file4, item.imageName)
                } else {
                    File(file3, item.imageName)
                }
                val thumbnail = facesetItemViewHolder.thumbnail
                // A cached file is always used when present, so no fetch happens; any exception
                // while reading or decoding is caught and nothing more is set on the thumbnail.
                if (imageFile.isFile) {
                    try {
                        BufferedInputStream(
                            FileInputStream(
                                imageFile
                            )
                        ).use { BitmapFactory.decodeStream(it, null, ref.element) }
                        imageFile.absolutePath
                        val width: Int = ref.element.outWidth
                        val height: Int = ref.element.outHeight
                        imageFile.length()
                        // This decode passes no options, so the cached file is loaded at its full
                        // stored size; the files this method writes are already reduced
                        // thumbnails.
                        thumbnail.setImageBitmap(
                            BufferedInputStream(
                                FileInputStream(
                                    imageFile
                                )
                            ).use { BitmapFactory.decodeStream(it) }
                        )
                    } catch (e: Exception) {
                        e.message
                    }
                } else {
                    // No cached file: extracted images come from storage under a path that
                    // includes a value read from the auth instance, while originals are read from
                    // the device URI in devicePath.
                    val rootReference = FirebaseStorage.getInstance().reference
                    if (item.extracted) {
                        val downloadReference = rootReference.child(
                            "/users/" + firebaseUser.uid + "/facesets/" + item.facesetId + "/extracted/" + item.imageName
                        )
                        // Completion goes to TaskCompletionHandler 0 with ref, the cache file
                        // and the holder, so it can decode into the same view and file; failures
                        // go to UploadFailureListener 0 with the item and reference.
                        downloadReference.getBytes(4194304L)
                            .addOnCompleteListener(TaskCompletionHandler(ref, imageFile, facesetItemViewHolder, 0))
                            .addOnFailureListener(UploadFailureListener(0, item, downloadReference))
                    } else {
                        val contentResolver = context.contentResolver!!
                        val parse: Uri = Uri.parse(item.devicePath)
                        // From SDK 30 the resolver builds a 100×100 thumbnail, which is shown and
                        // also saved as JPEG at quality 90 into source, so the next bind takes the
                        // cached-file branch.
                        if (Build.VERSION.SDK_INT >= 30) {
                            try {
                                val loadThumbnail: Bitmap =
                                    contentResolver.loadThumbnail(parse, Size(100, 100), null)
                                thumbnail.setImageBitmap(loadThumbnail)
                                BufferedOutputStream(FileOutputStream(imageFile)).use { bufferedOutputStream ->
                                    loadThumbnail.compress(
                                        Bitmap.CompressFormat.JPEG,
                                        90,
                                        bufferedOutputStream
                                    )
                                    bufferedOutputStream.flush()
                                }
                                parse.toString()
                            } catch (e: Exception) {
                                thumbnail.setImageResource(
                                    R.drawable.ic_sentiment_dissatisfied_black_24dp
                                )
                                imageFile.delete()
                                e.message
                            }
                        } else {
                            try {
                                // The bounds pass consumes the first stream, so a second stream is
                                // opened for the real decode; use closes each one even if decoding
                                // throws.
                                contentResolver.openInputStream(parse).use { openInputStream ->
                                    val options = BitmapFactory.Options()
                                    ref.element = options
                                    options.inJustDecodeBounds = true
                                    BitmapFactory.decodeStream(openInputStream, null, options)
                                    // Grow the scale until the thumbnail stays within about 10000 pixels.
                                    var d = 1.0
                                    // Example: a 400×300 image (120000 pixels) gives 120000, 30000
                                    // and 13333 for d of 1, 2 and 3, all over 10000, then 7500 at
                                    // d = 4, so the loop stops at 4 and sampleScale is 3; an image
                                    // of 10000 pixels or fewer keeps d at 1.
                                    while (1 / Math.pow(d, 2.0) * (ref.element.outWidth * ref.element.outHeight) > 10000) {
                                        d += 1.0
                                    }
                                    // Stepping back one makes the chosen scale the last one still
                                    // above the limit; a d of 1 is kept so the sample size never
                                    // drops to 0.
                                    val sampleScale = if (d > 1.0) d - 1.0 else d
                                    val sampleOptions = BitmapFactory.Options()
                                    // A fresh Options replaces the bounds-only one in ref, so the
                                    // second decode returns pixels and applies the sample size.
                                    ref.element = sampleOptions
                                    sampleOptions.inSampleSize = sampleScale.toInt()
                                }
                                contentResolver.openInputStream(parse).use { openInputStream2 ->
                                    val createSource: Bitmap? = BitmapFactory.decodeStream(
                                        openInputStream2,
                                        null,
                                        ref.element
                                    )
                                    // decodeStream returns null when the data cannot be decoded,
                                    // and then nothing is shown or written.
                                    if (createSource != null) {
                                        thumbnail.setImageBitmap(createSource)
                                        val bufferedOutputStream = BufferedOutputStream(FileOutputStream(imageFile))
                                        createSource.compress(
                                            Bitmap.CompressFormat.JPEG,
                                            90,
                                            bufferedOutputStream
                                        )
                                        bufferedOutputStream.flush()
                                        bufferedOutputStream.close()
                                    }
                                }
                            } catch (e2: Exception) {
                                // Any exception in this pre-30 path shows the dissatisfied-face
                                // drawable, as the SDK 30 path's catch also does.
                                thumbnail.setImageResource(
                                    R.drawable.ic_sentiment_dissatisfied_black_24dp
                                )
                                e2.message
                            }
                        }
                    }
                }
                // A new listener is set on every bind, tying the click to this item and holder so
                // a recycled holder does not act on its previous item.
                facesetItemViewHolder.itemView
                    .setOnClickListener(ClickHandler(this, item, facesetItemViewHolder, 0))
            }

            else -> {
                val jobItemViewHolder = viewHolder as JobPreviewViewHolder
                val jobItem = items[i] as JobPreviewItem
                val firebaseUser = FirebaseAuth.getInstance().currentUser
                val jobId = jobItem.jobId
                val authUid: String = firebaseUser!!.uid
                val imagesType = jobItem.uploadType
                // The file name follows uploadType: for jobId abc at position 2, multipleImage
                // gives abc2.jpg, singleImage gives abc.jpg, and any other value gives abc.mp4.
                val imageName: String = if (imagesType == "multipleImage") {
                    jobId + i + ".jpg"
                } else {
                    if (imagesType == "singleImage") {
                        jobId + ".jpg"
                    } else {
                        jobId + ".mp4"
                    }
                }
                val button: FloatingActionButton = jobItemViewHolder.actionButton
                // The button starts hidden on every bind, and this method shows it only after a
                // cached image is decoded, so a recycled holder does not keep it visible.
                button.visibility = View.INVISIBLE
                jobItemViewHolder.thumbnail.tag = imageName
                // Holds the current decode options; handed on to the download listener.
                val ref: Ref.ObjectRef<BitmapFactory.Options> = Ref.ObjectRef<BitmapFactory.Options>()
                val bitmapFactoryOptions: BitmapFactory.Options = BitmapFactory.Options()
                ref.element = bitmapFactoryOptions
                bitmapFactoryOptions.inJustDecodeBounds = true
                // Built before the type check so the download branch can use it; the path is
                // /users/<authUid>/jobs/<jobId>/<imageName>.
                val downloadReference = FirebaseStorage.getInstance().reference.child(
                    "/users/" + authUid + "/jobs/" + jobId + "/" + imageName
                )
                // The click listener receives the same name, type, uid and job id that this bind
                // used to build the path.
                button.setOnClickListener(
                    DownloadClickListener(this, jobItem, imageName, imagesType, authUid, jobId, jobItemViewHolder)
                )
                // Only image jobs switch to the thumbnail layout and load a preview; for video
                // names the layouts keep whatever visibility the holder already had and nothing is
                // decoded.
                if (imagesType == "singleImage" || imagesType == "multipleImage") {
                    jobItemViewHolder.overlayLayout.visibility = View.GONE
                    jobItemViewHolder.contentLayout.visibility = View.GONE
                    jobItemViewHolder.thumbnailLayout.visibility = View.VISIBLE
                    // The cache path is filesDir/jobs/<jobId>/<imageName>, created one level at a
                    // time for the same reason as the faceset tree.
                    val file = File(context.filesDir, "jobs")
                    if (!file.exists()) {
                        file.mkdir()
                    }
                    val file2 = File(file, jobItem.jobId)
                    if (!file2.exists()) {
                        file2.mkdir()
                    }
                    val file3 = File(file2, imageName)
                    if (file3.isFile) {
                        val boundsOptions = BitmapFactory.Options()
                        ref.element = boundsOptions
                        boundsOptions.inJustDecodeBounds = true
                        file3.absolutePath
                        BitmapFactory.decodeFile(file3.absolutePath, ref.element)
                        // Grow the scale until the preview stays within about 600000 pixels.
                        var d = 1.0
                        // Example: a 2000×1500 image (3000000 pixels) gives 750000 at d = 2, still
                        // over 600000, and 333333 at d = 3, so the loop stops at 3 and
                        // inSampleSize becomes 2.
                        while (1 / Math.pow(d, 2.0) * (ref.element.outWidth * ref.element.outHeight) > 600000) {
                            d += 1.0
                        }
                        val sampleScale = if (d > 1.0) d - 1.0 else d
                        val width: Int = ref.element.outWidth
                        val height: Int = ref.element.outHeight
                        val options = BitmapFactory.Options()
                        ref.element = options
                        options.inSampleSize = sampleScale.toInt()
                        val decodeFile: Bitmap? = BitmapFactory.decodeFile(
                            file3.absolutePath,
                            ref.element
                        )
                        jobItemViewHolder.thumbnail.setImageBitmap(decodeFile)
                        button.visibility = View.VISIBLE
                    } else {
                        // With no cached file the image is fetched and handed to
                        // TaskCompletionHandler 4 with the target file, ref and holder; unlike
                        // the faceset branch, no failure listener is attached. The previous row's
                        // image is cleared meanwhile.
                        jobItemViewHolder.thumbnail.setImageDrawable(null)
                        downloadReference.getBytes(10485760L)
                            .addOnCompleteListener(TaskCompletionHandler(file3, ref, jobItemViewHolder))
                    }
                }
                // The label is set for every type, so videos still show their .mp4 name.
                jobItemViewHolder.statusLabel.setText(imageName)
            }
        }
    }

    /**
     * Inflates with attachToRoot false so the parent attaches the row itself; the holder type
     * matches the cast onBindViewHolder applies for the same mode.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (mode) {
            FACESET_ITEMS_MODE -> {
                FaceSetViewHolder(LayoutInflater.from(viewGroup.context).inflate(
                    R.layout.face_set_item,
                    viewGroup,
                    false
                ))
            }

            else -> {
                JobPreviewViewHolder(LayoutInflater.from(viewGroup.context).inflate(
                    R.layout.jobs_info_layout,
                    viewGroup,
                    false
                ))
            }
        }
    }

    /**
     * Only the constructors assign mode, so 0 and 1 are the only values it ever holds.
     */
    private companion object {
        const val FACESET_ITEMS_MODE = 0
        const val JOB_PREVIEW_MODE = 1
    }
}
