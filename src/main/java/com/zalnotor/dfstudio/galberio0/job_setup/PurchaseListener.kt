/*
 * Reacts to Firestore snapshot events for purchases and credits, with kind deciding how value,
 * first and second are cast. Kind 0 watches one purchase document. Once that purchase is
 * processed, it records the faceset as unlocked, reloads the faceset tab and removes its own
 * registration through the shared Ref holder. Kind 1 walks a query of credit purchases and unlocks
 * the matching faceset items in a RecyclerView. Any other kind writes the user's credit balance
 * into two TextViews. No branch does anything when error is non-null.
 */
package com.zalnotor.dfstudio.galberio0.job_setup

import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.firestore.ListenerRegistration
import com.zalnotor.dfstudio.galberio0.tabs.Renrara
import com.google.firebase.firestore.FirebaseFirestoreException
import kotlin.jvm.internal.Ref

// kind 0: single purchase of a faceset, 1: all purchases with credits, else: credits display;
// T is the snapshot type of the reference it listens to (DocumentSnapshot for 0 and else,
// QuerySnapshot for 1)
class PurchaseListener<T>(
    val fragment: Fragment,
    val first: Any,
    val second: Any,
    val kind: Int
) : EventListener<T> {

    /**
     * Convenience form for kind 1: the Renrara fragment becomes fragment, the registration
     * holder becomes first and the RecyclerView becomes second.
     */
    constructor(
        purchasesWithCreditsRefListener: Ref.ObjectRef<*>,
        renrara: Renrara,
        recyclerView: RecyclerView
    ) : this(renrara, purchasesWithCreditsRefListener, recyclerView, 1)

    @Suppress("UNCHECKED_CAST")
    override fun onEvent(value: T?, error: FirebaseFirestoreException?) {
        when (kind) {
            0 -> {
                val documentSnapshot = value as DocumentSnapshot?
                val faceset = fragment as JobSetupTabFaceset
                val userPurchasesWithCreditsRefListener = first as Ref.ObjectRef<ListenerRegistration?>
                val facesetId = second as String
                if (error == null) {
                    if (documentSnapshot != null && documentSnapshot.exists()) {
                        // The field is turned into text before parsing, so a missing field gives
                        // "null" and counts as false. Only "true", in any letter case, counts as
                        // processed.
                        if ("${documentSnapshot.get("processed")}".toBoolean()) {
                            faceset.unlockedFacesetIds.add(facesetId)
                            faceset.loadFacesets()
                            val context = faceset.context
                            if (context != null) {
                                Toast.makeText(context, "Faceset unlocked", Toast.LENGTH_LONG).show()
                            }
                            // Removing the registration here stops further events once the unlock
                            // is done. An unprocessed document keeps the listener alive for the
                            // next update.
                            userPurchasesWithCreditsRefListener.element?.remove()
                        }
                    } else {
                        // A missing document still triggers a reload and detaches the listener.
                        faceset.loadFacesets()
                        userPurchasesWithCreditsRefListener.element?.remove()
                    }
                    // Runs for every error-free event, processed or not, so the loading state is
                    // cleared even while the purchase is still pending.
                    faceset.viewModel.setLoading(false)
                }
            }

            1 -> {
                val querySnapshot = value as QuerySnapshot?
                val purchasesWithCreditsRefListener = first as Ref.ObjectRef<ListenerRegistration?>
                val renrara = fragment as Renrara
                if (error == null) {
                    if (querySnapshot != null && !querySnapshot.isEmpty) {
                        // stays false once any existing purchase is still unprocessed
                        var allProcessed = true
                        for (purchase in querySnapshot) {
                            // A document that does not exist detaches the listener, but the loop
                            // still goes on through the remaining documents.
                            if (!purchase.exists()) {
                                purchasesWithCreditsRefListener.element?.remove()
                            } else if ("${purchase.get("processed")}".toBoolean()) {
                                // The id is stored in its text form, so a missing facesetId field
                                // is added as "null".
                                renrara.pendingItems.add("${purchase.get("facesetId")}")
                                for (item in renrara.faceSetItems) {
                                    if ("${purchase.get("facesetId")}" == item.facesetId) {
                                        // Every item whose id matches is flagged as unlocked, and
                                        // the adapter is refreshed once per match.
                                        item.unlocked = true
                                        (second as RecyclerView).adapter!!.notifyDataSetChanged()
                                    }
                                }
                            } else {
                                // Once it is cleared, allProcessed stays false for the rest of the
                                // loop.
                                allProcessed = false
                            }
                            // The check runs after each document, so the registration is removed
                            // as soon as every document seen so far is processed. For example,
                            // with a processed purchase followed by an unprocessed one, removal
                            // happens after the first.
                            if (allProcessed) {
                                purchasesWithCreditsRefListener.element?.remove()
                            }
                        }
                    } else {
                        // A null or empty result leaves nothing to wait for, so the listener is
                        // detached.
                        purchasesWithCreditsRefListener.element?.remove()
                    }
                }
            }

            else -> {
                val creditTitle = first as TextView
                val creditText = second as TextView
                val documentSnapshot = value as DocumentSnapshot?
                val renrara = fragment as Renrara
                val uid = renrara.currentUser?.uid
                if (error == null && documentSnapshot != null) {
                    val tempCredits = documentSnapshot.get("credits") ?: "0"
                    renrara.pendingJobCount = "$tempCredits".toDouble().toInt()
                    // For example, 12 gives "Credits: 12", and the same text is shown in both
                    // views.
                    val text = String.format("Credits: %s", renrara.pendingJobCount)
                    try {
                        creditTitle.text = text
                        creditText.text = text
                    } catch (e: Exception) {
                    }
                }
            }
        }
    }
}
