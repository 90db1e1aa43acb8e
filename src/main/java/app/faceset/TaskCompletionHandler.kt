/*
 * Routes the completion of many unrelated asynchronous tasks through one listener type: caseId
 * picks a branch in onComplete, and arg1 to arg3 carry whatever that branch casts them to. The
 * branches decode and cache image thumbnails, attach auth and AppCheck headers to a Firestore
 * call, start a client call with channel headers, react to finished downloads, drive the
 * rewarded-ad button, chain a queue-limits lookup, list other users' running jobs, and pass a
 * storage task through a continuation into a TaskCompletionSource. Instances share no state, and
 * each one touches only the objects it was built with.
 */
package app.faceset

import app.firestore.DocumentFields
import app.galberio.JobItemBinding
import app.overlay.TokenSourceImpl
import app.remote.ChannelCallback
import app.remote.ChannelOptions
import app.remote.FirestoreChannel
import app.remote.GrpcHeaders
import app.remote.MergeCallback
import app.remote.StreamRunner
import app.rpc.CallResponder
import app.rpc.ClientCall
import app.rpc.Metadata
import app.rpc.StatusCodes
import app.runnable.RunnableTask
import app.util.AppUtils
import app.wrapper.TokenValue
import com.zalnotor.dfstudio.R
import com.zalnotor.dfstudio.galberio0.jobs.JobAdapter
import com.zalnotor.dfstudio.galberio0.jobs.JobPreviewViewHolder
import com.zalnotor.dfstudio.galberio0.jobs.JobItemViewHolder
import com.zalnotor.dfstudio.galberio0.tabs.Renrara
import com.zalnotor.dfstudio.galberio0.tabs.JobsTabFragment
import com.zalnotor.dfstudio.galberio0.tabs.QueueCountListener
import com.zalnotor.dfstudio.galberio0.tabs.RewardedAdButtonCallback
import com.zalnotor.dfstudio.galberio0.tabs.TabNavigationHome
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.RuntimeExecutionException
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.FirebaseApiNotAvailableException
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.StorageTask
import com.google.firebase.internal.api.FirebaseNoSignedInUserException
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.math.BigDecimal
import java.util.Date
import kotlin.jvm.internal.Ref
import kotlin.math.pow

/**
 * Completion listener shared by several callers; [caseId] selects which handling runs.
 */
class TaskCompletionHandler<T>(
    @JvmField val arg1: Any?,
    @JvmField val arg2: Any?,
    @JvmField val arg3: Any?,
    @JvmField val caseId: Int
) : OnCompleteListener<T> {

    /**
     * Builds the result-preview listener for case 4. The stored order puts options in arg1 and the
     * file in arg2, which is the reverse of the parameter order, and it matches the casts in that
     * branch.
     */
    constructor(
        resultFile: File,
        options: Ref.ObjectRef<*>,
        holder: JobPreviewViewHolder
    ) : this(
        options,
        resultFile,
        holder,
        4
    )

    /**
     * Every branch casts arg1 to arg3 to fixed types, so a listener built with arguments meant for
     * another caseId fails with ClassCastException at the first cast.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onComplete(task: Task<T>) {
        // Values 0 to 8 have their own branches, and any other caseId falls through to the
        // continuation branch at the end.
        when (caseId) {

            // Faceset thumbnail: downscale, show and cache to disk
            0 -> {
                // The shared ObjectRef lets the bounds-only options and the decode options be
                // swapped in one holder the caller also sees.
                val options = arg1 as Ref.ObjectRef<BitmapFactory.Options>
                val facesetFile = arg2 as File
                val holder = arg3 as FaceSetViewHolder
                // A failed download leaves the thumbnail and the cache file untouched.
                if (!task.isSuccessful) return
                try {
                    val bytes = task.result as ByteArray
                    // A bounds-only decode fills outWidth and outHeight without allocating pixels,
                    // so the sample size can be chosen before the real decode.
                    options.element = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options.element)
                    // Find the first ratio that brings the pixel count under the budget, then step back one
                    var ratio = 1.0
                    // Worked example for a 400x300 image (120000 pixels): ratio 2 gives 30000,
                    // ratio 3 gives 13333, and ratio 4 gives 7500, which ends the loop. Stepping
                    // back leaves 3, so the thumbnail keeps roughly 13000 pixels, just above the
                    // 10000 budget.
                    while (options.element!!.outWidth * options.element!!.outHeight * (1 / ratio.pow(2.0)) > 10000) {
                        ratio += 1.0
                    }
                    if (ratio > 1.0) ratio -= 1.0
                    facesetFile.absolutePath
                    options.element!!.outWidth
                    options.element!!.outHeight
                    // A fresh Options object is needed because the previous one still has
                    // inJustDecodeBounds set, and reusing it would return no bitmap.
                    options.element = BitmapFactory.Options()
                    options.element!!.inSampleSize = ratio.toInt()
                    val bitmap = BitmapFactory.decodeByteArray(
                        bytes,
                        0,
                        bytes.size,
                        options.element
                    )
                    // The image view gets the bitmap before it is written to disk, so a failure
                    // while writing still leaves the thumbnail visible.
                    holder.thumbnail.setImageBitmap(bitmap)
                    // The cached copy is re-encoded as JPEG at quality 90 from the downscaled
                    // bitmap, not from the downloaded bytes.
                    BufferedOutputStream(FileOutputStream(facesetFile)).use { fos ->
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos)
                        fos.flush()
                    }
                } catch (e: Exception) {
                    e.message
                    // Any failure while decoding or writing removes the cache file, so a partly
                    // written JPEG is not left behind. A failure during the delete itself is
                    // ignored.
                    try {
                        if (facesetFile.isFile) facesetFile.delete()
                    } catch (ex: Exception) {
                        ex.message
                    }
                }
            }

            // Auth and AppCheck headers for a Firestore call
            1 -> {
                val responder = arg2 as CallResponder
                // Headers are collected first and handed to the responder only once both tokens
                // have been handled. Either hard failure closes the call instead, and no headers
                // are sent.
                val headers = Metadata()

                // Auth token
                val authTask = arg1 as Task<String>
                // Only an unexpected auth error aborts the call. A missing Auth API or no
                // signed-in user lets the call go ahead without an authorization header.
                when {
                    authTask.isSuccessful -> {
                        val token = authTask.result
                        AppUtils.debug(
                            "FirestoreCallCredentials",
                            "Successfully fetched auth token."
                        )
                        // A successful task with a null token also goes ahead, without the header.
                        if (token != null) headers.put(GrpcHeaders.AUTHORIZATION_HEADER, "Bearer $token")
                    }

                    authTask.exception is FirebaseApiNotAvailableException ->
                        AppUtils.debug(
                            "FirestoreCallCredentials",
                            "Firebase Auth API not available, not using authentication."
                        )

                    authTask.exception is FirebaseNoSignedInUserException ->
                        AppUtils.debug(
                            "FirestoreCallCredentials",
                            "No user signed in, not using authentication."
                        )

                    else -> {
                        AppUtils.warn(
                            "FirestoreCallCredentials",
                            "Failed to get auth token: %s.",
                            authTask.exception
                        )
                        // Returning here skips the AppCheck step and onHeaders entirely, so the
                        // caller sees only the UNAUTHENTICATED close carrying the original
                        // exception as cause.
                        responder.close(StatusCodes.UNAUTHENTICATED.withCause(authTask.exception))
                        return
                    }
                }

                // App‑Check token
                val appCheckTask = arg3 as Task<String>
                if (appCheckTask.isSuccessful) {
                    val token = appCheckTask.result
                    // A successful but null or empty AppCheck token adds no header, yet the call
                    // still goes ahead.
                    if (!token.isNullOrEmpty()) {
                        AppUtils.debug(
                            "FirestoreCallCredentials",
                            "Successfully fetched AppCheck token."
                        )
                        headers.put(GrpcHeaders.APP_CHECK_HEADER, token)
                    }
                } else if (appCheckTask.exception is FirebaseApiNotAvailableException) {
                    AppUtils.debug(
                        "FirestoreCallCredentials",
                        "Firebase AppCheck API not available."
                    )
                } else {
                    AppUtils.warn(
                        "FirestoreCallCredentials",
                        "Failed to get AppCheck token: %s.",
                        appCheckTask.exception
                    )
                    // AppCheck failures other than an unavailable API also end the call, even when
                    // the auth header was already built.
                    responder.close(StatusCodes.UNAUTHENTICATED.withCause(appCheckTask.exception))
                    return
                }
                // Reached only when neither token failed hard. The headers may hold none, one or
                // both tokens.
                responder.onHeaders(headers)
            }

            // Start a created client call with the channel headers
            2 -> {
                val firestoreChannel = arg1 as FirestoreChannel
                // The one-element array is a shared mutable slot: ChannelCallback gets the same
                // array, so it can reach the call stored here.
                val clientCallHolder = arg2 as Array<ClientCall>
                val grpcCallback = arg3 as MergeCallback
                // Reads the result without checking isSuccessful, so a failed creation task throws
                // here instead of starting a call.
                val call = task.result as ClientCall
                clientCallHolder[0] = call
                val handler = ChannelCallback(firestoreChannel, grpcCallback, clientCallHolder)
                val headers = Metadata().apply {
                    put(FirestoreChannel.CLIENT_HEADER,
                        FirestoreChannel.clientLanguage + " fire/25.0.0 grpc/")
                    // The resource prefix is sent under both the prefix header and the params
                    // header.
                    put(FirestoreChannel.PREFIX_HEADER, firestoreChannel.resourcePrefix)
                    put(FirestoreChannel.PARAMS_HEADER, firestoreChannel.resourcePrefix)

                    // Heartbeat, user agent and app id headers
                    val metadataProvider = firestoreChannel.metadataProvider
                    // The heartbeat, user agent and app id headers are added only when a metadata
                    // provider exists and both its heartbeat and user-agent providers return
                    // non-null. If either is null, none of the three is sent.
                    if (metadataProvider != null) {
                        val credentials = metadataProvider as ChannelOptions
                        if (credentials.heartbeatProvider.get() != null &&
                            credentials.userAgentProvider.get() != null
                        ) {
                            // A heartbeat code of 0 adds no header. For example, code 2 is sent as
                            // the string "2".
                            val code = (credentials.heartbeatProvider.get() as TokenSourceImpl).heartbeat().code()
                            if (code != 0) put(ChannelOptions.HEARTBEAT_HEADER, code.toString())
                            put(ChannelOptions.USER_AGENT_HEADER, (credentials.userAgentProvider.get() as TokenValue).value())
                            credentials.appOptions?.let { appOptions ->
                                val appId = appOptions.appId
                                // An empty app id is left out rather than sent blank.
                                if (appId.isNotEmpty()) put(ChannelOptions.APP_ID_HEADER, appId)
                            }
                        }
                    }
                }
                // The call is started with the complete header set before any message is
                // requested. The runner registration and requestNext come after it, so they act on
                // a started call.
                call.start(handler, headers)
                (grpcCallback.runner as StreamRunner).register(RunnableTask(grpcCallback, 8))
                clientCallHolder[0].requestNext()
            }

            // Job download finished (adapter row)
            3 -> {
                // The holder and its progress bar belong to the adapter row that began the
                // download.
                val holder = arg1 as JobItemViewHolder
                val progressBar =
                    holder.progressBar
                val adapter = arg2 as JobAdapter
                val context = adapter.context
                val downloadRef = arg3 as StorageReference
                if (task.isSuccessful) {
                    try {
                        progressBar.visibility = View.VISIBLE
                        progressBar.setProgress(100, true)
                    } finally {
                        // The toast sits in finally, so it still shows if updating the progress
                        // bar throws.
                        Toast.makeText(context, "Download complete!", Toast.LENGTH_LONG).show()
                    }
                } else {
                    // On failure the branch only reads the path and the exception. The row shows
                    // no visible change.
                    downloadRef.path
                    task.exception
                }
                // The flag is cleared, and the row's download button unlocked, whether the
                // download succeeded or failed.
                adapter.tabNavigationJobs.downloadStarted = false
                holder.downloadButton.isEnabled = true
            }

            // Job result preview: save to disk, downscale and show
            4 -> {
                // Unlike case 0, the raw downloaded bytes are saved before decoding, so the file
                // on disk keeps full resolution whatever sample size is picked.
                val resultFile = arg2 as File
                val options = arg1 as Ref.ObjectRef<BitmapFactory.Options>
                val holder = arg3 as JobPreviewViewHolder
                // A failed task leaves the preview and the action button unchanged.
                if (task.isSuccessful) {
                    val bytes = task.result as ByteArray
                    FileOutputStream(resultFile).use { it.write(bytes) }
                    options.element = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeByteArray(task.result as ByteArray, 0, bytes.size, options.element)
                    // Find the first sample size that brings the pixel count under the budget, then step back one
                    var sampleSize = 1.0
                    // Worked example for 1920x1080 (2073600 pixels): sample size 2 gives 518400,
                    // which is under 600000, so the loop stops at 2. Stepping back gives 1, and
                    // the preview decodes at full size.
                    while (options.element!!.outWidth * options.element!!.outHeight * (1 / sampleSize.pow(2.0)) > 600000) {
                        sampleSize += 1.0
                    }
                    if (sampleSize > 1.0) sampleSize -= 1.0
                    options.element!!.outWidth
                    // A new Options object replaces the bounds-only one, so this decode produces
                    // pixels using only the chosen inSampleSize.
                    options.element = BitmapFactory.Options().apply {
                        inSampleSize = sampleSize.toInt()
                    }
                    val bitmap = BitmapFactory.decodeByteArray(
                        task.result as ByteArray,
                        0,
                        bytes.size,
                        options.element
                    )
                    // A holder rebound to another image meanwhile is left as it is.
                    if (holder.thumbnail.tag == resultFile.name) {
                        holder.thumbnail.setImageBitmap(bitmap)
                        // The action button appears only after the preview bitmap has been set.
                        holder.actionButton.visibility = View.VISIBLE
                    }
                }
            }

            // Rewarded ad count for the user: update the ad button and load an ad if allowed
            5 -> {
                val activity = arg1 as Renrara
                // A null snapshot or null document list counts as zero documents.
                val snapshot = if (task.isSuccessful) task.result as QuerySnapshot? else null
                val docs = snapshot?.documents
                // The number of matching documents is stored on the host activity and compared
                // with maxRetries on the next line. For example, with maxRetries 5, a fifth
                // document switches the button to the no-ads state.
                activity.studioMasterActivity.adRetryCount = docs?.size ?: 0
                val button = arg2 as Button?
                if (activity.studioMasterActivity.adRetryCount >= activity.studioMasterActivity.maxRetries) {
                    // Once at or over the limit, no ad is loaded and the in-flight flag is
                    // cleared. The button, when present, only changes its text.
                    activity.adRequestInFlight = false
                    if (button != null) {
                        try {
                            // Each label comes from a string resource, and the literal in the
                            // catch block is used only when that lookup throws.
                            button.text = activity.getString(R.string.noads)
                        } catch (e: Exception) {
                            button.text = "No Ads"
                        }
                    }
                } else {
                    if (button != null) {
                        try {
                            button.text = activity.getString(R.string.loadingads)
                        } catch (e: Exception) {
                            button.text = "Loading Ads..."
                        }
                        // The button stays disabled while an ad may be loading. It is enabled
                        // again only in the branch where an ad already exists.
                        button.isEnabled = false
                    }
                    val userId = arg3 as String
                    // A new rewarded ad is requested only when none is cached on the host. The
                    // load callback receives the button, the activity and the user id so it can
                    // finish the button update itself.
                    if (activity.studioMasterActivity.rewardedAd == null) {
                        val requestConfig = AdRequest.Builder()
                            .build()
                        RewardedAd.load(
                            activity.studioMasterActivity,
                            activity.studioMasterActivity.adUnitId,
                            requestConfig,
                            RewardedAdButtonCallback(button, activity, userId)
                        )
                    } else {
                        if (button != null) {
                            try {
                                button.text = activity.getString(R.string.watchads)
                            } catch (e: Exception) {
                                button.text = "Watch Ad"
                            }
                            button.isEnabled = true
                        }
                    }
                    // The user id is recorded whenever the count is under the limit, whether an ad
                    // was loaded or reused.
                    activity.setRewardAdUserId(userId)
                }
            }

            // Queue info loaded: fetch the queue limits next
            6 -> {
                val activity = arg1 as Renrara
                // A failed lookup stops the chain: no limits are fetched and both text views stay
                // as they were.
                if (task.isSuccessful) {
                    val doc = task.result as DocumentSnapshot
                    val smallQueue = DocumentFields.getInt(doc, "smallQueue")
                    val imageQueue = DocumentFields.getInt(doc, "imageQueue")
                    // The second read is chained from here, and QueueCountListener receives both
                    // text views and the two values taken from the first document.
                    activity.firestore.collection("application")
                        .document("queueLimits").get()
                        .addOnCompleteListener(
                            QueueCountListener(
                                arg2 as TextView,
                                imageQueue,
                                smallQueue,
                                arg3 as TextView
                            )
                        )
                }
            }

            // Active jobs of other users on the machines
            7 -> {
                val activity = arg1 as TabNavigationHome
                val localUserCount = arg2 as Ref.IntRef
                val container = arg3 as LinearLayout
                val snapshot =
                    if (activity.view != null && task.isSuccessful) task.result as QuerySnapshot? else null
                val docs = snapshot?.documents
                docs?.size
                if (docs != null && !docs.isEmpty()) {
                    for (doc in docs) {
                        // lastActivity is parsed through BigDecimal, so a fractional value such as
                        // 1000.7 truncates to 1000. A timestamp in the future is clamped to the
                        // current second.
                        var lastActivity = BigDecimal(doc.get("lastActivity").toString()).toInt()
                        if (lastActivity > Timestamp(Date()).seconds) lastActivity =
                            Timestamp(Date()).seconds.toInt()
                        // Elapsed time is lastActivity minus startedTime, floored at zero. For
                        // example, a start of 940 and a last activity of 1000 give 60 seconds.
                        var elapsed = lastActivity - doc.get("startedTime").toString().toInt()
                        if (elapsed < 0) elapsed = 0
                        val jobId = doc.get("jobId").toString()
                        val jobType = doc.get("jobType").toString()
                        val uploadType = doc.get("uploadType").toString()
                        val itemUserId = doc.get("userId").toString()
                        val currentUser = activity.currentUser
                        val currentUserId =
                            if (currentUser != null) (currentUser as FirebaseUser).uid else null
                        // For another user's job, the counter first goes up by one. The check
                        // below takes it back down when that job is stale, so a fresh job adds one
                        // and a stale one nets zero.
                        if (currentUserId != itemUserId) {
                            localUserCount.element = localUserCount.element + 1
                        }
                        // Own jobs and jobs idle for 90 seconds or more are not listed
                        if ((currentUserId == itemUserId) || (Timestamp(Date()).seconds - lastActivity >= 90)) {
                            // Staleness is measured from the clamped lastActivity. For example,
                            // with the current time at 1100 and a last activity of 1000, the gap
                            // of 100 is at least 90, so the row is skipped.
                            localUserCount.element = localUserCount.element - 1
                        } else {
                            val inflater = activity.layoutInflater
                            val jobItemBinding = JobItemBinding.inflate(inflater, container)
                            // The row is appended at the end of the container, so rows follow the
                            // order of the query results.
                            container.addView(jobItemBinding.root, container.childCount)
                            if (activity.view != null) {
                                var msg = ""
                                // jobType is checked before uploadType. A job matching neither
                                // gets an empty label, and the title becomes just " (jobId)".
                                when {
                                    jobType == "upscale" -> msg = "Upscale Images"
                                    jobType == "facesetExtract" -> msg = "Faceset"
                                    uploadType == "multipleImage" -> msg = "Galberio Images"
                                    uploadType == "singleVideoSmall" -> msg = "Galberio Video(Small)"
                                    uploadType == "singleVideo" -> msg = "Galberio Video(Medium)"
                                    uploadType == "singleVideoLarge" -> msg = "Galberio Video(Large)"
                                }
                                msg += " ($jobId)"
                                jobItemBinding.titleText.text = msg
                                jobItemBinding.timeText.text = TabNavigationHome.formatDuration(elapsed)
                                jobItemBinding.thumbnail.visibility = View.GONE
                                jobItemBinding.statusText.visibility = View.VISIBLE
                                jobItemBinding.statusText.text = "Processing..."
                                jobItemBinding.timeText.visibility = View.VISIBLE
                                jobItemBinding.outputText.visibility = View.GONE
                                jobItemBinding.progressView.visibility = View.VISIBLE
                                // Every stage section is hidden, so other users' rows show only
                                // the title, elapsed time, status text and progress indicator.
                                for (stage in arrayOf(
                                    "frameExtraction",
                                    "training",
                                    "conversion",
                                    "merge"
                                )) TabNavigationHome.hideStageViews(
                                    jobItemBinding,
                                    stage
                                )
                            }
                            container.childCount
                        }
                    }
                }
                // Any failure while writing the count label is ignored, and the rows already added
                // stay in place.
                try {
                    (activity.binding.activeJobCount as TextView).text = localUserCount.element.toString()
                } catch (e: Exception) {
                }
            }

            // Job download finished (jobs tab)
            8 -> {
                val activity = arg1 as JobsTabFragment
                val position = arg2 as Int
                val downloadRef = arg3 as StorageReference
                // Success marks the row at the given position as 100% complete and always shows a
                // toast. Failure only reads the path and the exception message.
                if (task.isSuccessful) {
                    try {
                        val recyclerView = activity.binding.recyclerJobs as RecyclerView?
                        if (recyclerView != null) {
                            // The position is the row's adapter position; a row scrolled out of
                            // view has no holder and is left as it is.
                            recyclerView.findViewHolderForAdapterPosition(position)?.itemView?.findViewById<ProgressBar>(2131296912)?.visibility = View.VISIBLE
                            (activity.binding.recyclerJobs as RecyclerView).findViewHolderForAdapterPosition(position)?.itemView
                                ?.findViewById<ProgressBar>(2131296912)?.setProgress(100, true)
                        }
                    } finally {
                        // As in case 3, the toast sits in finally, so it still shows if the row
                        // lookup or the progress update throws.
                        Toast.makeText(activity.context, "Download complete!", Toast.LENGTH_LONG)
                            .show()
                    }
                } else {
                    downloadRef.path
                    task.exception?.message
                }
                // The fragment's flag is cleared after both outcomes, in the same way case 3
                // clears the adapter owner's flag.
                activity.downloadStarted = false
            }

            // Continuation chained onto a storage task
            else -> {
                // This branch adapts a finished storage task to the Tasks API: the continuation's
                // return value, or its failure, completes the supplied TaskCompletionSource.
                val storageTask = arg1 as StorageTask<*>
                val continuation = arg2 as Continuation<Any?, Any?>
                val completionSource = arg3 as TaskCompletionSource<Any?>
                var result: Any? = null
                try {
                    // The continuation gets the finished storage task itself, so it decides
                    // whether to read the result or rethrow the failure.
                    result = continuation.then(storageTask as Task<Any?>)
                } catch (e: RuntimeExecutionException) {
                    // A RuntimeExecutionException wrapping an Exception is unwrapped, so the
                    // source fails with the original cause. Otherwise the wrapper itself is used.
                    if (e.cause is Exception) {
                        completionSource.setException(e.cause as Exception)
                    } else {
                        completionSource.setException(e)
                    }
                    return
                } catch (e: Exception) {
                    completionSource.setException(e)
                    return
                }
                // The continuation may already have completed the source, and setting a result on
                // a completed TaskCompletionSource throws. So the result is set only while the
                // source is still pending.
                if (!completionSource.getTask().isComplete) {
                    completionSource.setResult(result)
                }
            }
        }
    }
}
