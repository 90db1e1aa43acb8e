/*
 * Reacts to updates of one watched document, with kind choosing the flow and how instance,
 * listenerRef, ui1 and ui2 are cast. Kind 0 waits until the document reports processed with a
 * faceset id, then stops listening, hides two layouts and opens FacesetJob; a missing document
 * also stops listening but reloads jobs. The other kinds wait for processed, then remove and
 * forget the pending purchase keyed by the transaction id, re-enable the purchase button with the
 * product price and consume the purchase when it is not acknowledged.
 */
package com.zalnotor.dfstudio.galberio0.tabs

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import com.android.billingclient.api.Purchase
import com.zalnotor.dfstudio.galberio0.jobs.FacesetJob
import com.zalnotor.dfstudio.galberio1.v5.V5StoreActivity
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import app.galberio.FacesetItemBinding
import java.io.Serializable
import kotlin.jvm.internal.Ref

class PurchaseCompletionListener(
    private val instance: Any?,
    private val listenerRef: Serializable?,
    private val ui1: Any?,
    private val ui2: Any?,
    private val kind: Int
) : EventListener<DocumentSnapshot> {

    // kind 0: faceset processing in Renrara, 1: purchase in TabNavigationStore, other: purchase in V5StoreActivity
    override fun onEvent(
        documentSnapshot: DocumentSnapshot?,
        firestoreException: FirebaseFirestoreException?
    ) {
        when (kind) {
            0 -> {

                val owner = instance as Renrara

                // An error event is ignored and the listener stays registered for later events.
                if (firestoreException != null) return

                if (documentSnapshot == null || !documentSnapshot.exists()) {
                    owner.loadJobs()
                    // The registration is read through a Ref whose element may still be null, in
                    // which case nothing is removed.
                    val registration = listenerRef as Ref.ObjectRef<ListenerRegistration?>
                    registration.element?.remove()
                    return
                }

                // String.valueOf turns a missing field into the text "null", so parseBoolean gives
                // false and facesetId is non-empty.
                val isProcessed = java.lang.String.valueOf(documentSnapshot["processed"])
                val facesetId = java.lang.String.valueOf(documentSnapshot["facesetId"])

                // Keeps listening until processed parses as true and facesetId is a non-empty
                // string.
                if (!java.lang.Boolean.parseBoolean(isProcessed) || facesetId == "") return

                val purchaseSpinner = ui1 as ConstraintLayout
                purchaseSpinner.visibility = View.INVISIBLE
                val registration = listenerRef as Ref.ObjectRef<ListenerRegistration?>
                registration.element?.remove()

                // Navigate to FacesetJob
                val intent = Intent(owner.context, FacesetJob::class.java)
                // Only the faceset id is passed to FacesetJob, under the key facesetId.
                val bundle = Bundle()
                bundle.putString("facesetId", facesetId)
                intent.putExtras(bundle)
                owner.startActivity(intent)

                val button = ui2 as ConstraintLayout
                button.visibility = View.INVISIBLE
                Toast.makeText(owner.context, "Faceset created", Toast.LENGTH_LONG).show()
            }

            1 -> {

                val store = instance as TabNavigationStore
                val itemBinding = ui1 as FacesetItemBinding
                val purchase = ui2 as Purchase

                if (firestoreException != null) {
                    return
                }

                // A null snapshot without an error throws NullPointerException here.
                documentSnapshot!!
                if (!java.lang.Boolean.parseBoolean(java.lang.String.valueOf(documentSnapshot["processed"]))) {
                    return
                }

                val txId = listenerRef as String
                // Removes the registration stored for this transaction, then deletes the map entry
                // so the purchase is no longer pending.
                store.mapThree[txId]?.remove()
                store.mapThree.remove(txId)

                val button = itemBinding.purchaseButton
                button.isEnabled = true

                // With no stored details for txId the price is null and the button gets null text.
                val productDetails = store.mapOne[txId]
                val price = productDetails?.oneTimePurchaseOfferDetails?.formattedPrice
                button.text = price

                if (!purchase.isAcknowledged) {
                    store.getViewModel().consumePurchase(purchase)
                }
            }

            else -> {

                val activity = instance as V5StoreActivity
                val purchase = ui2 as Purchase

                if (firestoreException != null) {
                    // An error also clears purchasePending here, which kind 1 has no counterpart
                    // for.
                    activity.purchasePending = false
                    return
                }

                documentSnapshot!!
                if (!java.lang.Boolean.parseBoolean(java.lang.String.valueOf(documentSnapshot["processed"]))) {
                    return
                }

                val txId = listenerRef as String
                activity.pendingPurchases[txId]?.remove()
                activity.pendingPurchases.remove(txId)

                val btn = ui1 as Button
                btn.isEnabled = true
                btn.text = activity.productDetails[txId]?.oneTimePurchaseOfferDetails?.formattedPrice

                if (!purchase.isAcknowledged) {
                    activity.viewModel.consumePurchase(purchase)
                }
                // purchasePending is cleared only after a processed event or an error; unprocessed
                // events leave it set.
                activity.purchasePending = false
            }
        }
    }

}
