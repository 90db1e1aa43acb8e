/*
 * Runs image face-swap jobs for one user against Firestore, Firebase Storage and a cloud function.
 * It uploads the source image, asks the function to create a job, and polls until the job document
 * appears. It also lists and orders the user's jobs, estimates the wait in the shared queue, and
 * downloads the swapped result. Most results and errors go out through the MutableLiveData fields
 * rather than return values. downloadSwappedImage and sendCreateJobRequest share the networkBusy
 * flag, so only one of their network sequences runs at a time; each resets the flag before its
 * normal returns.
 */
package com.zalnotor.dfstudio.galberio1.swapdevice

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import com.zalnotor.dfstudio.galberio1.FaceModel
import com.google.android.gms.tasks.Task
import com.google.firebase.Timestamp
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.storage.FileDownloadTask
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import app.auth.UserRequestHelper
import org.json.JSONObject
import com.zalnotor.dfstudio.galberio1.v6.V6SwapOnlineManager as TimeFormatter
import com.zalnotor.dfstudio.galberio1.v6.putEstimatedTimeIntoTextView
import java.io.File
import java.util.Date

/**
 * All Firestore and Storage paths are built under users/{userId}, so one instance serves exactly
 * one user.
 */
class V6SwapImageOnlineManager(
    val context: Context,
    val scope: CoroutineScope,
    val userId: String
) {

    /**
     * removeJob passes the index of the removed job to this; it may be null.
     */
    var jobListAdapter: JobListAdapter? = null
    var networkBusy = false
    var isChecking = false
    /**
     * Set true at the start of loadJobs and false at its end, so a call made while a load is
     * running returns at once.
     */
    var jobsLoaded = false
    /**
     * Sent as originalImageFileName; while it is empty, sendCreateJobRequest refuses to create a
     * job.
     */
    var originalFileName = ""
    val errorMessage = MutableLiveData<String>()
    val createdJob = MutableLiveData<DocumentSnapshot?>()
    val pendingStatus = MutableLiveData<String?>()
    val jobIdLiveData = MutableLiveData<String?>()
    val uploadState = MutableLiveData<String?>()
    val downloadProgress = MutableLiveData<Double>()
    val swapResult = MutableLiveData<Double>()
    val jobError = MutableLiveData<Double>()
    val videoFilesDir = File(context.filesDir, "video_deepfake_files")
    /**
     * loadJobs orders it newest queuedTime first; removeJob edits it in place and then reassigns
     * it.
     */
    val jobs = MutableLiveData<MutableList<DocumentSnapshot>>(ArrayList())
    /**
     * Refers to the same LiveData object as jobs, not a copy.
     */
    val jobsView = jobs
    /**
     * Keyed by job document id, the same key removeJob uses.
     */
    val jobListeners = MutableLiveData<HashMap<String, ListenerRegistration>>(HashMap())
    val queueTime = MutableLiveData<DocumentSnapshot?>()
    val queuePosition = MutableLiveData<DocumentSnapshot?>()
    /**
     * Seconds of wait counted per queued job, and also the length of the estimate cache window.
     */
    val queueSpacing = 10;
    // Queue estimates are fetched again at most once per queueSpacing seconds.
    var lastEstimateTime: Long = Timestamp(Date()).seconds - queueSpacing - 1
    /**
     * Wait in seconds for the whole fetched queue, returned when no model id is given or the model
     * is not found.
     */
    var queueEstimate: Int = queueSpacing
    /**
     * Maps a faceModelId to its estimated wait in seconds.
     */
    val positionCache = HashMap<String, Int>()
    val jobUpdates = MutableLiveData<QuerySnapshot?>()
    val downloadResult = MutableLiveData<Bitmap?>()
    val pendingJob = MutableLiveData<Boolean>()
    /**
     * A followed job that has ended (TrainingJobSnapshotListener 0 posts its snapshot).
     */
    val endedJob = MutableLiveData<DocumentSnapshot?>()
    /**
     * The device page's last swapped image, which its save button writes out.
     */
    val swappedImage = MutableLiveData<Bitmap?>()

    // Other names the image-swap pages use for the members above: the picked image (inputImage),
    // the device result (resultImage), the status text, the job list the adapter shows, and the
    // flag, set by an earned reward, that keeps the ad option open.
    val inputImage get() = downloadResult
    val resultImage get() = swappedImage
    val statusMessage get() = uploadState
    val workTypes get() = jobsView
    var keepAdButtonsEnabled: Boolean
        get() = isChecking
        set(value) { isChecking = value }

    /**
     * Writes the queue estimate for the face model into textView once it is known (a job row's
     * badge).
     */
    fun putEstimatedTimeIntoTextView(context: Context, faceModelId: String, textView: TextView) {
        scope.launch { putEstimatedTimeIntoTextView(faceModelId, textView) }
    }

    /**
     * Returns true if the file was downloaded or is already on disk, and null when busy, when the
     * storage metadata cannot be read, or when the download fails; it never returns false.
     */
    suspend fun downloadSwappedImage(job: DocumentSnapshot, imgFile: File): Boolean? {
        if (this.networkBusy) {
            this.errorMessage.postValue("Network busy...")
            return null
        }
        this.networkBusy = true
        // A missing field becomes the text "null" in the storage path.
        val imageFileName = "${job.get("imageFileName")}"
        val imageRef = FirebaseStorage.getInstance().reference
            .child("users/${userId}/swapImageJobs/${job.id}/${imageFileName}_swapped.jpg")
        val metadata = try {
            imageRef.metadata.await()
        } catch (e: StorageException) {
            null
        }
        if (metadata == null) {
            this.networkBusy = false
            this.errorMessage.postValue("Network error...")
            return null
        }
        val updatedTime = metadata.updatedTimeMillis
        val fileExists = imgFile.exists() && imgFile.isFile
        // A local file counts as downloaded only when it is not older than the remote one and
        // has its size.
        if ((imgFile.lastModified() / 1000).toInt() >= (updatedTime / 1000).toInt()) {
            imgFile.length()
        }
        // An existing local file is reported as 100 percent done without any transfer.
        if (fileExists && (imgFile.lastModified() / 1000).toInt() >= (updatedTime / 1000).toInt() && imgFile.length() == metadata.sizeBytes) {
            this.networkBusy = false
            this.downloadProgress.postValue(100.0)
            return true
        }
        // Streams the remote bytes straight into imgFile, replacing its contents.
        val downloadTask = imageRef.getStream { _, stream ->
            imgFile.outputStream().use { stream.copyTo(it) }
        }
        downloadTask.addOnProgressListener {
            // Percentage of bytes moved; for example, 512 of 2048 bytes posts 25.0.
            this.downloadProgress.postValue((100.0 * it.bytesTransferred) / it.totalByteCount)
        }
        try {
            downloadTask.await()
        } catch (e: Exception) {
            // the task's failure is reported below
        }
        this.networkBusy = false
        if (downloadTask.isSuccessful) {
            this.downloadProgress.postValue(100.0)
            return true
        }
        this.downloadProgress.postValue(0.0)
        this.errorMessage.postValue("Download failed")
        return null
    }

    /**
     * The argument is used as a document id in the user's job collection; sendCreateJobRequest
     * passes the job id returned by the function. Returns null if no such document exists.
     */
    suspend fun getSwapImageJob(faceModelId: String): DocumentSnapshot? {
        val task = this.getJobsCollection()
            .document(faceModelId)
            .get();
        val snapshot = task.await();
        if (!snapshot.exists()) return null;
        return snapshot;
    }

    /**
     * A started job takes precedence over a queued one, which costs up to two lookups.
     */
    suspend fun getActiveJob(faceModelId: String): DocumentSnapshot? {
        val startedJob = this.getSwapImageJob(faceModelId, "started")
        if (startedJob != null) return startedJob;
        val queuedJob = this.getSwapImageJob(faceModelId, "queued")
        if (queuedJob != null) return queuedJob;
        return null;
    }

    /**
     * Reads the shared global collection, not the user's, and returns the 25 oldest queued jobs,
     * or null on any failure.
     */
    suspend fun getQueuedJobs(): List<DocumentSnapshot>? {
        val task = FirebaseFirestore.getInstance().collection("swapImageJobs")
            .whereEqualTo("jobStatus", "queued")
            .orderBy("queuedTime", Query.Direction.ASCENDING)
            .limit(25)
            .get()
        try {
            task.await();
            val snapshots = task.result.documents;
            return snapshots;
        } catch (e: Exception) {
            return null;
        }
    }

    /**
     * The job at index i of the fetched queue waits (i+1)*queueSpacing seconds, and the whole
     * queue waits (n+1)*queueSpacing. For example, with spacing 10 and three queued jobs, a model
     * at index 1 gets 20 and queueEstimate becomes 40. A model not in the list falls back to 40,
     * and at most 25 jobs are counted.
     */
    suspend fun getEstimatedSwappingQueueFormattedTime(faceModelId: String): String? {
        val rightNow = Timestamp(Date()).seconds
        if (
            (rightNow < lastEstimateTime + queueSpacing) &&
            (faceModelId == "" || faceModelId in positionCache)
        ) {
            if (faceModelId != "")
                return TimeFormatter.formatTime(
                    positionCache.getOrDefault(
                        faceModelId,
                        queueEstimate
                    )
                )
            else {
                return TimeFormatter.formatTime(queueEstimate)
            }
        }
        // Stamping before the query means a failed fetch also holds off refetching for
        // queueSpacing seconds.
        lastEstimateTime = Timestamp(Date()).seconds;
        val jobsList = this.getQueuedJobs();
        if (jobsList == null) {
            // On failure the estimate resets to one spacing and the caller gets null.
            queueEstimate = queueSpacing;
            return null;
        }
        var spacer = queueSpacing;
        positionCache.remove(faceModelId)
        for (job in jobsList) {
            val itrs = job.get("faceModelId")
            // An empty id is never cached; only a model found in the fetched queue gets a cache
            // entry.
            if (faceModelId.isNotEmpty() && itrs == faceModelId) {
                positionCache[faceModelId] = spacer;
            }
            spacer += queueSpacing
        }
        lastEstimateTime = Timestamp(Date()).seconds;
        queueEstimate = spacer;
        if (faceModelId != "")
            return TimeFormatter.formatTime(
                positionCache.getOrDefault(
                    faceModelId,
                    queueEstimate
                )
            )
        else {
            return TimeFormatter.formatTime(queueEstimate)
        }
    }

    /**
     * Finds one of the model's jobs with the given status. For any status other than idle, the job
     * also counts only if swapImageJobs/{userId}_{jobId} exists in the global collection;
     * otherwise the result is null.
     */
    suspend fun getSwapImageJob(faceModelId: String, swapImageJobStatus: String)
            : DocumentSnapshot? {
        val task = this.getJobsCollection()
            .whereEqualTo("faceModelId", faceModelId)
            .whereEqualTo("jobStatus", swapImageJobStatus)
            .limit(1)
            .get()
        val snapshots = task.await();
        if (snapshots.isEmpty || snapshots.documents.isEmpty()) return null;
        if (swapImageJobStatus in listOf("idle")) return snapshots.documents[0]
        val snapshot = snapshots.documents[0];
        val task2 = FirebaseFirestore.getInstance().document("swapImageJobs/${userId}_${snapshot.id}").get();
        val snap2 = task2.await();
        if (!snap2.exists()) return null;
        return snapshot;
    }

    fun getJobsCollection(): CollectionReference {
        return FirebaseFirestore.getInstance().collection("users/${userId}/swapImageJobs")
    }

    /**
     * Removes any previous listener for each returned job and attaches a snapshot listener, which
     * logs and hands the update to TrainingJobSnapshotListener 0, to queued and started jobs.
     * Then it orders the jobs by queuedTime, newest first,
     * and publishes both the list and the new listener map.
     */
    suspend fun loadJobs() {

        if (this.jobsLoaded) return;
        jobsLoaded = true;
        val task = this.getJobsCollection().whereIn("jobStatus",
            listOf(
                "queued",
                "started",
                "ended",
            )
        ).get()
        val query = task.await();
        val mostRecentJobs = ArrayList<DocumentSnapshot>()
        val newJobListeners = HashMap<String, ListenerRegistration>()
        for (documentSnapshot in query.documents) {
            mostRecentJobs.add(documentSnapshot)
            val status = "${documentSnapshot.get("jobStatus")}"
            val swapImageJobRef = documentSnapshot.id;
            // The old listener is removed before the status check, so ended jobs end up with no
            // listener.
            val currentListeners = jobListeners.value
            if (currentListeners != null && currentListeners.containsKey(swapImageJobRef)) {
                val existingListener = currentListeners[swapImageJobRef]
                existingListener?.remove()
            }
            if (status != "queued" && status != "started") continue;
            try {
                val jobReference = documentSnapshot.reference
                newJobListeners[swapImageJobRef] = jobReference
                    .addSnapshotListener { snapshot, e ->
                        if (snapshot != null && snapshot.exists()) {
                            Log.e("Deepfake", "got snapshot update for ${snapshot.id}")
                        } else {
                            Log.e("Deepfake", "got empty snapshot for ${jobReference.id}")
                        }
                        TrainingJobSnapshotListener(0, jobReference, this@V6SwapImageOnlineManager).onEvent(snapshot, e)
                    }
            } catch (e: Exception) {
                // the job is kept without a listener
            }
        }
        // Selection sort by queuedTime, newest first.
        val sortedSwapJobs = ArrayList<DocumentSnapshot>()
        val jobCount = mostRecentJobs.size
        while (sortedSwapJobs.size < jobCount) {
            var earliestTime = -1
            var idx = 0
            var selectedIdx = -1;
            mostRecentJobs.forEach { snp ->
                val time = "${snp.get("queuedTime")}".toDouble().toInt()
                if (earliestTime == -1 || time > earliestTime) {
                    earliestTime = time
                    selectedIdx = idx;
                }
                idx++
            };
            sortedSwapJobs.add(mostRecentJobs[selectedIdx])
            mostRecentJobs.removeAt(selectedIdx)
        }
        this.jobs.value = sortedSwapJobs;
        this.jobListeners.value = newJobListeners
        // Clearing the flag here lets a later call reload the list.
        this.jobsLoaded = false;
    }

    /**
     * Removes the job from the list in place and notifies observers and, when the job was found,
     * the adapter. The listener is removed but its map entry is kept.
     */
    fun removeJob(jobId: String) {

        val jobs = jobs.value
        if (jobs != null) {
            val jobIndex = jobs.indexOfFirst { it.id == jobId }
            if (jobIndex != -1) {
                jobs.removeAt(jobIndex)
                // Reassigning the same list makes LiveData notify observers of the in-place
                // change.
                this.jobs.value = this.jobs.value
            }
            if (jobIndex != -1) jobListAdapter?.notifyItemRemoved(jobIndex)
        }

        // Remove corresponding listener
        val jobListeners = jobListeners.value
        if (jobListeners != null) {
            val listener = jobListeners[jobId]
            listener?.remove()
        }
        this.jobListeners.value = this.jobListeners.value
    }


    /**
     * The steps run in order: the guard checks, marking the network busy, refusing if the model
     * already has a started or queued job, uploading the image, calling the function, and polling.
     * createdJob receives the job document, or null after any failure.
     */
    suspend fun sendCreateJobRequest(
        model: FaceModel,
        createdFromAd: Boolean,
        imgFile: File,
    ) {

        if (this.networkBusy) {
            this.errorMessage.postValue("Network busy..."); this.createdJob.postValue(null); return;
        }
        if (this.originalFileName == "") {
            this.errorMessage.postValue("File error..."); this.createdJob.postValue(null); return;
        }
        // A model with zero iterations is refused.
        if (model.iterations == 0) {
            this.errorMessage.postValue("Requires online training to swap online");
            this.createdJob.postValue(null); return;
        }

        val requestParams = HashMap<String, Any>();
        requestParams["faceModelId"] = model.faceModelId;
        requestParams["isPretrain"] = model.isPretrain;
        requestParams["resolution"] = model.resolution;
        requestParams["createdFromAd"] = createdFromAd;
        requestParams["originalImageFileName"] = this.originalFileName;
        requestParams["imageFileName"] = imgFile.name;
        requestParams["faceModelName"] = model.faceModelName;

        this.networkBusy = true
        val activeJob = this.getActiveJob(model.faceModelId);
        if (activeJob != null) {
            this.networkBusy = false;
            this.createdJob.postValue(null);
            this.errorMessage.postValue("A job is still active with this checkpoint")
            return;
        }

        // Uploads to users/{userId}/faceModels/{faceModelId}/{file name}; the same name goes out
        // as imageFileName.
        val success = uploadImage(model, imgFile);
        if (!success) {
            this.networkBusy = false; this.createdJob.postValue(null);
            this.errorMessage.postValue("Network error");
            return;
        }

        val helper = UserRequestHelper.getInstance(context)
        val json = helper.requestWithUser(
            "https://functions.example/swappingJob-createSwapImageJob",
            "",
            requestParams
        ) as JSONObject?;
        json.toString()
        if (json == null) {
            this.createdJob.postValue(null);
            this.errorMessage.postValue("Network error");
            this.networkBusy = false;
            return;
        }

        // Only a value equal to the Int 0 counts as success.
        val hasErr = json.get("error")
        if (hasErr != 0) {
            this.createdJob.postValue(null);
            this.errorMessage.postValue("Network error");
            val errCode = hasErr.toString();
            val message = json.getString("message");
            this.networkBusy = false;
            return;
        }

        // On success, the message field holds the new job's document id.
        val swapJobId = json.get("message").toString()
        var swapJob = this.getSwapImageJob(swapJobId)
        // Checks every second, for up to a minute, until the job document exists.
        var polls = 0
        while (swapJob == null && polls++ < 60) {
            delay(1000);
            swapJob = this.getSwapImageJob(swapJobId);
        }

        if (swapJob == null) this.errorMessage.postValue("Network error")
        this.createdJob.postValue(swapJob);
        this.networkBusy = false;
    }

    /**
     * Returns false at once if the file is missing; otherwise it waits for the upload and returns
     * whether it succeeded. Progress and failure are passed to onProgressRefimg.
     */
    suspend fun uploadImage(model: FaceModel, refImg: File): Boolean {
        if (!refImg.exists()) return false;
        val storageRef = FirebaseStorage.getInstance().reference
        val file = refImg.name;
        val imageRef = storageRef.child("users/${userId}/faceModels/${model.faceModelId}/$file");

        val uploadTask = imageRef.putStream(refImg.inputStream())
            .addOnProgressListener {
                onProgressRefimg(refImg, (100.0 * it.bytesTransferred) / it.totalByteCount)
            }.addOnSuccessListener {
            }.addOnFailureListener {
                onProgressRefimg(refImg, 0.0)
            }
        try {
            uploadTask.await()
        } catch (e: Exception) {
            return false
        }
        return uploadTask.isSuccessful

    }

    private fun onProgressRefimg(refImg: File, progress: Double) {
    }
}

// The image-swap classes' other names for the view model's V6SwapImageOnlineManager, which holds
// the image-swap state (picked image, device result, online jobs).
val V6DeepfakeStudio.onlineManager get() = faceSetManager
val V6DeepfakeStudio.imageOnlineManager get() = faceSetManager
val V6DeepfakeStudio.swapState get() = faceSetManager
val V6DeepfakeStudio.v6ImageSwapper get() = faceSetManager
