/*
 * Handles Firestore snapshot events for V6DeepfakeStudio in two modes chosen by kind. Kind 0 sends
 * a document's credits count to mutableSyncState, or -1 on error. Any other kind removes
 * faceModelListener on an error, a null query or an empty query, and otherwise shows a notice
 * unless the first document is marked seen.
 */
package com.zalnotor.dfstudio.galberio1.swapdevice

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.QuerySnapshot

class CreditsMessageCallback(
    val owner: V6DeepfakeStudio,
    val kind: Int,
) : EventListener<Any> {
    override fun onEvent(snapshot: Any?, error: FirebaseFirestoreException?) {
        when (kind) {
            0 -> {
                val document = snapshot as DocumentSnapshot?
                when {
                    error != null -> owner.mutableSyncState.value = -1
                    document != null -> owner.mutableSyncState.value =
                        (document.get("credits")?.toString()?.toFloat() ?: 0f).toInt()
                }
            }
            else -> {
                val query = snapshot as QuerySnapshot?
                when {
                    error != null -> owner.faceModelListener?.remove()
                    query == null -> owner.faceModelListener?.remove()
                    query.isEmpty -> owner.faceModelListener?.remove()
                    // Only text equal to "true", ignoring case, counts as seen; any other value
                    // shows the notice.
                    query.documents.first().get("seen").toString().toBoolean() -> Unit
                    else -> owner.showMessage("New message for your issue")
                }
            }
        }
    }
}
