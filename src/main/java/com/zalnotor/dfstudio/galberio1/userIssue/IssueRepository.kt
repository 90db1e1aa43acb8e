/*
 * Reads issue data from the Firestore userIssues collection with suspend functions that await the
 * query tasks. loadActiveIssue finds the user's unsolved issue, and loadIssueMessages takes that
 * UserIssue to fetch its messages sub-collection, oldest first.
 */
package com.zalnotor.dfstudio.galberio1.userIssue

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import kotlinx.coroutines.tasks.await

class IssueRepository {
    suspend fun loadActiveIssue(userId: String): UserIssue? {
        val results = FirebaseFirestore.getInstance().collection("userIssues")
            .whereEqualTo("userId", userId)
            .whereEqualTo("solved", false)
            .get()
            .await()
        // If several issues are unsolved, the query does not order them, so only whichever comes
        // back first is used. No match returns null.
        val doc = results.documents.firstOrNull() ?: return null
        // Each field is turned into text and then parsed, so published and category must hold
        // numbers. A solved value whose text is not "true" becomes false.
        return UserIssue(
            doc.id,
            doc.get("published").toString().toLong(),
            doc.get("category").toString().toInt(),
            doc.get("content").toString(),
            doc.get("solved").toString().toBoolean()
        )
    }

    suspend fun loadIssueMessages(issue: UserIssue): List<UserIssueMessage> {
        // Sorting ascending on published, in epoch seconds, lists the thread from oldest to
        // newest.
        val results = FirebaseFirestore.getInstance().collection("userIssues").document(issue.docId).
        collection("messages").orderBy("published", Query.Direction.ASCENDING).get().await()
        val list = mutableListOf<UserIssueMessage>()
        results.documents.forEach {
            list.add(
                UserIssueMessage(
                docId = it.id,
                userId = it.get("userId").toString(),
                published = it.get("published").toString().toLong(),
                content = it.get("content").toString(),
                seen = it.get("seen").toString().toBoolean()
                )
            )
        }
        return list
    }
}
