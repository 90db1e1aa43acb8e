/*
 * Runs one user's online face-swap jobs against Firebase: it uploads the source video to Storage,
 * asks a cloud function to create a swap job, polls Firestore until the job document appears,
 * watches running jobs with snapshot listeners, estimates queue wait and downloads the swapped
 * video. Results and errors go out through the MutableLiveData fields rather than return values.
 * The isBusy flag keeps the create and download flows from overlapping, and every exit path of
 * those flows clears it again. The queue estimate is cached in queuePosition, queueEstimate and
 * queueTimeByFace between calls. loadSwapVideoJobs fills swapJobs and jobListeners, which
 * removeJob later edits in place.
 */
package com.zalnotor.dfstudio.galberio1.v6

import android.content.Context
import androidx.lifecycle.MutableLiveData
import app.auth.UserRequestHelper
import app.galberio.VideoSwapSettings
import com.zalnotor.dfstudio.galberio1.FaceModel
import com.google.firebase.Timestamp
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import android.util.Log
import android.widget.TextView
import com.zalnotor.dfstudio.galberio1.swapdevice.DownloadFailureListener
import com.zalnotor.dfstudio.galberio1.swapdevice.DownloadProgressCallback
import com.zalnotor.dfstudio.galberio1.swapdevice.FileDownloadHandler
import com.zalnotor.dfstudio.galberio1.swapdevice.FunctionListenerAdapter
import com.zalnotor.dfstudio.galberio1.swapdevice.JobListAdapter as FacesetAdapter
import com.zalnotor.dfstudio.galberio1.swapdevice.SuccessListenerAdapter
import com.zalnotor.dfstudio.galberio1.swapdevice.TrainingJobSnapshotListener as FirestoreListener2
import com.zalnotor.dfstudio.galberio1.swapdevice.UploadProgressCallback
import kotlinx.coroutines.launch
import com.google.firebase.firestore.Query
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileInputStream
import java.util.Date

class V6SwapOnlineManager(
    val context: Context,
    val scope: CoroutineScope,
    val userId: String
) {

    private val localStorage: VideoSwapSettings
    private var queuePosition = 0
    /**
     * Set 11 seconds in the past, so the first formatTimeAhead call already passes the
     * queueSpacing (10 s) age check and queries the queue.
     */
    private var queueEstimate = Timestamp(Date()).seconds - 10 - 1
    private var isReady = false
    @JvmField
    val queueSpacing = 10

    /**
     * Credits an online video swap costs (SwapOnlineClickListener's credits option).
     */
    fun getQueueSpacing() = queueSpacing
    /**
     * Set by sendCreateJobRequest and downloadSwappedVideo; a second call made while it is true
     * posts "Network busy..." and returns at once.
     */
    var isBusy = false
    val queueTimeByFace = HashMap<String, Int>()
    private var isLoadingJobs = false
    var queueListener: FacesetAdapter? = null

    val errorMessage = MutableLiveData<String>()
    val jobResult = MutableLiveData<DocumentSnapshot?>()
    val downloadState = MutableLiveData<String>()
    val uploadState = MutableLiveData<Boolean>()
    val jobStatus = MutableLiveData<String>()
    /**
     * These "View" fields are the same LiveData objects as the ones they are assigned from, not
     * separate read-only copies.
     */
    val jobStatusView = jobStatus
    val progress = MutableLiveData<Double>()
    val progressView = progress
    val queueInfo = MutableLiveData<Double>()
    val queueInfoView = queueInfo
    val swapResult = MutableLiveData<Double>()
    val swapResultView = swapResult
    val queueEstimateLive = MutableLiveData<String>()
    val swapJobs = MutableLiveData<MutableList<DocumentSnapshot>>(mutableListOf())
    val swapJobsView = swapJobs
    val jobListeners = MutableLiveData<HashMap<String, ListenerRegistration>>(hashMapOf())
    val downloadedVideo = MutableLiveData<String?>()
    val faceModelState = MutableLiveData<String>()

    init {
        localStorage = VideoSwapSettings(context)
    }

    /**
     * Returns true when the file was downloaded or already exists locally, and null on busy,
     * metadata or download failure; it never returns false.
     */
    suspend fun downloadSwappedVideo(snapshot: DocumentSnapshot, file: File): Boolean? {
        if (isBusy) {
            errorMessage.postValue("Network busy...")
            return null
        }
            isBusy = true
            val croppedFileName = snapshot.get("croppedSourceFileName").toString()
            // The remote name is the job's croppedSourceFileName with "_swapped.mp4" appended,
            // under that job's document id.
            val path = "users/$userId/swapVideoJobs/${snapshot.id}/${croppedFileName}_swapped.mp4"
            val swappedRef = FirebaseStorage.getInstance().reference
                .child(path)

            val metadata = try {
                // Fetching metadata first confirms that the swapped file exists remotely before
                // any stream is opened; a StorageException turns into null here.
                swappedRef.metadata.await()
            } catch (e: StorageException) {
                e.message
                null
            }
            if (metadata == null) {
                isBusy = false
                errorMessage.postValue("Network error...")
                return null
            }
            val remoteSize = metadata.sizeBytes
            // A missing local file, or one older than the remote file or of another size, is downloaded
            val downloadRequired = !file.exists() || !file.isFile
            val localSize = if ((file.lastModified() / 1000).toInt() >= (metadata.updatedTimeMillis / 1000).toInt()) file.length() else 0L
            if (downloadRequired || localSize != remoteSize) {
                val task = swappedRef.getStream(FileDownloadHandler(3, file, this))
                task.addOnProgressListener(FunctionListenerAdapter(4, DownloadProgressCallback(this, 0)))
                try {
                    task.await()
                } catch (e: Exception) {
                    e.message
                }
                isBusy = false
                if (task.isSuccessful) {
                    progress.postValue(100.0)
                    return true
                }
                progress.postValue(0.0)
                errorMessage.postValue("Download failed")
                return null
            }

        isBusy = false
        progress.postValue(100.0)
        return true
    }
    suspend fun getActiveJob(faceModelId: String): DocumentSnapshot? {
        return getSwapVideoJob(faceModelId, "started") ?: getSwapVideoJob(faceModelId, "queued")
    }

    companion object {
    /**
     * Splits seconds into zero-padded h:mm:ss, e.g. 3725 gives hour 1, then 125 s left gives
     * minute 2 and 5 s, so "01:02:05".
     */
    @JvmStatic
    fun formatTime(sec: Int): String {
        var seconds = sec
        val hour = Math.floor(seconds / 60.0 / 60.0)
        seconds -= (60 * 60) * hour.toInt()
        val minute = Math.floor(seconds / 60.0)
        seconds -= 60 * minute.toInt()
        return String.format("%s:%02d:%02d", hour.toInt().toString().padStart(2, '0'), minute.toInt(),
            seconds
        )
    }
    }

    // Estimated waiting time in the swapping queue, refreshed at most every queueSpacing seconds
    suspend fun formatTimeAhead(faceModelId: String, fromAD: Boolean): String? {
        val videoDuration = localStorage.getSetting("duration").toInt()
        // A job from an ad has its duration clamped to 1..5 s, otherwise it is capped at 600 s; e.g.
        // a 16 s setting gives 5 or 16.
        val durationSec = if (fromAD) Math.max(1, Math.min(5, videoDuration)) else Math.min(videoDuration, 600)
        // Cost of the new job: durationSec*30/8 + 30, e.g. 16 s gives 60 + 30 = 90 and 5 s gives
        // 48 after truncation.
        val newJobSec = (((1.0 * durationSec * 30 / 8) + 30)).toInt()
        val timeNow = Timestamp(Date()).seconds
        var queuePositionTmp = queuePosition
        // The queue is re-read when the cache is stale, or when a non-empty faceModelId has no
        // cached wait yet; otherwise the cached queuePosition is used.
        if (timeNow >= queueEstimate + queueSpacing || !(faceModelId == "" || queueTimeByFace.contains(faceModelId))) {
            queueEstimate = Timestamp(Date()).seconds
            val docs = getQueuedJobs() ?: run {
                queuePosition = 0
                // A failed query resets the cached position and returns null, while an empty queue
                // still yields a time.
                return null
            }
            // Each queued job adds 30 + rint(videoDuration*30/8) to a base of 15; e.g. two 8 s
            // jobs give 15, 75, 135. A job matching faceModelId records the total reached before
            // that job, 15 if it is first.
            queuePositionTmp = 15
            queueTimeByFace.remove(faceModelId)
            if (docs.isNotEmpty()) {
                for (job in docs) {
                    val vd = job.get("videoDuration")?.toString()?.toDouble()?.toInt() ?: 0
                    val jobAmId = job.get("faceModelId")
                    if (faceModelId.isNotEmpty() && jobAmId == faceModelId)
                        queueTimeByFace[faceModelId] = queuePositionTmp
                    queuePositionTmp +=
                        30 + Math.rint(vd * 30 * 1.0 / 8 / 1)
                            .toInt()
                }
            }
            queueEstimate = Timestamp(Date()).seconds
            queuePosition = queuePositionTmp
        }
        // An empty faceModelId asks for a new job's wait (queue plus newJobSec); otherwise the
        // result is the wait recorded for that face, or the whole queue if none.
        return if (faceModelId == "") {
            formatTime(queuePositionTmp + newJobSec)
        } else {
            val queueTime = if (queueTimeByFace.contains(faceModelId)) {
                queueTimeByFace[faceModelId] ?: queuePositionTmp
            } else {
                queuePositionTmp
            }
            formatTime(queueTime)
        }
    }

    /**
     * Returns the 25 oldest queued jobs across all users, or null on any failure, so callers can
     * tell an error from an empty queue.
     */
    suspend fun getQueuedJobs(): MutableList<DocumentSnapshot>? {
        val done = FirebaseFirestore.getInstance()
            .collection("swappingJobs")
            .whereEqualTo("jobStatus", "queued")
            .orderBy("queuedTime", Query.Direction.ASCENDING)
            .limit(25)
            .get()

        val snapshot = try {
            done.await()
        } catch (e: Exception) {
            return null
        }
        return snapshot.documents
    }
    /**
     * Duration capped at 600 s, times 1.5, rounded up; e.g. 7 s gives 11.
     */
    fun estimateProcessingTime(): Int {
        val duration = Math.min(localStorage.getSetting("duration").toInt(), 600)

        return Math.ceil(duration * 1.0 * 1.5f).toInt()
    }

    /**
     * For any status other than "idle", a match only counts if swappingJobs also holds a document
     * named "<userId>_<jobId>"; otherwise null is returned. getActiveJob relies on this and tries
     * "started" before "queued".
     */
    suspend fun getSwapVideoJob(faceModelId: String, status: String): DocumentSnapshot? {
        val res = getSwapVideoJobsCollection()
            .whereEqualTo("faceModelId", faceModelId)
            .whereEqualTo("jobStatus", status)
            .limit(1)
            .get()
            .await()

        if (res.isEmpty || res.documents.isEmpty()) {
            return null
        }

        return if(status !in listOf("idle")) {
            val d = res.documents[0]
            val firestore = FirebaseFirestore.getInstance()
            val swapDocStatus = firestore.document("swappingJobs/${userId}_${d.id}").get().await()
            if (swapDocStatus.exists()) d else null
        } else {
            res.documents[0]
        }
    }

    /**
     * Looks a job up by its document id in the user's swapVideoJobs; used to poll for the job that
     * the cloud function reports.
     */
    suspend fun getSwapVideoJob(documentId: String): DocumentSnapshot? {
        val res = getSwapVideoJobsCollection()
            .document(documentId)
            .get()
            .await()

        if (!res.exists())
            return null
        return res
    }
    fun getSwapVideoJobsCollection(): CollectionReference {
        return FirebaseFirestore.getInstance().collection("users/${userId}/swapVideoJobs")
    }

    /**
     * Writes swapJobs and jobListeners through .value, so it must run on the main thread;
     * isLoadingJobs makes a call that overlaps a running load return without doing anything.
     */
    suspend fun loadSwapVideoJobs() {
       if (isLoadingJobs)
           return
        isLoadingJobs = true
        val snapshot = try {
            getSwapVideoJobsCollection()
                .whereIn("jobStatus", listOf("queued", "started", "ended"))
                .get()
                .await()
        } catch (e: Exception) {
            isLoadingJobs = false
            throw e
        }
        val jobs = mutableListOf<DocumentSnapshot>()
        val listeners = HashMap<String, ListenerRegistration>()
            snapshot.documents.forEach {
                jobs.add(it)
                val jobStatus = it.get("jobStatus").toString()
                // Any earlier listener for a returned job is stopped before a new map is built, so
                // each job has one active registration at most.
                jobListeners.value?.let { listeners -> if (listeners.contains(it.id)) listeners[it.id]?.remove() }
                if (jobStatus.equals("queued") || jobStatus.equals("started")) {
                    try {
                        val jobRef = it.reference
                        // Only queued and started jobs are watched; ended jobs are listed but get
                        // no listener.
                        listeners[it.id] = jobRef.addSnapshotListener(FirestoreListener2(1, jobRef, this))
                    } catch (e: Exception) {
                    }
                }
            }

        // Order jobs by queuedTime, latest first
        val sortedJobs = mutableListOf<DocumentSnapshot>()
        val jobCount = jobs.size
        // Selection sort: each pass takes the largest remaining queuedTime and moves it out, so
        // ties keep their fetched order. Every job needs a numeric queuedTime here.
        while (sortedJobs.size < jobCount) {
            var targetInd = -1; var newInd = -1; var maxQueueTime = -1
            jobs.forEach {
                targetInd += 1
                val queueTimeV = it.get("queuedTime").toString().toDouble().toInt()
                if (maxQueueTime == -1 || queueTimeV > maxQueueTime) {
                    maxQueueTime = queueTimeV; newInd = targetInd
                }
            }
            sortedJobs.add(jobs[newInd])
            jobs.removeAt(newInd)
        }
        swapJobs.value = sortedJobs
        // The new map replaces the old one wholesale, and holds only the listeners registered in
        // this load.
        jobListeners.value?.values?.forEach { it.remove() }
        jobListeners.value = listeners
        isLoadingJobs = false
    }

    /**
     * Edits the list held in swapJobs in place and reassigns the same object to notify observers;
     * the adapter is told the removed index.
     */
    fun removeJob(jobId: String) {
        swapJobs.value?.let { jobs ->
            val jobInd = jobs.indexOfFirst { it.id == jobId }
            if (jobInd != -1) {
                jobs.removeAt(jobInd)
                swapJobs.value = swapJobs.value
                queueListener?.notifyItemRemoved(jobInd)
            }
        }

        jobListeners.value?.let{listeners -> listeners[jobId]?.remove() }
        jobListeners.value = jobListeners.value
    }

    suspend fun sendCreateJobRequest(faceModel: FaceModel, fromAD: Boolean) {
        if (isBusy) {
            errorMessage.postValue("Network busy...")
            jobResult.postValue(null)
            return
        }
        val faceModelId = faceModel.faceModelId
        val faceModelName = faceModel.faceModelName
        val isPretrain = faceModel.isPretrain
        val resolution = faceModel.resolution
        // A model with zero iterations cannot be swapped online, so the request stops before any
        // network work.
        if (faceModel.iterations == 0) {
            errorMessage.postValue("Requires online training to swap online")
            jobResult.postValue(null)
            return
        }
        // A missing source file clears jobResult on the main thread and posts no error message.
        val videoFile = localStorage.getSourceFile() ?: run {
            withContext(Dispatchers.Main) {
                jobResult.value = null
            }
            return
        }
        val videoStart = localStorage.getSetting("start_seconds").toInt()
        // Jobs created from an ad use at most 5 s of video, others at most 600 s; e.g. a 12 s
        // setting becomes 5 or 12.
        val videoDuration = if (fromAD)
            Math.min(localStorage.getSetting("duration").toInt(), 5)
        else
            Math.min(localStorage.getSetting("duration").toInt(), 600)
        val videoFormText = hashMapOf<String, Any>()
        videoFormText["faceModelId"] = faceModelId
        videoFormText["isPretrain"] = isPretrain
        videoFormText["resolution"] = resolution
        videoFormText["extractedFacesCount"] = 0
        videoFormText["createdFromAd"] = fromAD
        videoFormText["croppedSourceFileName"] = videoFile.name
        videoFormText["videoFileName"] = localStorage.getSetting("file_name")
        videoFormText["videoFps"] = localStorage.getSetting("fps").toInt()
        videoFormText["videoStart"] = videoStart
        videoFormText["videoDuration"] = videoDuration
        videoFormText["faceModelName"] = faceModelName

        // Set before the active-job check, so each later early return resets it by hand.
        isBusy = true
        // check if job is still active
        val startedJob = try {
            getActiveJob(faceModelId)
        } catch (e: Exception) {
            isBusy = false
            throw e
        }
        if (startedJob != null) {
            isBusy = false
            jobResult.postValue(null)
            errorMessage.postValue("A job is still active with this checkpoint")
            return
        }
        // The video must be in Storage before the job is created, since the job names it by
        // croppedSourceFileName.
        val uploadResult = uploadCroppedVideo(faceModel, fromAD)
        if (uploadResult != true) {
            isBusy = false
            jobResult.postValue(null)
            errorMessage.postValue("Network error")
            return
        }

        val response = UserRequestHelper.getInstance(context).requestWithUser(
            "https://cloud-functions.example/swappingJob-createSwapVideoJob",
            "",
            videoFormText
        )

        if (response ==  null) {
            jobResult.postValue(null)
            errorMessage.postValue("Network error")
            isBusy = false
            return
        }
        val resError = response.get("error")
        // Only an error value equal to 0 counts as success; any other value, or a missing one, is
        // reported as a network error.
        if (resError != 0) {
            jobResult.postValue(null)
            errorMessage.postValue("Network error")
            isBusy = false
            return
        }
        // find job
        val queuedFaceModelId = response.get("message").toString()

        var jobDoc: DocumentSnapshot? = getSwapVideoJob(queuedFaceModelId)
        // Polls once a second until the job document exists, for at most pollLimit seconds, then
        // posts it (or reports a network error) and clears isBusy.
        var polls = 0
        while (jobDoc == null && polls < pollLimit) {
            delay(1000)
            polls++
            jobDoc = getSwapVideoJob(queuedFaceModelId)
        }
        if (jobDoc == null) {
            jobResult.postValue(null)
            errorMessage.postValue("Network error")
            isBusy = false
            return
        }
        jobResult.postValue(jobDoc)
        isBusy = false
    }

    /**
     * Returns false if either the source file or the cropped limited file is missing, even though
     * only one of them is uploaded.
     */
    suspend fun uploadCroppedVideo(faceModel: FaceModel, fromAD: Boolean): Boolean? {
        val videoFile = localStorage.getSourceFile() ?: return false
        var storageRef = FirebaseStorage.getInstance().reference
        val croppedVideoLimitedFile = localStorage.croppedLimitedFile
        if (!croppedVideoLimitedFile.exists() || !videoFile.exists())
            return false

        // The Storage name always comes from the source file, even when the cropped limited file
        // is the one uploaded.
        val videoSrcPath = "users/${userId}/faceModels/${faceModel.faceModelId}/${videoFile.name}"

        val videoSrcRef = storageRef
            .child(videoSrcPath)
        // Ad-created jobs upload the cropped limited file; others upload the full source file.
        val uploadFile = if (fromAD) croppedVideoLimitedFile else videoFile
        val task = videoSrcRef.putStream(FileInputStream(uploadFile))
        task.addOnProgressListener(
            FunctionListenerAdapter(
                5,
                UploadProgressCallback(
                    2,
                    uploadFile,
                    this)
            ))
        task.addOnSuccessListener(
            SuccessListenerAdapter(
                8,
                DownloadProgressCallback(
                    this,
                    1
                )
            )
        )
        task.addOnFailureListener(
            DownloadFailureListener(
                this,
                uploadFile,
                1
            )
        )

        // The listeners above report progress and outcome via LiveData, while the return value
        // comes from the finished task.
        try {
            task.await()
        } catch (e: Exception) {
            e.message
        }
        return task.isSuccessful
    }

    /** Seconds sendCreateJobRequest waits for the created job's document. */
    private val pollLimit = 30

    /**
     * Set when a rewarded ad was watched for a swap that has not been created yet; the next
     * swap tap then starts it without another ad (SwapOnlineClickListener's isSyncing).
     */
    var rewarded = false
    val isSyncing get() = rewarded

    // The job list's adapter (JobListAdapter) and the list it shows.
    var jobListAdapter: FacesetAdapter?
        get() = queueListener
        set(value) { queueListener = value }
    val adapterData get() = swapJobs

    // A job row's buttons (ItemClickListener): the primary one saves the job's result, the
    // secondary one asks to delete the job.
    val primaryHandler = MutableLiveData<DocumentSnapshot?>()
    val secondaryHandler = MutableLiveData<DocumentSnapshot?>()

    /**
     * The estimated wait of a new job (faceModelId "") or of a model's queued job; full is 1 for a
     * job paid with credits and 0 for one from an ad.
     */
    suspend fun getEstimatedQueueTime(faceModelId: String, full: Int): String? =
        formatTimeAhead(faceModelId, full == 0)

    /**
     * Writes the estimated wait of the model's queued job into textView once it is known.
     */
    fun putEstimatedTimeIntoTextView(context: android.content.Context, faceModelId: String, full: Int, textView: TextView) {
        scope.launch {
            val estimate = getEstimatedQueueTime(faceModelId, full)
            withContext(Dispatchers.Main) {
                textView.text = estimate ?: ""
            }
        }
    }

    /**
     * Deletes one of the user's video jobs through the swap-job delete function (the same one
     * the image jobs use: jobId "<uid>_<jobId>"); a started job is refused. On success the job is
     * removed from the list and its Storage folder emptied. isBusy is cleared on every exit path,
     * and downloadState receives faceModelId only on success, otherwise empty text.
     */
    suspend fun sendDeleteJobRequest(swapVideoJobId: String, faceModelId: String) {
        val job = getSwapVideoJob(swapVideoJobId)
        if (job == null) {
            isBusy = false
            downloadState.postValue("")
            errorMessage.postValue("Job does not exist")
            return
        }
        if (job.get("jobStatus") == "started") {
            isBusy = false
            downloadState.postValue("")
            errorMessage.postValue("Already started...")
            return
        }
        val result = UserRequestHelper.getInstance(context).requestWithUser(
            "https://api.example/swappingJob-deleteSwapImageJob",
            "${userId}_$swapVideoJobId", null
        )
        if (result == null || result.opt("error") != 0) {
            downloadState.postValue("")
            errorMessage.postValue("Network error")
        } else {
            withContext(Dispatchers.Main) {
                removeJob(swapVideoJobId)
            }
            FirebaseStorage.getInstance().reference.child("users/$userId/swapVideoJobs/$swapVideoJobId").listAll()
                .addOnSuccessListener { list -> for (item in list.items) item.delete() }
                .addOnFailureListener { e -> Log.d("V6SwapOnlineManager", "${e.message}") }
            downloadState.postValue(faceModelId)
        }
        isBusy = false
    }
}
