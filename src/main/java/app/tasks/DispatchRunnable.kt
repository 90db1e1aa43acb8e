/*
 * Runs one of nine unrelated tasks chosen by kind, casting the three untyped slots to whatever
 * that case needs. The cases cover delivering a value and an error to a listener, writing
 * mutations locally and registering their completion source, allocating a listen target, loading
 * an EmojiCompat font provider, handling the server replies for job creation and deletion, running
 * an intent with a completion signal, finishing fragment animations, and chaining a Callable's
 * Task onto a completion source. Slot values must match the kind, or run throws
 * ClassCastException.
 */
package app.tasks

import android.content.Intent
import android.view.View
import android.widget.Toast
import com.zalnotor.dfstudio.galberio0.JobSuccessCallback
import com.zalnotor.dfstudio.galberio0.jobs.FacesetJob
import com.zalnotor.dfstudio.galberio0.tabs.Renrara
import com.zalnotor.dfstudio.galberio0.tabs.FunctionSuccessListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.local.QueryPurpose
import com.google.firebase.storage.FirebaseStorage
import h0.V_2
import java.util.Date
import java.util.concurrent.Callable
import java.util.concurrent.Executor
import java.util.concurrent.ThreadPoolExecutor
import org.json.JSONObject
import P4.H_2

/**
 * Runnable shared by several callbacks; [kind] selects which one runs.
 */
class DispatchRunnable(
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val kind: Int
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                // first is the listener, second the value passed on as is, third the optional
                // error; either of the last two may be null.
                val eventListener = first as N4.c_2
                val error = third as FirebaseFirestoreException?
                // Muted listeners drop the event.
                if (!eventListener.c) {
                    eventListener.b.a(second, error)
                }
            }

            1 -> {
                // Kind 1: first holds the engine, second the mutation list, third the
                // TaskCompletionSource stored under the batch.
                val syncEngine = (first as N4.n_2).f
                syncEngine.c("writeMutations")
                val localStore = syncEngine.a
                // One timestamp is taken before the write, so every mutation in the batch shares
                // it when CallbackHolder builds the batch.
                val date = Date()
                val timestamp = Timestamp(date)
                // A set removes duplicate keys, so two mutations on one document look up its base
                // document once.
                val keys = HashSet<Q4.h_2>()
                val mutations = second as List<R4.h_2>
                for (mutation in mutations) {
                    keys.add(mutation.a)
                }
                val writer = CallbackHolder(localStore, keys, mutations, timestamp)
                // F runs the CallbackHolder, whose get builds its result from the batch id and the
                // overlaid documents.
                val result = localStore.a.F("Locally write mutations", writer) as P4.d_2
                val batchId = result.a
                val callbacksByUser = syncEngine.w as HashMap<Any?, Any?>
                // Sources are grouped per syncEngine.z; the inner map is created on first use, so
                // the put below always has a map.
                var callbacks = callbacksByUser[syncEngine.z] as MutableMap<Any?, Any?>?
                if (callbacks == null) {
                    callbacks = HashMap()
                    callbacksByUser[syncEngine.z] = callbacks
                }
                // A repeated result.a replaces the source stored earlier under it.
                callbacks[batchId] = third as TaskCompletionSource<*>
                syncEngine.d(result.b, null)
                syncEngine.b.b()
            }

            2 -> {
                val localStore = first as P4.i
                val targetIdGenerator = localStore.l
                // Ids advance by two from the stored value, so the sequence keeps the parity of
                // its start: a stored 4 hands out 4, then 6, then 8.
                val targetId = targetIdGenerator.a
                targetIdGenerator.a = targetId + 2
                val targetHolder = second as P4.m_2
                // run returns nothing, so the id and the target data are handed back through
                // targetHolder.
                targetHolder.a = targetId
                val sequenceNumber = localStore.a.t().f()
                val target = third as N4.z_2
                val targetData = H_2(target, targetId, sequenceNumber, QueryPurpose.LISTEN)
                targetHolder.b = targetData
                localStore.i.b(targetData)
            }

            3 -> {
                val loader = first as V2.b_2
                val loaderCallback = second as com.bumptech.glide.d_2
                val executor = third as ThreadPoolExecutor
                try {
                    // A null result is turned into an exception so it takes the same catch as any
                    // other failure.
                    val fontInfo = com.bumptech.glide.c_2.c(loader.b)
                    if (fontInfo == null) {
                        throw RuntimeException("EmojiCompat font provider not available on this device.")
                    }
                    val metadataLoader = fontInfo.b as c0.r_2
                    // The executor is set while holding metadataLoader.d, so other code that locks
                    // on it sees the assignment.
                    synchronized(metadataLoader.d) {
                        metadataLoader.f = executor
                    }
                    (fontInfo.b as c0.j).a(c0.m_2(loaderCallback, executor))
                } catch (e: Throwable) {
                    loaderCallback.f(e)
                    // The executor is shut down only on failure; on success it goes on with the
                    // callback to c0.m_2.
                    executor.shutdown()
                }
            }

            4 -> {
                // Kind 4: first is the job screen, second the server reply, third the activity
                // used for the toast and the ad.
                val job = first as FacesetJob
                val response = second as JSONObject?
                if (response != null) {
                    val error = response.get("error")
                    // get returns an untyped value compared by equals with Integer 0, so a Long or
                    // the string "0" takes the error branch.
                    if (error == 0) {
                        response.getString("message")
                        val activity = third as FacesetJob
                        Toast.makeText(activity, "Job created", Toast.LENGTH_LONG).show()
                        // Clear the files left from the upload.
                        if (job.jobDirectory().exists()) {
                            val files = job.jobDirectory().listFiles()
                            // listFiles gives null when the path can't be listed; both the null
                            // and the empty case skip the loop.
                            if (files != null && files.size != 0) {
                                job.jobDirectory().absolutePath
                                for (file in files) {
                                    // delete reports failure by returning false, which is ignored;
                                    // the catch only handles thrown exceptions.
                                    try {
                                        file.delete()
                                        file.absolutePath
                                    } catch (e: Exception) {
                                        file.absolutePath
                                    }
                                }
                            }
                        }
                        job.jobHandler.loadJobs()
                        // finish runs on all three paths: after showing the ad, with no ad, or
                        // when showing throws.
                        try {
                            val ad = job.interstitialAd
                            if (ad != null) {
                                ad.show(activity)
                                job.finish()
                            } else {
                                job.finish()
                            }
                        } catch (e: Exception) {
                            job.finish()
                        }
                    } else {
                        // The screen stays open and shows, for example, "Error 2: " followed by
                        // the server's message.
                        job.setupNavigation("Error " + error + ": " + response.getString("message"), false)
                    }
                } else {
                    job.setupNavigation("Network error", false)
                }
            }

            5 -> {
                // Kind 5: first is the reply, second the fragment, third the job id used in the
                // storage path.
                val response = first as JSONObject?
                val fragment = second as Renrara
                if (response != null) {
                    // getInt also converts a numeric string, so here "0" counts as success.
                    val error = response.getInt("error")
                    if (error == 0) {
                        // Any exception from building or showing a toast is swallowed, so
                        // loadJobs still runs on every branch.
                        try {
                            Toast.makeText(fragment.context, response.getString("message"), Toast.LENGTH_SHORT).show()
                        } catch (e: Exception) {
                        }
                        // Remove the job's uploaded files from storage: the folder is listed and
                        // JobSuccessCallback deletes what it holds.
                        val task: Task<*> = FirebaseStorage.getInstance().reference
                            .child("/users/" + response.getString("userId") + "/jobs/" + (third as String)).listAll()
                        // The storage delete runs asynchronously and loadJobs does not wait for
                        // it, so the list may refresh before the files are gone.
                        val callback = JobSuccessCallback(3)
                        task.addOnSuccessListener(FunctionSuccessListener(6, callback))
                        fragment.loadJobs()
                    } else {
                        try {
                            Toast.makeText(
                                fragment.context,
                                "Error " + error + ": " + response.getString("message"),
                                Toast.LENGTH_SHORT
                            ).show()
                        } catch (e: Exception) {
                        }
                        fragment.loadJobs()
                    }
                } else {
                    try {
                        Toast.makeText(fragment.context, "Network error", Toast.LENGTH_SHORT).show()
                    } catch (e: Exception) {
                    }
                    fragment.loadJobs()
                }
            }

            6 -> {
                val intent = second as Intent
                val completion = third as TaskCompletionSource<Void?>
                val service = first as e5.g_2
                // finally resolves completion with null even when service.b throws, so waiters are
                // released while the exception still leaves run.
                try {
                    service.b(intent)
                } finally {
                    completion.setResult(null)
                }
            }

            7 -> {
                val awaitingContainerChanges = first as MutableList<*>
                val operation = second as V_2
                // Removing the operation makes this run at most once per operation; a second
                // dispatch for it does nothing.
                if (awaitingContainerChanges.contains(operation)) {
                    awaitingContainerChanges.remove(operation)
                    val view = operation.c.R
                    val state = operation.a
                    state.a(view)
                }
            }

            8 -> {
                val controller = first as h0.h_2
                val animationInfo = third as h0.d_2
                // Same steps as CallbackHolder.e, but without clearing the animation or logging.
                controller.a.endViewTransition(second as View)
                animationInfo.e()
            }

            else -> {
                // Any kind other than 0 to 8 lands here: first is a Callable that must return a
                // Task, second the continuation executor, third the completion source.
                val callable = first as Callable<*>
                val executor = second as Executor
                val completion = third as TaskCompletionSource<*>
                try {
                    (callable.call() as Task<Any?>).continueWith(executor, r4.w_2(completion, 2))
                } catch (e: Exception) {
                    // Failures in call or the cast fail the completion source instead of escaping
                    // run; later failures of the Task go to the continuation.
                    completion.setException(e)
                }
            }
        }
    }
}
