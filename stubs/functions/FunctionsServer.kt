/*
 * Stand-in for the app's cloud functions (the HTTP functions the app posts to at functions.example,
 * cloud-functions.example, us-central1-functions.example and api.example): a small HTTP server on
 * this machine (the JDK's com.sun.net.httpserver) that the tests and the start command run in the
 * same JVM as the app. Each function is served at /<anything>-<name> (the app's paths, e.g.
 * /createJob-createJob, /swappingJob-createSwapImageJob), takes the JSON body that the app's
 * request helpers send (the caller's fields plus userId, jobId and firebaseTokenId), checks the
 * token against the Firebase Auth stand-in, and does its work on the Firestore and Storage
 * stand-ins through their Firebase API. It answers {"error": 0, "message": ...} on success and
 * {"error": n, "message": ...} on a refusal (1 bad request, 2 bad token, 3 not enough credits,
 * 4 not found, 5 wrong state, 6 limit reached, 8 purchase not validated). validatePurchase always
 * refuses. The render and training farm is not here: jobs stay where these functions leave them.
 * start also installs the backend's triggers (BackendTriggers: new user, purchases with credits,
 * rewarded-ad verification).
 */
package functions

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.AuthBackend
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.storage.FirebaseStorage
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

object FunctionsServer {

    /** System property holding the server's base URL; FunctionsUrlRewriter reads it. */
    const val URL_PROPERTY = "dfstudio.functions.url"

    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private var url: String? = null

    /** One request at a time, so credit and queue updates don't interleave (BackendTriggers take it too). */
    internal val lock = Any()

    /**
     * Starts the server on 127.0.0.1 (port 0 takes a free port), sets dfstudio.functions.url to
     * its base URL and returns that URL. A second call points the setting at the running server again
     * and returns its URL.
     */
    @JvmStatic
    @JvmOverloads
    @Synchronized
    fun start(port: Int = 0): String {
        // a JVM may hold several app class loaders (Robolectric's sandboxes): the setting follows the last start
        url?.let { System.setProperty(URL_PROPERTY, it); return it }
        BackendTriggers.install()
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        http.createContext("/") { exchange -> handle(exchange) }
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "functions-server").apply { isDaemon = true } }
        http.executor = pool
        http.start()
        server = http
        executor = pool
        val base = "http://127.0.0.1:${http.address.port}"
        url = base
        System.setProperty(URL_PROPERTY, base)
        return base
    }

    /** Stops the server and clears dfstudio.functions.url. */
    @JvmStatic
    @Synchronized
    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
        url = null
        System.clearProperty(URL_PROPERTY)
    }

    /** The running server's base URL, or null. */
    @JvmStatic
    fun baseUrl(): String? = url

    private fun handle(exchange: HttpExchange) {
        try {
            val name = exchange.requestURI.path.trimEnd('/').substringAfterLast('/').substringAfterLast('-')
            if (exchange.requestMethod != "POST" || name !in Functions.NAMES) {
                send(exchange, 404, JSONObject().put("error", 404).put("message", "No function $name"))
                return
            }
            val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val body = if (text.isBlank()) JSONObject() else JSONObject(text)
            val reply = synchronized(lock) { Functions(body).call(name) }
            send(exchange, 200, reply)
        } catch (e: Throwable) {
            send(exchange, 500, JSONObject().put("error", 500).put("message", e.toString()))
        } finally {
            exchange.close()
        }
    }

    private fun send(exchange: HttpExchange, status: Int, reply: JSONObject) {
        val bytes = reply.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}

/** Thrown by a function to refuse; becomes {"error": code, "message": message}. */
private class Refusal(val code: Int, override val message: String) : Exception(message)

/** One request: the body the app sent and the functions that work on it. */
private class Functions(private val body: JSONObject) {

    companion object {
        val NAMES = setOf(
            "createJob", "deleteJob", "queueJob", "createTrainingJob", "deleteTrainingJob",
            "createSwapVideoJob", "createSwapImageJob", "deleteSwapImageJob",
            "createUserIssue", "closeUserIssue", "validatePurchase"
        )

        /** Credits a studio job costs, by upload type (the Swap tab's unlock panel). */
        val JOB_COSTS = mapOf("multipleImage" to 5L, "singleVideoSmall" to 10L, "singleVideo" to 100L, "singleVideoLarge" to 300L)

        /** Upload types a rewarded ad can pay for. */
        val AD_UPLOAD_TYPES = setOf("multipleImage", "singleVideoSmall")

        /** Rewarded-ad jobs allowed per window (the Swap tab's maxRetries and refreshInterval). */
        const val MAX_ADS_PER_WINDOW = 5
        const val AD_WINDOW_SECONDS = 43200L

        /** Finished (ended or failed) studio jobs a user may keep. */
        const val MAX_FINISHED_JOBS = 10

        /** Images a faceset extraction takes free, then one credit each. */
        const val FREE_FACESET_IMAGES = 20

        /** Credits a swapped image costs. */
        const val SWAP_IMAGE_COST = 2L

        /** Credits a video swap paid with credits costs (the app's V6SwapOnlineManager.getQueueSpacing()). */
        const val SWAP_VIDEO_COST = 10L

        const val TIMEOUT_SECONDS = 30L
    }

    private val db = FirebaseFirestore.getInstance()
    private val now = System.currentTimeMillis() / 1000
    private lateinit var uid: String

    fun call(name: String): JSONObject = try {
        uid = checkToken()
        val message = when (name) {
            "createJob" -> createJob()
            "deleteJob" -> deleteJob()
            "queueJob" -> queueJob()
            "createTrainingJob" -> createTrainingJob()
            "deleteTrainingJob" -> deleteTrainingJob()
            "createSwapVideoJob" -> createSwapJob(video = true)
            "createSwapImageJob" -> createSwapJob(video = false)
            "deleteSwapImageJob" -> deleteSwapJob()
            "createUserIssue" -> createUserIssue()
            "closeUserIssue" -> closeUserIssue()
            else -> throw Refusal(8, "Purchase could not be validated")
        }
        JSONObject().put("error", 0).put("message", message)
    } catch (r: Refusal) {
        JSONObject().put("error", r.code).put("message", r.message)
    }

    // ---- helpers ----

    private fun <T> await(task: Task<T>): T = Tasks.await(task, TIMEOUT_SECONDS, TimeUnit.SECONDS)

    private fun text(field: String): String =
        if (body.has(field) && !body.isNull(field)) body.get(field).toString() else ""

    private fun required(field: String, what: String): String =
        text(field).takeIf { it.isNotBlank() && it != "null" } ?: throw Refusal(1, "Missing $what")

    private fun number(value: Any?): Long = when (value) {
        is Number -> value.toLong()
        null -> 0L
        else -> value.toString().toDoubleOrNull()?.toLong() ?: 0L
    }

    private fun flag(field: String): Boolean = text(field).toBoolean()

    /** The caller's fields, as Firestore values (JSON numbers as Long or Double). */
    private fun fields(vararg names: String): HashMap<String, Any?> {
        val map = HashMap<String, Any?>()
        for (n in names) {
            if (!body.has(n) || body.isNull(n)) continue
            map[n] = when (val v = body.get(n)) {
                is Int -> v.toLong()
                is Float -> v.toDouble()
                else -> v
            }
        }
        return map
    }

    /** The uid whose id token firebaseTokenId is; it must be the userId the request names. */
    private fun checkToken(): String {
        val token = text("firebaseTokenId")
        val tokenUid = if (token.isEmpty()) null else AuthBackend.uidForIdToken(token)
        if (tokenUid == null || (text("userId").isNotEmpty() && text("userId") != tokenUid)) {
            throw Refusal(2, "Invalid token")
        }
        return tokenUid
    }

    private fun user(): DocumentSnapshot {
        val doc = await(db.collection("users").document(uid).get())
        if (!doc.exists()) throw Refusal(4, "User not found")
        return doc
    }

    /** Takes cost from the user's credits (a negative cost gives credits back), refusing when they are fewer. */
    private fun charge(cost: Long) {
        if (cost == 0L) return
        val credits = number(user().get("credits"))
        if (credits < cost) throw Refusal(3, "Not enough credits")
        await(db.collection("users").document(uid).update(mapOf<String, Any>("credits" to credits - cost)))
    }

    private fun storageHas(path: String): Boolean = try {
        await(FirebaseStorage.getInstance().reference.child(path).metadata)
        true
    } catch (e: Exception) {
        false
    }

    private fun storageFolderHasFiles(path: String): Boolean = try {
        await(FirebaseStorage.getInstance().reference.child(path).listAll()).items.isNotEmpty()
    } catch (e: Exception) {
        false
    }

    /** The application/queue counter a studio job waits in, by upload type. */
    private fun queueName(uploadType: String): String = when (uploadType) {
        "singleVideoSmall" -> "smallQueue"
        "singleVideo" -> "largeQueue"
        "singleVideoLarge" -> "largeQueue2"
        else -> "imageQueue"
    }

    /** Adds delta to an application/queue counter (not below 0); refuses a full queue. */
    private fun touchQueue(uploadType: String, delta: Long) {
        val name = queueName(uploadType)
        val queueRef = db.collection("application").document("queue")
        val count = number(await(queueRef.get()).get(name))
        if (delta > 0) {
            val limits = await(db.collection("application").document("queueLimits").get())
            val limit = limits.get(name)
            if (limit != null && count >= number(limit)) throw Refusal(6, "Queue is full")
        }
        await(queueRef.set(mapOf(name to maxOf(0L, count + delta)), SetOptions.merge()))
    }

    /** A face model's document: public ones under faceModels, the user's under users/{uid}/faceModels. */
    private fun faceModel(faceModelId: String, isPretrain: Boolean): DocumentSnapshot {
        val doc = await(db.collection(if (isPretrain) "faceModels" else "users/$uid/faceModels").document(faceModelId).get())
        if (!doc.exists()) throw Refusal(4, "Face model not found")
        return doc
    }

    // ---- studio jobs (users/{uid}/jobs) ----

    private fun createJob(): String {
        val jobType = required("jobType", "job type")
        val uploadType = required("uploadType", "upload type")
        val fromAd = flag("createdFromAd")
        val jobs = db.collection("users/$uid/jobs")
        if (!await(jobs.whereIn("jobStatus", listOf("queued", "started", "not_started")).get()).isEmpty) {
            throw Refusal(5, "You can only have one active job. Please wait for that job to complete or delete it before creating a new one.")
        }
        if (await(jobs.whereIn("jobStatus", listOf("ended", "failed")).get()).size() >= MAX_FINISHED_JOBS) {
            throw Refusal(6, "You have reached the limit of $MAX_FINISHED_JOBS finished jobs. Please delete a job to continue.")
        }
        var facesetId = ""
        var facesetName = ""
        val cost: Long = when (jobType) {
            "galberio" -> {
                val price = JOB_COSTS[uploadType] ?: throw Refusal(1, "Invalid upload type")
                if (!fromAd) price
                else if (uploadType !in AD_UPLOAD_TYPES) throw Refusal(1, "This job can't be paid with an ad")
                else 0L
            }
            "upscale" -> if (uploadType == "multipleImage") 0L else throw Refusal(1, "Invalid upload type")
            "facesetExtract" -> {
                facesetId = required("facesetId", "faceset")
                val faceset = await(db.collection("users/$uid/facesets").document(facesetId).get())
                if (!faceset.exists()) throw Refusal(4, "Faceset not found")
                facesetName = text("facesetName").ifEmpty { faceset.get("facesetName")?.toString() ?: "" }
                val images = (faceset.get("facesetPreExtractedImageList") as? List<*>)?.size ?: 0
                val index = number(faceset.get("facesetIndex")).toInt()
                if (images + index > FREE_FACESET_IMAGES) {
                    (images - (FREE_FACESET_IMAGES - minOf(index, FREE_FACESET_IMAGES))).toLong()
                } else 0L
            }
            else -> throw Refusal(1, "Invalid job type")
        }
        // An ad pays for one job: the reward recorded by the ad's server-side verification
        // (BackendTriggers) that no job has used yet.
        var reward: DocumentSnapshot? = null
        if (fromAd) {
            val recent = await(db.collection("users/$uid/rewardedAds").whereGreaterThan("createdTime", now - AD_WINDOW_SECONDS).get()).documents
            if (recent.count { it.get("jobId") != null } >= MAX_ADS_PER_WINDOW) throw Refusal(6, "No more ads available. Please try again later.")
            reward = recent.firstOrNull { it.get("jobId") == null } ?: throw Refusal(1, "No watched ad to pay for this job")
        }
        charge(cost)
        val queued = jobType == "facesetExtract"
        if (queued) touchQueue(uploadType, 1)
        val jobRef = jobs.document()
        val job = hashMapOf<String, Any?>(
            "jobId" to jobRef.id,
            "userId" to uid,
            "jobType" to jobType,
            "uploadType" to uploadType,
            "createdFromAd" to fromAd,
            "jobStatus" to if (queued) "queued" else "not_started",
            "createdTime" to now,
            "queuedTime" to if (queued) now else 0L,
            "startedTime" to 0L,
            "endedTime" to 0L,
            "errorMsg" to "",
            "facesetId" to facesetId,
            "facesetName" to facesetName,
            "multipleImageCount" to 0L,
            "sourceImageUserDevicePath" to "",
            "sourceVideoUserDevicePath" to "",
            "sourceMultipleImageUserDevicePath" to ArrayList<String>(),
            "videoName" to ""
        )
        await(jobRef.set(job))
        if (reward != null) await(reward.reference.update(mapOf<String, Any>("jobId" to jobRef.id)))
        return "Job created"
    }

    private fun studioJob(): Pair<DocumentReference, DocumentSnapshot> {
        val jobId = required("jobId", "job id")
        val ref = db.collection("users/$uid/jobs").document(jobId)
        val doc = await(ref.get())
        if (!doc.exists()) throw Refusal(4, "Job not found")
        return ref to doc
    }

    private fun deleteJob(): String {
        val (ref, doc) = studioJob()
        val status = doc.get("jobStatus").toString()
        if (status == "started") throw Refusal(5, "Job already started")
        if (status == "queued") touchQueue(doc.get("uploadType").toString(), -1)
        await(ref.delete())
        return "Job deleted"
    }

    private fun queueJob(): String {
        val (ref, doc) = studioJob()
        when (val status = doc.get("jobStatus").toString()) {
            "not_started" -> {}
            "queued" -> throw Refusal(5, "Job already queued")
            "started" -> throw Refusal(5, "Job already started")
            else -> throw Refusal(5, "Job can't be queued ($status)")
        }
        val jobType = doc.get("jobType").toString()
        val update = HashMap<String, Any?>()
        when (jobType) {
            "galberio" -> {
                val facesetId = required("facesetId", "faceset")
                val own = await(db.collection("users/$uid/facesets").document(facesetId).get())
                val public = if (own.exists()) own else await(db.collection("facesets").document(facesetId).get())
                if (!public.exists()) throw Refusal(4, "Faceset not found")
                update.putAll(fields("facesetId", "facesetName", "modelId", "modelName"))
            }
            "upscale" -> update.putAll(fields("upscaleScale", "upscaleType"))
        }
        if (!storageFolderHasFiles("users/$uid/jobs/${ref.id}")) throw Refusal(1, "Please upload your files first")
        touchQueue(doc.get("uploadType").toString(), 1)
        update["jobStatus"] = "queued"
        update["queuedTime"] = now
        await(ref.update(update))
        return "Job queued"
    }

    // ---- online training (trainingJobs/{uid}{faceModelId}) ----

    private fun createTrainingJob(): String {
        val faceModelId = required("faceModelId", "face model")
        val tier = text("iterationTier").toIntOrNull()
        if (tier == null || tier !in 0..5) throw Refusal(1, "Invalid iteration tier")
        val fromAd = flag("createdFromAd")
        if (fromAd && number(body.opt("startingOnlineIterations")) >= 500) {
            throw Refusal(6, "Ad training is limited to models under 500 iterations")
        }
        faceModel(faceModelId, flag("isPretrain"))
        if (!storageHas("users/$uid/faceModels/$faceModelId/out.zip")) throw Refusal(4, "Face data not uploaded")
        val ref = db.collection("trainingJobs").document(uid + faceModelId)
        val existing = await(ref.get())
        if (existing.exists() && existing.get("jobStatus").toString() in listOf("queued", "started")) {
            throw Refusal(5, "A training job is already active for this face model")
        }
        val job = fields("faceModelId", "isPretrain", "startingOnlineIterations", "resolution", "createdFromAd", "iterationTier", "deviceIterations")
        job["userId"] = uid
        job["jobStatus"] = "queued"
        job["createdTime"] = now
        job["queuedTime"] = now
        job["startedTime"] = 0L
        job["endedTime"] = 0L
        job["iterations"] = 0L
        await(ref.set(job))
        return ref.id
    }

    private fun deleteTrainingJob(): String {
        val jobId = required("jobId", "job id")
        val jobs = db.collection("trainingJobs")
        var ref = jobs.document(uid + jobId)
        var doc = await(ref.get())
        // The app names the job by its face model id or by the whole document id.
        if (!doc.exists() && jobId.startsWith(uid)) {
            ref = jobs.document(jobId)
            doc = await(ref.get())
        }
        if (!doc.exists()) throw Refusal(4, "Job not found")
        if (doc.get("jobStatus").toString() == "started") throw Refusal(5, "Job already started")
        await(ref.delete())
        return "Training job deleted"
    }

    // ---- online swaps (users/{uid}/swapVideoJobs, swapImageJobs; queues swappingJobs, swapImageJobs) ----

    private fun createSwapJob(video: Boolean): String {
        val faceModelId = required("faceModelId", "face model")
        val fromAd = flag("createdFromAd")
        faceModel(faceModelId, flag("isPretrain"))
        val userJobs = db.collection(if (video) "users/$uid/swapVideoJobs" else "users/$uid/swapImageJobs")
        val queue = db.collection(if (video) "swappingJobs" else "swapImageJobs")
        val active = await(userJobs.whereEqualTo("faceModelId", faceModelId).whereIn("jobStatus", listOf("queued", "started")).get())
        if (!active.isEmpty) throw Refusal(5, "A job is still active with this checkpoint")
        val source = required(if (video) "croppedSourceFileName" else "imageFileName", "source file")
        if (!storageHas("users/$uid/faceModels/$faceModelId/$source")) throw Refusal(4, "Source file not uploaded")
        val cost = if (video) {
            if (fromAd && number(body.opt("videoDuration")) > 5) throw Refusal(1, "Ad swaps are limited to 5 seconds")
            if (fromAd) 0L else SWAP_VIDEO_COST
        } else if (fromAd) 0L else SWAP_IMAGE_COST
        charge(cost)
        val job = if (video) {
            fields("faceModelId", "isPretrain", "resolution", "extractedFacesCount", "createdFromAd", "croppedSourceFileName",
                "videoFileName", "videoFps", "videoStart", "videoDuration", "faceModelName")
        } else {
            fields("faceModelId", "isPretrain", "resolution", "createdFromAd", "originalImageFileName", "imageFileName", "faceModelName")
        }
        val ref = userJobs.document()
        job["jobId"] = ref.id
        job["userId"] = uid
        job["jobStatus"] = "queued"
        job["createdTime"] = now
        job["queuedTime"] = now
        job["startedTime"] = 0L
        job["endedTime"] = 0L
        job["creditCost"] = cost
        await(ref.set(job))
        await(queue.document("${uid}_${ref.id}").set(job))
        return ref.id
    }

    /** jobId is "<uid>_<job id>"; the app deletes its image and its video jobs through this one. */
    private fun deleteSwapJob(): String {
        val key = required("jobId", "job id")
        if (!key.startsWith(uid + "_")) throw Refusal(4, "Job not found")
        val id = key.removePrefix(uid + "_")
        val places = listOf(
            db.collection("users/$uid/swapImageJobs").document(id) to db.collection("swapImageJobs").document(key),
            db.collection("users/$uid/swapVideoJobs").document(id) to db.collection("swappingJobs").document(key)
        )
        for ((ref, queueRef) in places) {
            val doc = await(ref.get())
            if (!doc.exists()) continue
            if (doc.get("jobStatus").toString() == "started") throw Refusal(5, "Already started...")
            if (doc.get("jobStatus") != "ended") charge(-number(doc.get("creditCost")))
            await(queueRef.delete())
            await(ref.delete())
            return "Job deleted"
        }
        throw Refusal(4, "Job does not exist")
    }

    // ---- user issues (userIssues) ----

    private fun createUserIssue(): String {
        val content = required("content", "message")
        val issues = db.collection("userIssues")
        val open = await(issues.whereEqualTo("userId", uid).whereEqualTo("solved", false).get())
        if (!open.isEmpty) throw Refusal(5, "You already have an open issue")
        val ref = issues.document()
        await(ref.set(hashMapOf<String, Any>(
            "userId" to uid,
            "category" to number(body.opt("category")),
            "content" to content,
            "published" to now,
            "solved" to false
        )))
        // the report is the thread's first message, as the issue screen sends the user's messages
        await(ref.collection("messages").document().set(hashMapOf<String, Any>(
            "userId" to uid, "content" to content, "published" to now, "seen" to true
        )))
        return ref.id
    }

    private fun closeUserIssue(): String {
        val issueId = required("issueId", "issue id")
        val ref = db.collection("userIssues").document(issueId)
        val doc = await(ref.get())
        if (!doc.exists() || doc.get("userId").toString() != uid) throw Refusal(4, "Issue not found")
        if (doc.get("solved").toString().toBoolean()) throw Refusal(5, "Issue already closed")
        await(ref.update(mapOf<String, Any>("solved" to true)))
        return "Issue closed"
    }
}
