/*
 * Runs one of two follow-up steps, chosen by kind, when invoked with a result value. With 0 it
 * writes a job download into a picked document. Otherwise it records a submitted issue message and
 * resets the reply form. Each branch casts the untyped constructor arguments to different types,
 * so callers must pass them in the order that branch expects.
 */
package com.zalnotor.dfstudio.galberio0.tabs

import android.content.ContentResolver
import android.net.Uri
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import app.auth.DispatchLambda
import app.faceset.TaskCompletionHandler
import app.tabs.TabTitleProvider
import com.google.firebase.auth.FirebaseUser
import com.zalnotor.dfstudio.galberio1.userIssue.UserIssueActivity
import com.zalnotor.dfstudio.galberio1.userIssue.UserIssueMessage
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.storage.StorageReference
import java.util.HashMap

class DownloadOrSubmitFunction(private val owner: Any?, private val payload: Any?, private val reference: Comparable<*>?, private val target: Any?, private val extra: Any?, private val kind: Int): Function1<Any?, Unit> {

    override fun invoke(p0: Any?) {
        when(kind) {
            0 -> {
                val downloadRef = reference as StorageReference
                val jobsTab = target as JobsTabFragment
                // A null stream skips the download entirely. p0 is not used in this branch.
                val outStream = (owner as ContentResolver).openOutputStream(payload as Uri, "rw")
                outStream?.let {
                    // The stream is wrapped in TabTitleProvider with kind 11. extra, the row
                    // position, goes to both later handlers.
                    val downloadTask = downloadRef.getStream(TabTitleProvider(11, jobsTab, outStream))
                    downloadTask.addOnProgressListener(FunctionProgressListener(DispatchLambda(4, jobsTab, extra)))
                    downloadTask.addOnCompleteListener(TaskCompletionHandler(jobsTab, extra, downloadRef, 8))
                    // A transfer that fails before streaming leaves the stream to be closed here.
                    downloadTask.addOnFailureListener { outStream.close() }
                }
            }

            else -> {
                val documentRef = p0 as DocumentReference

                @Suppress("UNCHECKED_CAST")
                val map = payload as HashMap<String, Any?>
                val id = reference as String
                val home = owner as UserIssueActivity
                val button = target as Button
                val text = extra as EditText
                val data = home.firebaseUser

                // map["published"] must hold a Long, or the cast throws before any state changes.
                val _message = UserIssueMessage(documentRef.id, (data as FirebaseUser).uid, map["published"] as Long, id, true)
                @Suppress("UNCHECKED_CAST")
                val messages = home.issueMessages.value as MutableList<UserIssueMessage>?
                messages?.add(_message)
                // The list is posted again after the add. A null list adds nothing but is
                // still posted.
                home.issueMessages.postValue(home.issueMessages.value)
                Toast.makeText(home, "Submitted", Toast.LENGTH_SHORT).show()
                home.setReplyFormVisible(false)
                button.isEnabled = true
                text.text.clear()
            }
        }
    }
}
