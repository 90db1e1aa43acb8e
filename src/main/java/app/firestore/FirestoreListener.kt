/*
 * Receives one snapshot event, onEvent(value, error), and routes it by listenerType. Type 0 converts a
 * raw document result, type 1 converts a raw query result and any other value handles faceset
 * purchases. The first two wrap the raw B_2 value as a DocumentSnapshot or QuerySnapshot and pass
 * it, or the error, to callback, which is itself an EventListener. The purchases path marks
 * facesets in a JobSetupTabFaceset as unlocked and refreshes its list. The meaning of firestore
 * and callback changes with the type.
 */
package app.firestore

import N4.B_2
import androidx.recyclerview.widget.RecyclerView
import com.zalnotor.dfstudio.galberio0.job_setup.JobSetupTabFaceset
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QueryDocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import e1.a_2
import kotlin.jvm.internal.Ref

// Snapshot listener for a document, a query or the faceset purchases, chosen by listenerType.
class FirestoreListener<T>(
    val listenerType: Int,
    val firestore: Any?,
    val callback: Any?
) : EventListener<T> {
    override fun onEvent(value: T?, error: FirebaseFirestoreException?) {
        when (listenerType) {
            LISTENER_DOC_ITERATE -> onDocumentSnapshot(firestore as DocumentReference, value as B_2?, error)
            LISTENER_QUERY_ITERATE -> onQuerySnapshot(firestore as Query, value as B_2?, error)
            else -> onPurchasesSnapshot(value as QuerySnapshot?, error)
        }
    }

    private fun onPurchasesSnapshot(value: QuerySnapshot?, error: FirebaseFirestoreException?) {
        // In this mode, firestore holds a reference cell and callback holds the faceset tab, and
        // an error is ignored.
        val processedKey = "processed"
        @Suppress("UNCHECKED_CAST")
        val purchasesWithCreditsRefListener = firestore as Ref.ObjectRef<ListenerRegistration?>
        val jobSetupTabFaceset = callback as JobSetupTabFaceset
        if (error == null) {
            // A missing or empty result removes the referenced registration, if one is set, and
            // returns.
            if (value == null || value.isEmpty) {
                purchasesWithCreditsRefListener.element?.remove()
                return
            }

            var allProcessed = true
            for (documentSnapshot in value) {
                val doc = documentSnapshot as QueryDocumentSnapshot

                if (doc.exists()) {
                    // The field is read as text, and toBoolean is true only for "true" in any
                    // letter case, so a null value, read as "null", counts as not processed.
                    if (doc.get(processedKey).toString().toBoolean()) {
                        jobSetupTabFaceset.unlockedFacesetIds.add(doc.get("facesetId").toString())
                        for (facesetItem in jobSetupTabFaceset.usableFacesetItems) {
                            if (doc.get("facesetId").toString() == facesetItem.facesetId) {
                                // Each matching item is marked unlocked and the adapter is notified
                                // once per match, and adapter!! throws when no adapter is
                                // attached.
                                facesetItem.unlocked = true
                                (jobSetupTabFaceset.binding.recyclerView as RecyclerView).adapter!!.notifyDataSetChanged()
                            }
                        }
                    } else {
                        allProcessed = false
                    }
                } else {
                    purchasesWithCreditsRefListener.element?.remove()
                }

                // This check runs after every document, so the registration is removed for each
                // document as long as every document so far was processed.
                if (allProcessed) {
                    purchasesWithCreditsRefListener.element?.remove()
                }
            }
        }
    }

    private fun onQuerySnapshot(query: Query, snapshot: B_2?, error: FirebaseFirestoreException?) {
        val taskCompletionSource = callback as EventListener<Any?>
        if (error != null) {
            taskCompletionSource.onEvent(null, error)
        } else {
            val hasValue = snapshot != null
            a_2.m(hasValue, "Got event without value or error set")
            val firestore = query.b
            // snapshot!! throws on a null value, and the wrapped result reuses query.b.
            taskCompletionSource.onEvent(QuerySnapshot(query, snapshot!!, firestore), null)
        }
    }

    private fun onDocumentSnapshot(docRef: DocumentReference, docSnapshot: B_2?, error: FirebaseFirestoreException?) {
        val taskCompletionSource = callback as EventListener<Any?>
        if (error != null) {
            taskCompletionSource.onEvent(null, error)
        } else {
            val hasValue = docSnapshot != null
            a_2.m(hasValue, "Got event without value or error set")
            // A document query may yield at most one entry, and the key is then looked up in that
            // result.
            val singleDocument = docSnapshot!!.b.a.size() <= 1
            a_2.m(singleDocument, "Too many documents returned on a document query")
            val key = docRef.a
            val document = docSnapshot.b.a.f(key) as com.google.firebase.firestore.model.a_2?
            val snapshot = if (document != null) {
                DocumentSnapshot(
                    docRef.b,
                    document.a,
                    document,
                    docSnapshot.e,
                    docSnapshot.f.a.e(document.a)
                )
            } else {
                // With no entry for the key, the snapshot still carries the key, but with a null
                // document and false.
                DocumentSnapshot(
                    docRef.b,
                    key,
                    null,
                    docSnapshot.e,
                    false
                )
            }
            taskCompletionSource.onEvent(snapshot, null)
        }
    }

    /**
     * Any type other than these two takes the purchases path.
     */
    private companion object {
        private const val LISTENER_QUERY_ITERATE = 1
        private const val LISTENER_DOC_ITERATE = 0
    }
}
