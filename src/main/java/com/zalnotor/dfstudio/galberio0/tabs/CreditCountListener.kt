/*
 * Shows the user's credit count in the tab's credit label each time a Firestore document snapshot
 * arrives.
 */
package com.zalnotor.dfstudio.galberio0.tabs

import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener

class CreditCountListener(private val navigationStore: TabNavigationStore) :
    EventListener<DocumentSnapshot> {
    override fun onEvent(documentSnapshot: DocumentSnapshot?, firebaseFirestoreException: FirebaseFirestoreException?) {
        navigationStore.currentUser.uid
        // On an error or a missing snapshot, the label keeps its previous text.
        if (firebaseFirestoreException == null && documentSnapshot != null) {
            // A document without a "credits" field shows "Credits: 0".
            navigationStore.binding.textCreditCount.text = String.format(
                "Credits: %s",
                documentSnapshot.get("credits")?.toString() ?: "0"
            )
        }
    }
}
