/*
 * Holds four untyped values and implements five callback interfaces, each override casting the
 * values to the types it needs, so a holder only works for the interface its arguments were built
 * for. DispatchRunnable kind 1 builds one from a store, a key set, a mutation list and a
 * timestamp, and get computes that local write. The other overrides handle a user change, a
 * cancelled fragment animation, building an object from a container, and a rewarded-ad grant.
 */
package app.tasks

import android.util.Log
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.CancellationSignal
import com.zalnotor.dfstudio.galberio0.tabs.Renrara
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.Timestamp
import h0.V_2
import java.util.concurrent.Executor
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Callback shared by several listeners; which members are used depends on the values it holds.
 */
class CallbackHolder(
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val fourth: Any?
) : U4.m_2, U4.n_2, OnUserEarnedRewardListener, l4.d_2, CancellationSignal.OnCancelListener {

    /**
     * Puts "galberio" in second, the job type later passed to createJob, and moves the upload type
     * to third.
     */
    constructor(fragment: Renrara, unlockUploadType: String, overlay: ConstraintLayout) :
            this(fragment, "galberio", unlockUploadType, overlay)

    override fun a(value: Any?) {
        val user = value as M4.e_2
        val client = first as N4.n_2
        // compareAndSet lets only the first call complete the first-user task; every later user
        // goes to fourth via z.
        if ((second as AtomicBoolean).compareAndSet(false, true)) {
            val firstUserTask = third as TaskCompletionSource<M4.e_2>
            e1.a_2.m(!firstUserTask.task.isComplete, "Already fulfilled first user task")
            firstUserTask.setResult(user)
        } else {
            (fourth as U4.e_2).z(H.n_2(3, client, user))
        }
    }

    override fun onCancel() {
        val controller = second as h0.h_2
        val animationInfo = third as h0.d_2
        val operation = fourth as V_2
        val view = first as View
        // Log level 2 is VERBOSE, so the message appears only when that tag allows verbose output.
        view.clearAnimation()
        controller.a.endViewTransition(view)
        animationInfo.e()
        if (Log.isLoggable("FragmentManager", 2)) {
            Log.v("FragmentManager", "Animation from operation $operation has been cancelled.")
        }
    }

    override fun get(): Any {
        val localStore = first as P4.i
        val baseDocuments = localStore.e.E(second as Set<*>)
        // Keys whose documents are not yet known.
        val docsWithoutRemoteVersion = HashSet<Q4.h_2>()
        for (entry in baseDocuments.entries) {
            if (!(entry.value as com.google.firebase.firestore.model.a_2).i()) {
                docsWithoutRemoteVersion.add(entry.key as Q4.h_2)
            }
        }
        val overlayCache = localStore.f
        val overlays = HashMap<Any?, Any?>()
        overlayCache.f(overlays, baseDocuments.keys)
        val overlayedDocuments = overlayCache.a(baseDocuments, overlays, HashSet<Any?>())
        val baseMutations = ArrayList<Any?>()
        val mutations = third as List<R4.h_2>
        for (mutation in mutations) {
            // Every mutation key needs an entry in overlayedDocuments, or the cast of the missing
            // value throws.
            val baseDocument = (overlayedDocuments[mutation.a] as P4.o_2).a
            var baseObject: Q4.l_2? = null
            for (transform in mutation.c as List<R4.g_2>) {
                val fieldPath = transform.a
                val currentValue = baseDocument.e.f(fieldPath)
                // The base object is created lazily, so a mutation whose transforms all give null
                // adds no base mutation.
                val baseValue = transform.b.a(currentValue)
                if (baseValue != null) {
                    if (baseObject == null) {
                        baseObject = Q4.l_2()
                    }
                    baseObject.g(transform.a, baseValue)
                }
            }
            if (baseObject != null) {
                val mask = Q4.l_2.c(baseObject.b().O())
                val precondition = R4.m_2(null, java.lang.Boolean.TRUE)
                val key = mutation.a
                baseMutations.add(R4.l_2(key, baseObject, mask, precondition))
            }
        }
        val batch: R4.i = localStore.c.b(fourth as Timestamp, baseMutations, mutations)
        val overlayMutations = HashMap<Q4.h_2, R4.h_2>()
        for (key in batch.b() as Set<Q4.h_2>) {
            val document = (overlayedDocuments[key] as P4.o_2).a
            var mask: R4.f_2? = batch.a(document, (overlayedDocuments[key] as P4.o_2).b)
            // For these keys the mask from the batch is dropped and the overlay is built with a
            // null mask.
            if (docsWithoutRemoteVersion.contains(key)) {
                mask = null
            }
            val overlay = R4.h_2.c(document, mask)
            if (overlay != null) {
                overlayMutations[key] = overlay
            }
            // This runs after the overlay is computed, so the overlay reflects the document before
            // Q4.n_2.b is set.
            if (!document.i()) {
                document.b(Q4.n_2.b)
            }
        }
        val documentOverlayCache = localStore.d
        val batchId = batch.a
        documentOverlayCache.a0(batchId, overlayMutations)
        return P4.d_2.a(batchId, overlayedDocuments)
    }

    override fun h(container: k2.o_2): Any {
        // Each executor is looked up by its own key, in the order first, second, third, fourth,
        // matching the constructor's parameters.
        return g4.b_2(
            container.a(a4.g_2::class.java) as a4.g_2,
            container.e(V4.g_2::class.java),
            container.d(first as l4.o_2) as Executor,
            container.d(second as l4.o_2) as Executor,
            container.d(third as l4.o_2) as Executor,
            container.d(fourth as l4.o_2) as ScheduledExecutorService
        )
    }

    override fun onUserEarnedReward(rewardItem: RewardItem) {
        val fragment = first as Renrara
        val unlockJobType = second as String
        val unlockUploadType = third as String
        // After the job starts, the overlay is hidden and rewardedAd is cleared, so
        // refreshRewardedAdButton sees that no ad is loaded.
        fragment.createJob("", unlockJobType, unlockUploadType, true)
        (fourth as ConstraintLayout).setVisibility(View.INVISIBLE)
        fragment.studioMasterActivity.rewardedAd = null
        fragment.refreshRewardedAdButton()
    }
}
