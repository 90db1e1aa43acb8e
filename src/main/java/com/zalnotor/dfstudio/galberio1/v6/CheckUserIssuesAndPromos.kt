/*
 * Loads the user's active issue and keeps one Firestore snapshot listener on that issue's
 * messages, newest first and stored in faceModelListener. Any earlier listener is removed before a
 * new one is added, so repeated calls never stack listeners. CreditsMessageCallback 1 shows the
 * notice when the newest message is unseen; new messages are also logged and shown as a toast in
 * non-release builds.
 */
package com.zalnotor.dfstudio.galberio1.v6

import android.util.Log
import android.widget.Toast
import com.zalnotor.dfstudio.BuildConfig
import com.zalnotor.dfstudio.galberio1.swapdevice.CreditsMessageCallback
import com.zalnotor.dfstudio.galberio1.swapdevice.V6DeepfakeStudio
import com.zalnotor.dfstudio.galberio1.userIssue.UserIssueActivity
import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query

private const val TAG = "V6DeepfakeStudio"

// Listen for the user's active issue's messages.
suspend fun V6DeepfakeStudio.checkUserIssuesAndPromos() {
    // With no active issue, the old listener is removed and the call ends, leaving no listener at
    // all.
    val ui = UserIssueActivity.loadActiveIssue(userId) ?: run {
        faceModelListener?.remove()
        return
    }

    faceModelListener?.remove()
    faceModelListener =
        FirebaseFirestore.getInstance().collection("userIssues").document(ui.docId)
            .collection("messages")
            .orderBy("published", Query.Direction.DESCENDING)
            .addSnapshotListener { querySnapshot, firebaseFirestoreException ->
                CreditsMessageCallback(this, 1).onEvent(querySnapshot, firebaseFirestoreException)
                if (querySnapshot != null) {
                    // documentChanges holds only the changes since the previous snapshot, and the
                    // first snapshot reports every existing message as ADDED; a null snapshot does
                    // nothing.
                    for (documentChange in querySnapshot.documentChanges) {
                        if (documentChange.type == DocumentChange.Type.ADDED) {
                            if (BuildConfig.BUILD_TYPE != "release") {
                                Log.i(TAG, "New messages added: ${documentChange.document.id}")
                                Toast.makeText(
                                    getApplication(),
                                    "New messages added: ${documentChange.document.id}",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }

                        }
                    }
                }
            }
}
