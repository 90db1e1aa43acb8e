/*
 * Shows the signed-in user's support screen: at most one open issue, its message thread, and forms
 * to report, reply to or close it. Two LiveData fields hold the state. activeIssue holds the open
 * issue or null; its observer resets the forms and, for a non-null issue, fetches the thread into
 * issueMessages, whose observer refreshes the RecyclerView. onCreate must run first, because it
 * sets firebaseUser and wires the buttons to IssueButtonListener by operation code. submitIssue
 * and closeIssue call remote functions inside lifecycleScope and then reload or clear activeIssue,
 * so the observers redraw the screen.
 */
package com.zalnotor.dfstudio.galberio1.userIssue

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalnotor.dfstudio.galberio1.announcementActivity.MessageListAdapter
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import kotlinx.coroutines.launch
import app.auth.DispatchLambda
import app.auth.UserRequestHelper
import com.zalnotor.dfstudio.R
import org.json.JSONObject

class UserIssueActivity : AppCompatActivity() {
    /**
     * These suspend wrappers build a new IssueRepository on every call, so nothing is cached
     * between loads.
     */
    companion object {
        suspend fun loadActiveIssue(
            uid: String
        ): UserIssue? =
            IssueRepository().loadActiveIssue(uid)

        suspend fun loadIssueMessages(
            userIssue: UserIssue
        ): List<UserIssueMessage> =
            IssueRepository().loadIssueMessages(userIssue)
    }

    lateinit var firebaseUser: FirebaseUser
    /**
     * Null means the user has no open issue. Every assignment runs the observer registered in
     * onCreate.
     */
    val activeIssue: MutableLiveData<UserIssue?> = MutableLiveData()
    val issueMessages: MutableLiveData<List<UserIssueMessage>> =
        MutableLiveData()

    /**
     * The three setters use GONE rather than INVISIBLE, so hidden panels take no layout space.
     */
    fun setIssueFormVisible(
        isVisible: Boolean
    ) {
        findViewById<LinearLayout>(R.id.inputIssueForm).visibility =
            if (isVisible) View.VISIBLE else View.GONE
    }

    fun setReplyFormVisible(
        isVisible: Boolean
    ) {
        findViewById<LinearLayout>(R.id.replyForm).visibility =
            if (isVisible) View.VISIBLE else View.GONE
    }

    fun setClosedNoticeVisible(
        isVisible: Boolean
    ) {
        findViewById<LinearLayout>(R.id.closedNotice).visibility =
            if (isVisible) View.VISIBLE else View.GONE
    }

    override fun onCreate(
        savedInstanceState: Bundle?
    ) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_user_issue)
        FirebaseAnalytics.getInstance(
            this
        )
        // Requires a signed-in user: the !! assertion throws a NullPointerException when
        // currentUser is null.
        firebaseUser = FirebaseAuth.getInstance().currentUser!!
        this.requestedOrientation =
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        this.window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )
        val toolbarView =
            findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(
            toolbarView
        )
        val actionBar =
            supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(
            true
        )
        // All three panels start hidden until the first activeIssue value arrives from the load at
        // the end of onCreate.
        setReplyFormVisible(
            false
        )
        setIssueFormVisible(
            false
        )
        setClosedNoticeVisible(
            false
        )
        // Each number picks a branch in IssueButtonListener: 0 reports, 1 closes, 2 shows the
        // reply form, 3 hides it and 4 confirms a reply.
        findViewById<Button>(R.id.reportBtn).setOnClickListener(IssueButtonListener(this, 0))
        findViewById<Button>(R.id.closeBtn).setOnClickListener(IssueButtonListener(this, 1))
        findViewById<Button>(R.id.replyBtn).setOnClickListener(IssueButtonListener(this, 2))
        findViewById<Button>(R.id.cancelReplyBtn).setOnClickListener(IssueButtonListener(this, 3))
        findViewById<Button>(R.id.sendReplyBtn).setOnClickListener(IssueButtonListener(this, 4))
        val issueMessageListView =
            findViewById<RecyclerView>(R.id.issueMessageListView)
        val messageList = issueMessages
        val issueMessageListView2 =
            issueMessageListView
        // The adapter receives the LiveData object itself, not a list copy. Redraws come from the
        // issueMessages observer below.
        issueMessageListView2.adapter =
            MessageListAdapter(
                messageList, 1
            )
        issueMessageListView2.layoutManager =
            GridLayoutManager(
                this, 1
            )


        // Runs on every activeIssue assignment. In either case the reply form is hidden and the
        // issue input is cleared, so a typed draft does not carry over to a changed issue.
        activeIssue.observe(this) {
            setReplyFormVisible(
                false
            )
            findViewById<EditText>(R.id.userIssueInput).text.clear()
            // With an open issue, close and reply are enabled and the thread is fetched. With
            // null, the report form is shown and only the report button is enabled.
            if (it != null) {


                setIssueFormVisible(
                    false
                )
                setClosedNoticeVisible(
                    false
                )
                findViewById<View>(R.id.inputIssueForm).visibility =
                    View.GONE
                findViewById<Button>(R.id.closeBtn).isEnabled =
                    true;
                findViewById<Button>(R.id.replyBtn).isEnabled =
                    true;
                updateActiveIssueUI(it)
            } else {

                setIssueFormVisible(
                    true
                )
                setClosedNoticeVisible(
                    false
                )
                findViewById<Button>(R.id.reportBtn).isEnabled =
                    true
                findViewById<Button>(R.id.closeBtn).isEnabled =
                    false
                findViewById<Button>(R.id.replyBtn).isEnabled =
                    false
            }

        }
        // notifyDataSetChanged redraws every row, because no changed range is computed; the
        // support replies not yet seen are then marked seen.
        issueMessages.observe(this) {
            DispatchLambda(6, issueMessageListView2, this@UserIssueActivity).invoke(it)
        }

        // Load the signed-in user's open issue, if any
        lifecycleScope.launch {
            // lifecycleScope runs on the main thread, so value can be set directly. A null result
            // leaves the screen in its no-issue state, and a failed read leaves it as it is.
            activeIssue.value = try {
                loadActiveIssue(firebaseUser.uid)
            } catch (e: Exception) {
                return@launch
            }


        }
    }

    /**
     * Posts extraParams to the create-issue function and reports the outcome in a Toast. A null
     * response, or any error value other than 0, shows "Error". On 0, the message field holds the
     * new issue id, and activeIssue is reloaded from the repository rather than built locally.
     * submitButton is re-enabled at the end of every path.
     */
    fun submitIssue(
        extraParams: MutableMap<String, Any>,
        submitButton: Button
    ) {
        lifecycleScope.launch {
            val root =
                UserRequestHelper.getInstance(this@UserIssueActivity).requestWithUser(
                    "https://functions.example/userIssue-createUserIssue",
                    "",
                    extraParams
                ) as JSONObject?
            "Response: " + root
            if (root == null) {
                Toast.makeText(
                    this@UserIssueActivity,
                    "Error",
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                // JSONObject.get throws JSONException when "error" is absent. Only a value equal
                // to Int 0 counts as success: 0 succeeds, while 1 or the string "0" shows the
                // error Toast.
                val errno =
                    root["error"]
                if (errno != 0) {
                    Toast.makeText(
                        this@UserIssueActivity,
                        "Error",
                        Toast.LENGTH_SHORT
                    ).show()
                    "Error " + errno + ": " +
                            root.getString(
                                "message"
                            )
                } else {
                    val issueUid =
                        root["message"].toString()
                    "created issue($issueUid)"

                    Toast.makeText(
                        this@UserIssueActivity,
                        "Submitted",
                        Toast.LENGTH_SHORT
                    ).show()
                    // Reloading the issue lets the observer fetch its thread and enable the close
                    // and reply buttons.
                    activeIssue.value =
                        loadActiveIssue(
                            firebaseUser.uid
                        )
                }
            }


            submitButton.isEnabled = true
        }
    }

    /**
     * Posts extraParams to the close-issue function. All three buttons are re-enabled as soon as
     * the call returns, before the result is checked. On error value 0 it shows "Closed" and sets
     * activeIssue to null, which runs the observer's no-issue branch; it then hides both forms and
     * shows the closed notice. A null response or any other error value shows "Error".
     */
    fun closeIssue(
        extraParams: MutableMap<String, Any>,
        closeIssueButton: Button,
        replyShowButton: Button,
        replySubmitButton: Button
    ) {
        lifecycleScope.launch {
            val root =
                UserRequestHelper.getInstance(this@UserIssueActivity).requestWithUser(
                    "https://functions.example/userIssue-closeUserIssue",
                    "",
                    extraParams
                ) as JSONObject?
            closeIssueButton.isEnabled = true
            replyShowButton.isEnabled = true
            replySubmitButton.isEnabled = true
            "Response: " + root
            if (root != null) {
                val err =
                    root["error"]
                if (err == 0) {
                    Toast.makeText(
                        this@UserIssueActivity,
                        "Closed",
                        Toast.LENGTH_SHORT
                    ).show()
                    activeIssue.value =
                        null;
                    setReplyFormVisible(
                        false
                    )
                    setIssueFormVisible(
                        false
                    )
                    setClosedNoticeVisible(
                        true
                    )
                } else {

                    val msg =
                        root["message"].toString()
                    Toast.makeText(
                        this@UserIssueActivity,
                        "Error",
                        Toast.LENGTH_SHORT
                    ).show()
                    "Error $err: $msg"
                }
            } else {

                Toast.makeText(
                    this@UserIssueActivity,
                    "Error",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * Fetches the thread for userIssue and publishes it to issueMessages. If the activity is
     * destroyed first, lifecycleScope cancels the coroutine and nothing is published.
     */
    fun updateActiveIssueUI(
        userIssue: UserIssue
    ) {
        lifecycleScope.launch {
            val messages =
                loadIssueMessages(
                    userIssue
                )
            this@UserIssueActivity.issueMessages.value =
                messages
        }
    }
}
