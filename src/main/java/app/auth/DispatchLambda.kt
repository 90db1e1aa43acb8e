/*
 * Routes the results of asynchronous tasks to screen-specific handlers, choosing one branch by the
 * kind fixed at construction. Each branch casts the task result and the two stored objects to the
 * types it expects, so the constructor arguments must match the kind or a ClassCastException is
 * thrown. Branches read documents, fill lists and card views, write follow-up records, launch a
 * screen or push upload progress into the fields of a model object. Nothing is returned. Some
 * branches are built to run again on a later call with the same arguments: the product branch
 * skips cards it already added, and the upload branches overwrite the previous progress values.
 */
package app.auth

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.lifecycle.MutableLiveData
import androidx.viewbinding.ViewBindings
import androidx.recyclerview.widget.RecyclerView
import app.faceset.FacesetItem
import app.galberio.FacesetItemBinding
import app.galberio.FaceModelManager
import com.zalnotor.dfstudio.MainActivity
import com.zalnotor.dfstudio.R
import com.zalnotor.dfstudio.galberio0.job_setup.JobSetupFailureListener
import com.zalnotor.dfstudio.galberio0.job_setup.JobSetupSnapshotHandler
import com.zalnotor.dfstudio.galberio0.job_setup.JobSetupSuccessListener
import com.zalnotor.dfstudio.galberio0.job_setup.JobSetupTabFaceset
import com.zalnotor.dfstudio.galberio0.job_setup.JobSetupTabSubmit
import com.zalnotor.dfstudio.galberio0.tabs.Renrara
import com.zalnotor.dfstudio.galberio0.tabs.JobsTabFragment
import com.zalnotor.dfstudio.galberio0.tabs.TabNavigationStore
import com.zalnotor.dfstudio.galberio1.userIssue.UserIssue
import com.zalnotor.dfstudio.galberio1.userIssue.UserIssueActivity
import com.zalnotor.dfstudio.galberio1.userIssue.UserIssueMessage
import com.zalnotor.dfstudio.galberio1.v5.V5TaskSelectionActivity
import com.zalnotor.dfstudio.galberio1.swapdevice.V6MainUiActivity
import com.zalnotor.dfstudio.galberio1.vm.CheckpointViewModel
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.storage.StreamDownloadTask
import com.google.firebase.storage.UploadTask
import java.io.File
import java.util.Objects
import kotlin.jvm.internal.Ref

// Shared callback; [kind] selects which screen's handler runs.
class DispatchLambda(
    @JvmField val kind: Int,
    @JvmField val primary: Any?,
    @JvmField val secondary: Any?
) : Function1<Any?, Unit> {

    /**
     * Receives the result of the task this instance was registered on. Its type depends on kind:
     * for example, a QuerySnapshot for kinds 1 and 3, a product list for
     * 5, and a transfer snapshot for 8 and above.
     */
    override fun invoke(task: Any?) {
        when (kind) {
            0 -> {
                task as Void?
                val user = primary as FirebaseUser
                val activity = secondary as MainActivity
                // Looks up the users document keyed by the user's uid. On success the result
                // goes through SuccessForwarder to a StartupRouter that wraps the activity.
                val userTask = FirebaseFirestore.getInstance().collection("users").document(user.uid).get()
                val callback = StartupRouter(activity, 2)
                userTask.addOnSuccessListener(SuccessForwarder(2, callback))
            }
            1 -> {
                val snapshot = task as QuerySnapshot
                val faceset = primary as JobSetupTabFaceset
                val facesetId = secondary as String
                // An empty result means no earlier record exists for this faceset, so a purchase
                // request is built. A non-empty result shows a toast and moves straight to the
                // next step without writing anything.
                if (snapshot.documents.isEmpty()) {
                    val ref = Ref.ObjectRef<Any?>()
                    faceset.viewModel.setLoading(true)
                    val map = HashMap<String, Any>()
                    map["item"] = "faceset"
                    map["type"] = "purchase"
                    map["facesetId"] = facesetId
                    map["processed"] = false
                    // The request map is added to the user's purchasesWithCredits. On success, the handler
                    // receives an empty ObjectRef holder together with the tab and faceset id.
                    // Failures go to a listener bound to the same tab.
                    val purchaseTask = faceset.viewModel.purchasesQuery.add(map)
                    val handler = JobSetupSnapshotHandler(ref, faceset, facesetId, 0)
                    purchaseTask.addOnSuccessListener(JobSetupSuccessListener(4, handler))
                        .addOnFailureListener(JobSetupFailureListener(faceset, 2))
                } else {
                    Toast.makeText(faceset.requireContext(), "Faceset already unlocked", Toast.LENGTH_LONG).show()
                    faceset.proceedToNextStep()
                }
            }
            2 -> {
                val data = task as DocumentSnapshot
                val uploadType = primary as String
                val submit = secondary as JobSetupTabSubmit
                // Each queue count is parsed from its string form, so every field must render as
                // an integer text such as "4".
                val smallQueue = data.get("smallQueue").toString().toInt()
                val imageQueue = data.get("imageQueue").toString().toInt()
                val largeQueue = data.get("largeQueue").toString().toInt()
                val largeQueue2 = data.get("largeQueue2").toString().toInt()
                // Queue estimates in hours, weighted by the backlog of each queue
                try {
                    // Any exception thrown inside this block is swallowed, leaving the previous
                    // texts in place. An uploadType that matches none of the four strings changes
                    // nothing.
                    when (uploadType) {
                        "singleVideo" -> {
                            // Each job in largeQueue2 weighs three times a job in largeQueue. For
                            // example, largeQueue2=2 and largeQueue=1 give (6+1)/7+1 = 2.0 hours.
                            // The large variant below adds 2 instead of 1, giving 3.0.
                            val hours = (largeQueue2 * 3.0 + largeQueue) / 7.0 + 1.0
                            submit.binding.queueTitle.text =
                                String.format("Estimated queue time: %.1f hours", hours)
                            submit.binding.queueDetail.text = "Estimated job time: 1 hour"
                        }
                        "multipleImage" -> {
                            // Linear in imageQueue. For example, imageQueue=12 gives
                            // 12×0.0417+0.133 ≈ 0.63, shown as "0.6 hours".
                            val hours = imageQueue * 0.041666666666666664 + 0.13333333333333333
                            submit.binding.queueTitle.text =
                                String.format("Estimated queue time: %.1f hours", hours)
                            submit.binding.queueDetail.text = "Estimated job time: 5 minutes"
                        }
                        "singleVideoLarge" -> {
                            val hours = (largeQueue2 * 3.0 + largeQueue) / 7.0 + 2.0
                            submit.binding.queueTitle.text =
                                String.format("Estimated queue time: %.1f hours", hours)
                            submit.binding.queueDetail.text = "Estimated job time: 3 hours"
                        }
                        "singleVideoSmall" -> {
                            // The per-job weight for the small queue rises when imageQueue is
                            // non-zero. For example, smallQueue=6 gives 6×0.0667+0.133 ≈ 0.53 when
                            // imageQueue is 0, and 6×0.0833+0.133 ≈ 0.63 otherwise.
                            val hoursPerJob = if (imageQueue == 0) 0.06666666666666667 else 0.08333333333333333
                            val hours = smallQueue * hoursPerJob + 0.13333333333333333
                            submit.binding.queueTitle.text =
                                String.format("Estimated queue time: %.1f hours", hours)
                            submit.binding.queueDetail.text = "Estimated job time: 12 minutes"
                        }
                    }
                } catch (e: Exception) {
                }
            }
            3 -> {
                val snapshot = task as QuerySnapshot
                val renrara = primary as Renrara
                val view = renrara.view
                // When renrara.view is null, nothing is updated.
                if (view == null) {
                    Objects.toString(view)
                } else if (!snapshot.documents.isEmpty()) {
                    // An empty result leaves the current list untouched. Otherwise the list is
                    // cleared, notifyDataSetChanged() is called, and items are then re-added one at a time.
                    val adapter = (secondary as RecyclerView).adapter!!
                    val items = renrara.faceSetItems
                    items.clear()
                    adapter.notifyDataSetChanged()
                    for (document in snapshot.documents as List<DocumentSnapshot>) {
                        val id = document.id
                        val available = document.get("available").toString().toBoolean()
                        val unlocked = renrara.pendingItems.contains(id)
                        // A document is listed when it is available or its id is already in
                        // pendingItems (the unlocked ids). For example, available=false with an unlocked id still
                        // appears, with the unlocked flag set.
                        if (!available && !unlocked) {
                            continue
                        }
                        items.add(FacesetItem(id, document.get("name").toString(), "", false, unlocked, true, 0))
                        // Passes the index of the item just appended, so the adapter position
                        // matches the list index.
                        adapter.notifyItemInserted(items.size - 1)
                    }
                }
            }
            4 -> {
                val position = secondary as Int?
                val snapshot = task as StreamDownloadTask.TaskSnapshot
                val fragment = primary as JobsTabFragment
                // Percentage of bytesTransferred over totalByteCount. For example, 512 of 2048 give 25, which is
                // truncated to an integer for the progress bar.
                val progress = snapshot.bytesTransferred * 1.0 / (snapshot.totalByteCount * 1.0) * 100
                val recyclerJobs = fragment.binding.recyclerJobs as RecyclerView?
                if (recyclerJobs != null) {
                    // position (the row's adapter position) must be non-null here or !! throws. The
                    // bar is made visible before its progress is set on the same item view; a row
                    // scrolled out of view has no holder and is skipped.
                    recyclerJobs.findViewHolderForAdapterPosition(position!!)?.itemView?.findViewById<ProgressBar>(2131296912)?.visibility = View.VISIBLE
                    val recycler = fragment.binding.recyclerJobs as RecyclerView
                    recycler.findViewHolderForAdapterPosition(position)?.itemView?.findViewById<ProgressBar>(2131296912)
                        ?.setProgress(progress.toInt(), true)
                }
            }
            5 -> {
                val products = task as List<com.android.billingclient.api.ProductDetails>
                val store = primary as TabNavigationStore
                for (product in products) {
                    val productsById = store.mapOne
                    // Products already in productsById are skipped, so delivering the same list
                    // again adds no duplicate cards.
                    if (!productsById.containsKey(product.productId)) {
                        // The fragment makes its inflater on first use and keeps it, so later
                        // products reuse it.
                        val inflater = store.layoutInflater
                        val itemView = inflater.inflate(R.layout.store_item, store.binding.container as LinearLayout, false)
                        // Id of the first child view that could not be found
                        var missingId = 2131296428
                        // The three lookups run in order and missingId is moved forward before
                        // each one. A null at any step therefore leaves missingId holding the id
                        // used in the exception below.
                        val button = androidx.viewbinding.ViewBindings.findChildViewById<Button>(itemView, 2131296428)
                        if (button != null) {
                            missingId = 2131297653
                            val descriptionText = androidx.viewbinding.ViewBindings.findChildViewById<TextView>(itemView, 2131297653)
                            if (descriptionText != null) {
                                missingId = 2131297654
                                val titleText = androidx.viewbinding.ViewBindings.findChildViewById<TextView>(itemView, 2131297654)
                                if (titleText != null) {
                                    val cardView = itemView as CardView
                                    val itemBinding = FacesetItemBinding(cardView, button, descriptionText, titleText)
                                    titleText.text = product.title
                                    descriptionText.text = product.description
                                    button.isEnabled = true
                                    val offer = product.oneTimePurchaseOfferDetails
                                    // Button text comes from the offer's formatted price, or is
                                    // null when the product has no one-time offer.
                                    button.text = offer?.formattedPrice
                                    button.setOnClickListener(ClickDispatcher(6, store, product))
                                    val productId = product.productId
                                    // The product and its binding are recorded only after all
                                    // three views are found, so the maps never hold a product
                                    // without an added card.
                                    productsById[productId] = product
                                    store.mapTwo[productId] = itemBinding
                                    (store.binding.container as LinearLayout).addView(cardView)
                                    // continue skips the throw below. The throw is reached only
                                    // when one of the three lookups returned null.
                                    continue
                                }
                            }
                        }
                        val resourceName = itemView.resources.getResourceName(missingId)
                        throw NullPointerException("Missing required view with ID: " + resourceName)
                    }
                }
            }
            6 -> {
                val messages = task as List<UserIssueMessage>
                val recyclerView = primary as RecyclerView
                val activity = secondary as UserIssueActivity
                recyclerView.adapter?.notifyDataSetChanged()
                val issues = FirebaseFirestore.getInstance().collection("userIssues")
                // activeIssue.value must be non-null or !! throws.
                val issue = activity.activeIssue.value!!
                val messagesRef = issues.document((issue as UserIssue).docId).collection("messages")
                for (message in messages) {
                    val messageId = message.docId
                    // Only unseen messages get an update, with update("seen", true) on
                    // messages/<message id> under userIssues/<issue id>. Already-seen messages
                    // cause no write.
                    if (!message.seen) {
                        messagesRef.document(messageId).update("seen", true)
                    }
                }
            }
            7 -> {
                // The list contents are not used. Its arrival only triggers notifyDataSetChanged()
                // and the launch of V6MainUiActivity through launcher.
                task as List<*>
                val activity = secondary as V5TaskSelectionActivity
                (primary as RecyclerView).adapter?.notifyDataSetChanged()
                val intent = Intent(activity, V6MainUiActivity::class.java)
                activity.launcher.launch(intent)
            }
            8 -> {
                val snapshot = task as UploadTask.TaskSnapshot
                val faceSetZipFile = primary as File
                val manager = secondary as FaceModelManager
                // The total comes from the local file's length rather than from the snapshot. For
                // an empty file, total is 0 and the double division gives NaN or Infinity instead
                // of throwing.
                val length = faceSetZipFile.length()
                val transferred = snapshot.bytesTransferred * 1.0
                val total = length * 1.0
                (manager.status as MutableLiveData<Any?>).value = "Submitting model data"
                (manager.progressPercent as MutableLiveData<Any?>).value = transferred / total * 100
                val uploadedMegabytes = manager.uploadedMegabytes as MutableLiveData<Any?>
                val bytesPerKilobyte = 1024.0
                // Dividing by 1024 twice converts bytes to megabytes. For example, 5,242,880 bytes
                // gives 5.0.
                uploadedMegabytes.value = transferred / bytesPerKilobyte / bytesPerKilobyte
                (manager.totalMegabytes as MutableLiveData<Any?>).value = total / bytesPerKilobyte / bytesPerKilobyte
            }
            else -> {
                // Any kind not matched above, including negative values, runs this checkpoint
                // variant. It reports progress with the same arithmetic as kind 8 but under a
                // different status text.
                val snapshot = task as UploadTask.TaskSnapshot
                val checkpointFile = primary as File
                val viewModel = secondary as CheckpointViewModel
                val length = checkpointFile.length()
                val transferred = snapshot.bytesTransferred * 1.0
                val total = length * 1.0
                viewModel.status.value = "Submitting checkpoint data"
                viewModel.progressPercent.value = transferred / total * 100
                val uploadedMegabytes = viewModel.uploadedMegabytes
                val bytesPerKilobyte = 1024.0
                uploadedMegabytes.value = transferred / bytesPerKilobyte / bytesPerKilobyte
                viewModel.totalMegabytes.value = total / bytesPerKilobyte / bytesPerKilobyte
            }
        }
    }
}
