/*
 * Stand-in for the app's backend triggers, the part of the cloud functions that no request calls:
 * - an Auth user-created trigger (AuthBackend.addUserCreatedListener) that makes users/{uid} with
 *   the fields the app reads from it (signUpVersionCode, credits, syncedCredits);
 * - a Firestore trigger on users/{uid} that keeps syncedCredits (the V6 screens' copy) equal to
 *   credits (the balance that purchases add to, the Store screens show and the functions charge);
 * - a Firestore trigger on new users/{uid}/faceModels documents: charges the model's creditCost plus
 *   the price the options card's OK button shows for its pretrainedTier (PriceTierClickListener), or
 *   deletes the model when the user has fewer credits;
 * - a Firestore trigger on users/{uid}/purchasesWithCredits (a snapshot listener per user on the
 *   unprocessed purchases): item "facesetCreate" charges credits, makes users/{uid}/facesets/{id}
 *   and sets processed and facesetId; item "faceset" charges credits and sets processed (the app
 *   reads a processed "faceset" purchase as that faceset unlocked). A refused purchase (too few
 *   credits, no name, unknown faceset) is deleted: the app's listeners read a missing purchase as
 *   refused and reload;
 * - the rewarded-ad server-side verification (ServerSideVerificationBackend, AdMob's SSV callback):
 *   a reward granted to a user id is recorded as users/{uid}/rewardedAds/{transaction id}
 *   {createdTime (seconds)}, the records the Swap tab counts and an ad-paid createJob uses.
 * FunctionsServer.start installs them. Like Firestore triggers they run after the write, here on the
 * main thread where the Firestore stand-in delivers snapshots.
 */
package functions

import com.google.android.gms.ads.rewarded.ServerSideVerificationBackend
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthBackend
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.QuerySnapshot

object BackendTriggers {

    /** The app's current version code (V6MainUiActivity stores 69 as currentVersionCode). */
    const val SIGN_UP_VERSION_CODE = 69L

    /** Credits to create a faceset (the Swap tab's create button needs 20) and to unlock one (JobSetupTabFaceset.minCountFaceset). */
    const val FACESET_CREATE_COST = 20L
    const val FACESET_UNLOCK_COST = 20L

    private class Settings(
        val signUpVersionCode: Long,
        val startingCredits: Long,
        val facesetCreateCost: Long,
        val facesetUnlockCost: Long
    )

    @Volatile
    private var settings: Settings? = null
    private val watchedUsers = HashSet<String>()

    private val db: FirebaseFirestore get() = FirebaseFirestore.getInstance()

    /**
     * Installs the triggers (once; a later call only changes the values) and starts watching the
     * purchases of every user that already has a document.
     */
    @JvmStatic
    @JvmOverloads
    @Synchronized
    fun install(
        signUpVersionCode: Long = SIGN_UP_VERSION_CODE,
        startingCredits: Long = 0L,
        facesetCreateCost: Long = FACESET_CREATE_COST,
        facesetUnlockCost: Long = FACESET_UNLOCK_COST
    ) {
        val first = settings == null
        settings = Settings(signUpVersionCode, startingCredits, facesetCreateCost, facesetUnlockCost)
        if (!first) return
        AuthBackend.addUserCreatedListener { uid -> onUserCreated(uid) }
        ServerSideVerificationBackend.addListener { _, _, userId, _, transactionId, timestampMillis ->
            onRewardVerified(userId, transactionId, timestampMillis)
        }
        for (user in done(db.collection("users").get())) watchUser(user.id)
    }

    /** The task's result; the Firestore stand-in completes its tasks at once. */
    private fun <T> done(task: Task<T>): T {
        check(task.isComplete) { "Firestore task not complete" }
        task.exception?.let { throw it }
        return task.result
    }

    private fun number(value: Any?): Long = when (value) {
        is Number -> value.toLong()
        null -> 0L
        else -> value.toString().toDoubleOrNull()?.toLong() ?: 0L
    }

    // ---- users/{uid} on a new account ----

    private fun onUserCreated(uid: String) {
        val s = settings ?: return
        synchronized(FunctionsServer.lock) {
            val ref = db.collection("users").document(uid)
            if (!done(ref.get()).exists()) {
                done(ref.set(hashMapOf<String, Any>(
                    "signUpVersionCode" to s.signUpVersionCode,
                    "credits" to s.startingCredits,
                    "syncedCredits" to s.startingCredits
                )))
            }
        }
        watchUser(uid)
    }

    @Synchronized
    private fun watchUser(uid: String) {
        if (!watchedUsers.add(uid)) return
        db.collection("users/$uid/purchasesWithCredits").whereEqualTo("processed", false)
            .addSnapshotListener { snapshot: QuerySnapshot?, _ ->
                snapshot?.forEach { purchase -> process(uid, purchase.reference) }
            }
        db.collection("users").document(uid).addSnapshotListener { _, _ -> syncCredits(uid) }
        // the first snapshot holds the models made before the watch; later ones the new ones
        val known = HashSet<String>()
        var first = true
        db.collection("users/$uid/faceModels").addSnapshotListener { snapshot: QuerySnapshot?, _ ->
            snapshot?.forEach { model -> if (known.add(model.id) && !first) chargeFaceModel(uid, model.reference) }
            first = false
        }
    }

    // ---- users/{uid}: syncedCredits ----

    private fun syncCredits(uid: String) {
        synchronized(FunctionsServer.lock) {
            val user = db.collection("users").document(uid)
            val doc = done(user.get())
            if (doc.exists() && number(doc.get("syncedCredits")) != number(doc.get("credits"))) {
                done(user.update(mapOf<String, Any>("syncedCredits" to number(doc.get("credits")))))
            }
        }
    }

    // ---- users/{uid}/faceModels ----

    private fun chargeFaceModel(uid: String, ref: DocumentReference) {
        synchronized(FunctionsServer.lock) {
            val model = done(ref.get())
            if (!model.exists()) return
            // the OK button's label: tier 0 free, 1 100, 2 500; 500 more with the fast swap model
            val tierPrice = when (number(model.get("pretrainedTier"))) { 0L -> 0L; 1L -> 100L; else -> 500L } +
                if (model.get("modelId") == "dfs_224_xM") 500L else 0L
            if (!charge(uid, number(model.get("creditCost")) + tierPrice)) done(ref.delete())
        }
    }

    // ---- users/{uid}/purchasesWithCredits ----

    private fun process(uid: String, ref: DocumentReference) {
        val s = settings ?: return
        synchronized(FunctionsServer.lock) {
            // Read again: an earlier event may already have handled this purchase.
            val purchase = done(ref.get())
            if (!purchase.exists() || purchase.get("processed") != false) return
            when (purchase.get("item")?.toString()) {
                "facesetCreate" -> {
                    val name = purchase.get("facesetName")?.toString().orEmpty()
                    if (name.isBlank() || !charge(uid, s.facesetCreateCost)) {
                        done(ref.delete())
                        return
                    }
                    val faceset = db.collection("users/$uid/facesets").document()
                    done(faceset.set(hashMapOf<String, Any>(
                        "facesetId" to faceset.id,
                        "facesetName" to name,
                        "facesetExtracted" to false,
                        "facesetSubmitted" to false,
                        "facesetSourceCount" to 0L,
                        "facesetExtractedCount" to 0L,
                        "facesetPreExtractedImageList" to ArrayList<String>(),
                        "facesetPostExtractedImageList" to ArrayList<String>(),
                        "facesetUses" to 0L,
                        "facesetIndex" to 0L
                    )))
                    done(ref.update(mapOf<String, Any>("processed" to true, "facesetId" to faceset.id)))
                }
                "faceset" -> {
                    val facesetId = purchase.get("facesetId")?.toString().orEmpty()
                    if (facesetId.isBlank() || !done(db.collection("facesets").document(facesetId).get()).exists() ||
                        !charge(uid, s.facesetUnlockCost)
                    ) {
                        done(ref.delete())
                        return
                    }
                    done(ref.update(mapOf<String, Any>("processed" to true)))
                }
            }
        }
    }

    /** Takes cost from users/{uid}.credits; false when the user has fewer. */
    private fun charge(uid: String, cost: Long): Boolean {
        val user = db.collection("users").document(uid)
        val doc = done(user.get())
        if (!doc.exists()) return false
        val credits = number(doc.get("credits"))
        if (credits < cost) return false
        if (cost > 0) done(user.update(mapOf<String, Any>("credits" to credits - cost)))
        return true
    }

    // ---- rewarded ads: server-side verification ----

    private fun onRewardVerified(userId: String?, transactionId: String, timestampMillis: Long) {
        if (userId.isNullOrEmpty()) return
        synchronized(FunctionsServer.lock) {
            done(db.collection("users/$userId/rewardedAds").document(transactionId)
                .set(hashMapOf<String, Any>("createdTime" to timestampMillis / 1000)))
        }
    }
}
