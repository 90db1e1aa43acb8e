/*
 * Binds a list of swap job records into list rows in one of two modes fixed by the constructor:
 * mode 0 shows image jobs with a V6SwapImageOnlineManager as source, and mode 1 shows video jobs
 * with a V6DeepfakeStudio. a reports the row count from jobDocs, h inflates the holder type for
 * the mode, and f reads one record by key and sets texts, progress, button states and a Firebase
 * Storage thumbnail according to its jobStatus. The mode, the holder type and the cast of source
 * must agree, because f casts both without checking. Record timestamps are seconds, possibly
 * fractional. The companion formatters turn them into relative text, or f formats them as a date
 * string.
 */
package com.zalnotor.dfstudio.galberio1.swapdevice

import android.content.Context
import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.lifecycle.LiveData
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.storage.FirebaseStorage
import com.zalnotor.dfstudio.R
import com.zalnotor.dfstudio.galberio1.v6.V6SwapOnlineManager
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class JobListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Supplies colors in setFabEnabled and is passed to Glide and to the estimate helpers.
     */
    val context: Context
    // 0: swap image jobs, 1: swap video jobs
    val rvMode: Int
    /**
     * Read on every count and bind, so rows reflect whatever list jobDocs.d() returns at that
     * moment, and a null list counts as zero rows.
     */
    val jobDocs: LiveData<out List<DocumentSnapshot>>
    /**
     * Held as Any and cast in f: it must be a V6SwapImageOnlineManager in mode 0 and a
     * V6DeepfakeStudio in mode 1.
     */
    val source: Any

    constructor
        (
        context: Context,
        swapImageOnlineManager: V6SwapImageOnlineManager,
        jobDocs: LiveData<out List<DocumentSnapshot>>
    ) : super() {
        // Mode 0 pairs with ItemViewHolder rows and the image job keys read in f.
        this.rvMode = 0
        this.context = context
        this.jobDocs = jobDocs
        this.source = swapImageOnlineManager
    }

    constructor
        (
        context: Context,
        viewModel: V6DeepfakeStudio,
        swapVideoDocs: LiveData<out List<DocumentSnapshot>>
    ) : super() {
        // Mode 1 pairs with FaceItemViewHolder rows, the video job keys and the userId of the
        // V6DeepfakeStudio.
        this.rvMode = 1
        this.context = context
        this.jobDocs = swapVideoDocs
        this.source = viewModel
    }

    /**
     * Both modes count the same way: the size of the current list, or 0 when it is null.
     */
    override fun getItemCount(): Int {
        return when (rvMode) {
            0 -> jobDocs.d()?.size ?: 0
            else -> jobDocs.d()?.size ?: 0
        }
    }

    /**
     * Both holder types wrap the same item_image layout, and inflating with attachToRoot false
     * leaves adding the row to the parent.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (rvMode) {
            0 -> ItemViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_image_job, parent, false)
            )

            else -> FaceItemViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_image, parent, false)
            )
        }
    }

    /**
     * Rows are reused, so each status branch sets every status view, button and thumbnail again
     * instead of relying on earlier state. A status other than queued, started or ended leaves
     * those views as the reused row had them.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (rvMode) {
            0 -> {
                // The cast holds because h built an ItemViewHolder for mode 0.
                val viewHolder = holder as ItemViewHolder
                // A null list makes this a no-op, and a position past the end of the list throws
                // from get.
                jobDocs.d()?.get(position)?.let { job ->
                    viewHolder.titleView.text = job.b("faceModelName").toString()
                    // Read up front because the ended branch builds the storage path from it; if b
                    // returns null, toString yields the text "null".
                    val userId = job.b("userId").toString()
                    val fileName = job.b("originalImageFileName").toString()
                    // Image rows never show these three views, so they are hidden on every bind.
                    viewHolder.sizeView.visibility = View.GONE
                    viewHolder.statusView.visibility = View.GONE
                    viewHolder.subtitleView.visibility = View.GONE
                    viewHolder.footerView.text = fileName
                    // The status string picks one of three layouts, and matching is exact and
                    // case-sensitive.
                    when (job.b("jobStatus").toString()) {
                        "queued" -> {
                            viewHolder.badgeView.setCompoundDrawablesWithIntrinsicBounds(
                                R.drawable.ic_timer, 0, 0, 0
                            )
                            viewHolder.resultView.text = "Queued"
                            // queuedTime is parsed as a double and then truncated, so
                            // "1700000000.9" becomes 1700000000 seconds before the age is
                            // computed.
                            viewHolder.detailView.text = formatTimeAgo(
                                job.b("queuedTime").toString().toDouble().toInt()
                            )
                            viewHolder.progressBar.isIndeterminate = false
                            viewHolder.progressBar.progress = 0
                            // A queued job leaves only the secondary button active.
                            setFabEnabled(viewHolder.primaryFab, false)
                            setFabEnabled(viewHolder.secondaryFab, true)
                            // The manager writes an estimated wait for this face model into
                            // badgeView, beside the timer icon set above.
                            val faceModelId = job.b("faceModelId").toString()
                            (source as V6SwapImageOnlineManager).putEstimatedTimeIntoTextView(
                                context, faceModelId, viewHolder.badgeView
                            )
                            // No result exists yet, so any thumbnail left over from a reused row
                            // is cleared.
                            Glide.with(context).clear(viewHolder.thumbnail)
                            viewHolder.thumbnail.setImageBitmap(null)
                        }

                        "started" -> {
                            viewHolder.badgeView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                            viewHolder.resultView.text = "Started"
                            viewHolder.detailView.text = formatTimeAgo(
                                job.b("startedTime").toString().toDouble().toInt()
                            )
                            // Falls back to the placeholder when log is missing or empty.
                            viewHolder.badgeView.text = job.b("log")?.toString()?.takeIf { it.isNotEmpty() } ?: "Preparing to swap..."
                            // A missing value counts as "0", and fractional progress is truncated,
                            // so "42.7" shows as 42.
                            viewHolder.progressBar.progress = (job.b("swappedFramesProgress") ?: "0").toString().toDouble().toInt()
                            // Both buttons stay off while the job runs.
                            setFabEnabled(viewHolder.primaryFab, false)
                            setFabEnabled(viewHolder.secondaryFab, false)
                            Glide.with(context).clear(viewHolder.thumbnail)
                            viewHolder.thumbnail.setImageBitmap(null)
                        }

                        "ended" -> {
                            viewHolder.badgeView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                            viewHolder.resultView.text = "Complete"
                            val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                            // endedTime is in seconds and Date takes milliseconds, hence the
                            // factor 1000: 1700000000 becomes 1700000000000.
                            viewHolder.detailView.text = formatter.format(Date(job.b("endedTime").toString().toDouble().toLong() * 1000))
                            viewHolder.badgeView.text = ""
                            viewHolder.progressBar.isIndeterminate = false
                            viewHolder.progressBar.progress = 100
                            // Once the job is complete, both buttons are active.
                            setFabEnabled(viewHolder.primaryFab, true)
                            setFabEnabled(viewHolder.secondaryFab, true)
                            try {
                                // Path layout is
                                // users/<userId>/swapImageJobs/<job.d()>/<imageFileName>_swapped.jpg;
                                // for example, user u1, d() value j9 and file photo give
                                // users/u1/swapImageJobs/j9/photo_swapped.jpg.
                                val imagePath = "users/$userId/swapImageJobs/${job.d()}/${job.b("imageFileName").toString()}_swapped.jpg"
                                // The catch covers exceptions thrown while building the reference
                                // or starting the Glide load, and it leaves the thumbnail empty.
                                val imageRef = FirebaseStorage.getInstance().reference.child(imagePath)
                                Glide.with(context)
                                    .load(imageRef)
                                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                                    .centerCrop()
                                    .into(viewHolder.thumbnail)
                            } catch (e: Exception) {
                                viewHolder.thumbnail.setImageBitmap(null)
                            }
                        }
                    }
                    // Set after the status branches so the thumbnail is cropped for every status,
                    // including one that matches none of them.
                    viewHolder.thumbnail.scaleType = ImageView.ScaleType.CENTER_CROP
                    // Listeners are replaced on every bind so that a reused row acts on its
                    // current job; 0 and 1 tell ItemActionClickListener which button fired.
                    viewHolder.primaryFab.setOnClickListener(ItemActionClickListener(0, this, job))
                    viewHolder.secondaryFab.setOnClickListener(ItemActionClickListener(1, this, job))
                }
            }

            else -> {
                // The cast holds because h created a FaceItemViewHolder for every mode other than
                // 0.
                val viewHolder = holder as FaceItemViewHolder
                jobDocs.d()?.get(position)?.let { videoJob ->
                    val videoFps = videoJob.b("videoFps")?.toString()?.toDouble()?.toInt() ?: 0
                    val videoDuration = videoJob.b("videoDuration")?.toString()?.toDouble()?.toInt() ?: 0
                    viewHolder.titleText.text = videoJob.b("faceModelName").toString()
                    // videoStart, with a missing value treated as 0, is shown through
                    // V6SwapOnlineManager.formatTime.
                    viewHolder.statusText.text = V6SwapOnlineManager.formatTime(videoJob.b("videoStart")?.toString()?.toDouble()?.toInt() ?: 0)
                    viewHolder.detailText.text = V6SwapOnlineManager.formatTime(videoDuration)
                    // The frame count is fps times whole seconds, so 30 fps and 12 s give "30 (360
                    // frames)".
                    viewHolder.subtitleText.text = String.format("%s (%s frames)", videoFps, videoFps * videoDuration)
                    viewHolder.labelText.text = videoJob.b("videoFileName").toString()
                    // Built before the status switch because the started and ended branches both
                    // load this same thumbnail.
                    val thumbnailPath = "users/${(source as V6DeepfakeStudio).userId}/swapVideoJobs/${videoJob.d()}/videoThumbnail.jpg"
                    val thumbnailRef = FirebaseStorage.getInstance().reference.child(thumbnailPath)
                    when (videoJob.b("jobStatus").toString()) {
                        "queued" -> {
                            viewHolder.footerText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_timer, 0, 0, 0)
                            viewHolder.infoText.text = "Queued"
                            // Video rows use formatTimeSince, which computes the same text as
                            // formatTimeAgo.
                            viewHolder.counterText.text = formatTimeSince(videoJob.b("queuedTime").toString().toDouble().toInt())
                            viewHolder.progressBar.isIndeterminate = false
                            viewHolder.progressBar.progress = 0
                            setFabEnabledState(viewHolder.primaryButton, false)
                            setFabEnabledState(viewHolder.secondaryButton, true)
                            // The value is 1 unless createdFromAd reads "true" in any letter case;
                            // a missing value becomes "" and so also yields 1.
                            val isAdMode = if (!(videoJob.b("createdFromAd") ?: "").toString().toBoolean()) 1 else 0
                            // The video estimate call also takes that 0/1 value, and it writes
                            // into footerText.
                            val faceModelId = videoJob.b("faceModelId").toString()
                            (source as V6DeepfakeStudio).faceModelDownloader.putEstimatedTimeIntoTextView(
                                context, faceModelId, isAdMode, viewHolder.footerText
                            )
                            Glide.with(context).clear(viewHolder.thumbnail)
                            viewHolder.thumbnail.setImageBitmap(null)
                        }

                        "started" -> {
                            viewHolder.footerText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                            viewHolder.infoText.text = "Started"
                            viewHolder.counterText.text = formatTimeSince(videoJob.b("startedTime").toString().toDouble().toInt())
                            viewHolder.footerText.text = videoJob.b("log")?.toString()?.takeIf { it.isNotEmpty() } ?: "Preparing to swap..."
                            viewHolder.progressBar.progress = (videoJob.b("swappedFramesProgress") ?: "0").toString().toDouble().toInt()
                            setFabEnabledState(viewHolder.primaryButton, false)
                            setFabEnabledState(viewHolder.secondaryButton, false)
                            // Unlike an image job, a started video job already starts loading its
                            // thumbnail.
                            try {
                                Glide.with(context)
                                    .load(thumbnailRef)
                                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                                    .centerCrop()
                                    .into(viewHolder.thumbnail)
                            } catch (e: Exception) {
                                viewHolder.thumbnail.setImageBitmap(null)
                            }
                        }

                        "ended" -> {
                            viewHolder.footerText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                            viewHolder.infoText.text = "Complete"
                            val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                            // Uses the same seconds-to-milliseconds conversion as for image jobs.
                            viewHolder.counterText.text = formatter.format(Date(videoJob.b("endedTime").toString().toDouble().toLong() * 1000))
                            viewHolder.footerText.text = ""
                            viewHolder.progressBar.isIndeterminate = false
                            viewHolder.progressBar.progress = 100
                            setFabEnabledState(viewHolder.primaryButton, true)
                            setFabEnabledState(viewHolder.secondaryButton, true)
                            try {
                                Glide.with(context)
                                    .load(thumbnailRef)
                                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                                    .centerCrop()
                                    .into(viewHolder.thumbnail)
                            } catch (e: Exception) {
                                viewHolder.thumbnail.setImageBitmap(null)
                            }
                        }
                    }
                    viewHolder.thumbnail.scaleType = ImageView.ScaleType.CENTER_CROP
                    // ItemClickListener takes the button index last, unlike
                    // ItemActionClickListener; 0 is the primary button and 1 the secondary.
                    viewHolder.primaryButton.setOnClickListener(ItemClickListener(this, videoJob, 0))
                    viewHolder.secondaryButton.setOnClickListener(ItemClickListener(this, videoJob, 1))
                }
            }
        }
    }


    /**
     * Tint and enabled state change together, so a gray button also ignores taps.
     */
    fun setFabEnabled(fab: FloatingActionButton, enabled: Boolean) {
        if (enabled) {
            fab.backgroundTintList = ColorStateList.valueOf(context.getColor(R.color.button_enabled))
        } else {
            fab.backgroundTintList = ColorStateList.valueOf(context.getColor(R.color.backgroundColor_gray))
        }
        fab.isEnabled = enabled
    }

    /**
     * Behaves the same as setFabEnabled; the video branch of f calls this one.
     */
    fun setFabEnabledState(fab: FloatingActionButton, enabled: Boolean) {
        if (enabled) {
            fab.backgroundTintList = ColorStateList.valueOf(context.getColor(R.color.button_enabled))
        } else {
            fab.backgroundTintList = ColorStateList.valueOf(context.getColor(R.color.backgroundColor_gray))
        }
        fab.isEnabled = enabled
    }

    companion object {
        /**
         * Subtracts timestamp from the Int of com.google.firebase.a_2(Date()).a and splits the
         * difference into whole hours and leftover minutes. For example, 7325 gives "2 hours 2
         * minutes ago", 3630 gives "1 hour ago", 90 gives "1 minute ago" and 59 gives "Just now".
         * A negative difference always yields "Just now".
         */
        fun formatTimeAgo(timestamp: Int): String {
            val difference = Timestamp(Date()).seconds.toInt() - timestamp
            val hours = difference / 3600
            val minutes = (difference - hours * 3600) / 60
            return if (hours >= 1) {
                if (minutes >= 1) "$hours ${if (hours == 1) "hour" else "hours"} $minutes ${if (minutes == 1) "minute" else "minutes"} ago" else if (hours == 1) "$hours hour ago" else "$hours hours ago"
            } else {
                when {
                    minutes > 1 -> "$minutes minutes ago"
                    minutes == 1 -> "$minutes minute ago"
                    else -> "Just now"
                }
            }
        }

        /**
         * Computes the same text as formatTimeAgo; f calls it for video rows.
         */
        fun formatTimeSince(timestamp: Int): String {
            val difference = Timestamp(Date()).seconds.toInt() - timestamp
            val hours = difference / 3600
            val minutes = (difference - hours * 3600) / 60
            return if (hours >= 1) {
                if (minutes >= 1) "$hours ${if (hours == 1) "hour" else "hours"} $minutes ${if (minutes == 1) "minute" else "minutes"} ago" else if (hours == 1) "$hours hour ago" else "$hours hours ago"
            } else {
                when {
                    minutes > 1 -> "$minutes minutes ago"
                    minutes == 1 -> "$minutes minute ago"
                    else -> "Just now"
                }
            }
        }
    }

    // A job document's fields and id, and the list's current value, as this class reads them.
    private fun DocumentSnapshot.b(field: String): Any? = get(field)

    private fun DocumentSnapshot.d(): String = id

    private fun <T> LiveData<T>.d(): T? = value
}
