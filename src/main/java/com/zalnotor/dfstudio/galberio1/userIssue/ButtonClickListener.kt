/*
 * Handles the confirm click of the issue dialogs and picks the action from the constructor's type
 * code: submit a new issue, close the active one, or post a message to it. Submitting and closing
 * read the panel's views, disable the buttons involved and hand the request to the activity's
 * submitIssue and closeIssue, launched in the activity's lifecycleScope so they end with the
 * activity. Messages are written straight to Firestore under the active issue's messages
 * sub-collection. Success goes through OnSuccessForwarder to DownloadOrSubmitFunction, and failure
 * goes to UploadFailureListener. Closing and messaging need the activity's active issue to be
 * loaded first.
 */
package com.zalnotor.dfstudio.galberio1.userIssue

import android.content.DialogInterface
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.Toast
import app.faceset.UploadFailureListener
import com.zalnotor.dfstudio.R
import com.zalnotor.dfstudio.galberio0.tabs.DownloadOrSubmitFunction
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import java.util.Date

// type 0 submits a new issue, 1 closes the active issue, anything else sends a message to it
class ButtonClickListener(private val context: UserIssueActivity, private val type: Int) : DialogInterface.OnClickListener {
    /**
     * The which argument is ignored, so every dialog button that uses this listener runs the same
     * action, chosen only by type.
     */
    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (type) {
            0 -> {
                val submitButton = context.findViewById<Button>(R.id.reportBtn)
                val categorySp = context.findViewById<Spinner>(R.id.userIssue_panel_categorysp)
                val messageInput = context.findViewById<EditText>(R.id.userIssueInput)
                // The button is disabled before validation so a second tap cannot send twice, and
                // every early return below turns it back on so the form stays usable.
                submitButton.isEnabled = false
                val message = messageInput.text.toString()
                // The limit counts String.length, which is UTF-16 units. A 301-unit message shows
                // "(301/300)" and stops here, while exactly 300 passes.
                if (message.length > 300) {
                    Toast.makeText(
                        context,
                        "Over the character limit (" + message.length + "/300)",
                        Toast.LENGTH_SHORT
                    ).show()
                    submitButton.isEnabled = true
                    return
                } else if (message.isEmpty()) {
                    Toast.makeText(
                        context,
                        "Message is empty!",
                        Toast.LENGTH_SHORT
                    )
                        .show()
                    submitButton.isEnabled = true
                    return
                }
                // The category is stored as the spinner's position index, not its label, so
                // reordering the spinner entries changes what stored numbers mean.
                val newIssueData = hashMapOf<String, Any>(
                    "category" to categorySp.selectedItemPosition,
                    "content" to message
                )
                // The button is passed on still disabled, and nothing in this branch turns it back
                // on after launch.
                context.lifecycleScope.launch{
                    context.submitIssue(newIssueData, submitButton)
                }
            }

            1 -> {
                val issue = context.activeIssue.value
                if(issue == null){
                    Toast.makeText(context, "Invalid issue. Please reload", Toast.LENGTH_SHORT).show()
                    // No button has been disabled yet, so returning here leaves the UI as it was.
                    return
                }
                val closeButton = context.findViewById<Button>(R.id.closeBtn) as Button
                val closeOneButton = context.findViewById<Button>(R.id.replyBtn) as Button
                val sendButton = context.findViewById<Button>(R.id.sendReplyBtn) as Button
                // All three are disabled together so neither close option nor send can start while
                // the closure request is pending.
                closeButton.isEnabled = false
                closeOneButton.isEnabled = false
                sendButton.isEnabled = false
                // Only the issue's document id is sent for closing.
                val closureData = hashMapOf<String, Any>(
                    "issueId" to issue.docId
                )
                context.lifecycleScope.launch{
                    context.closeIssue(closureData, closeButton, closeOneButton, sendButton)
                }
            }

            else -> {
                val sendButton = context.findViewById<Button>(R.id.sendReplyBtn) as Button
                val messageInput = context.findViewById<EditText>(R.id.userIssue_details_msginput) as EditText
                sendButton.isEnabled = false
                val message = messageInput.text.toString()
                if (message.length > 300) {
                    Toast.makeText(
                        context,
                        "Over the character limit (" + message.length + "/300)",
                        Toast.LENGTH_SHORT
                    ).show()
                    sendButton.isEnabled = true
                    return
                } else if (message.isEmpty()) {
                    Toast.makeText(
                        context,
                        "Message is empty!",
                        Toast.LENGTH_SHORT
                    )
                        .show()
                    sendButton.isEnabled = true
                    return
                }
                // The text is validated before the issue is checked, so a missing issue must turn
                // the send button back on itself.
                val issue = context.activeIssue.value
                if(issue == null){
                    Toast.makeText(context, "Invalid issue. Please reload", Toast.LENGTH_SHORT).show()
                    sendButton.isEnabled = true
                    return
                }
                val uid = context.firebaseUser.uid
                // published is whole epoch seconds, the same unit that IssueLoadedCallback
                // multiplies by 1000 when it shows issue dates.
                val newIssueData = hashMapOf(
                    "userId" to uid,
                    "content" to message,
                    "published" to Timestamp(Date()).seconds,
                    "seen" to true
                )
                // add creates a document with a generated id. The codes 1 and 2 tell the success
                // and failure handlers which case they serve.
                FirebaseFirestore.getInstance().collection("userIssues")
                    .document(issue.docId).collection("messages")
                    .add(newIssueData)
                    .addOnSuccessListener(
                        OnSuccessForwarder(
                            DownloadOrSubmitFunction(context, newIssueData, message, sendButton, messageInput, 1)
                        )
                    )
                    .addOnFailureListener(
                        UploadFailureListener(2, context, sendButton)
                    )
            }
        }
    }

}
