/*
 * Tests the messaging screens end to end against the Firestore backend: announcements paged ten at
 * a time, user issues with their message threads, and push messages with their token and
 * notifications. Each test creates its own user with TestApp.newUser and writes its data the way
 * the backend would. Screens are reached through the V6 main screen's menu, as the user reaches
 * them. The helpers then drive the UI: clicking a button and confirming its dialog, and reading
 * every row's text through the list's own adapter. TestApp.waitFor polls until the asynchronous
 * Firestore loads have settled.
 */
package com.zalnotor.dfstudio.messages

import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirestoreRules
import com.google.firebase.firestore.Query
import com.google.firebase.messaging.RemoteMessage
import com.zalnotor.dfstudio.MainActivity
import com.zalnotor.dfstudio.R
import com.zalnotor.dfstudio.TestApp
import com.zalnotor.dfstudio.V6Screens
import com.zalnotor.dfstudio.galberio1.announcementActivity.AnnouncementActivity
import com.zalnotor.dfstudio.galberio1.swapdevice.V6MainUiActivity
import com.zalnotor.dfstudio.galberio1.userIssue.UserIssueActivity
import com.zalnotor.dfstudio.utils.MyFirebaseMessagingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MessagesTest {

    private val db get() = FirebaseFirestore.getInstance()

    /** Opens a screen from the V6 main screen's menu, as the user does, and returns it (the menu needs the V6 screen created only). */
    private fun openFromV6Menu(itemId: Int): Activity = controllerFromV6Menu(itemId).get()

    /**
     * Only create() is run on the V6 screen, which is enough for its menu to start the next
     * screen. The started intent's component class is then resolved by name and brought through
     * setup() with that intent, so the returned screen gets the same extras it would get on a
     * device.
     */
    private fun controllerFromV6Menu(itemId: Int): ActivityController<out Activity> {
        val v6 = Robolectric.buildActivity(V6MainUiActivity::class.java).create().get()
        shadowOf(v6).clickMenuItem(itemId)
        val next = shadowOf(v6).nextStartedActivity
        val cls = Class.forName(next.component!!.className).asSubclass(Activity::class.java)
        return Robolectric.buildActivity(cls, next).setup()
    }

    /** Clicks a button, then the Yes button of the confirmation dialog it opens. */
    private fun clickAndConfirm(button: Button) {
        // Resetting first makes getLatestAlertDialog return the dialog this click opened, and
        // never one left over from an earlier step.
        ShadowAlertDialog.reset()
        button.performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The Yes click can post work to the main looper, so the looper is drained here before the
        // caller checks any result.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The rows' texts as the list's adapter draws them. */
    private fun rowTexts(list: RecyclerView, id: Int): List<String> {
        val adapter = list.adapter!!
        return (0 until adapter.itemCount).map {
            // Binding each position into a fresh holder reads every row, including rows the
            // RecyclerView has not laid out on screen. The holder's itemView must contain the view
            // with the given id, or findViewById returns null and the text call fails.
            val holder = adapter.createViewHolder(list, adapter.getItemViewType(it))
            adapter.bindViewHolder(holder, it)
            holder.itemView.findViewById<TextView>(id).text.toString()
        }
    }

    // ---- announcements ----

    /** Writes announcements as the backend would, newer than any written before (published grows with the clock); newest first. */
    private fun publishAnnouncements(count: Int): List<String> {
        // The contents carry this base value, so they are unique across tests that share the
        // backend. The published values base+0, base+1, and so on increase with the index.
        // Reversing the list therefore gives newest first, matching the screen's order; for
        // example, count 3 yields [news b-2, news b-1, news b-0].
        val base = System.currentTimeMillis()
        return (0 until count).map {
            val content = "news $base-$it"
            TestApp.await(db.collection("announcements").add(mapOf("published" to base + it, "content" to content)))
            content
        }.reversed()
    }

    @Test
    fun announcementsShowTheNewestTenThenTheNextTenAtTheEndOfTheList() {
        TestApp.newUser()
        val newestFirst = publishAnnouncements(25)
        val screen = openFromV6Menu(R.id.goToAnnounceFragment) as AnnouncementActivity
        val list = screen.findViewById<RecyclerView>(R.id.message_list)
        val spinner = screen.findViewById<SwipeRefreshLayout>(R.id.swipe_container)
        TestApp.waitFor("the first page") { !spinner.isRefreshing }
        assertEquals(newestFirst.take(10), rowTexts(list, R.id.textview_message))

        // A scroll far larger than the list reaches its end, which is what triggers the next
        // page's load.
        list.scrollBy(0, 100000)
        TestApp.waitFor("the second page") { !spinner.isRefreshing }
        assertEquals(newestFirst.take(20), rowTexts(list, R.id.textview_message))

        // Paging goes on until a load brings nothing; that empty load stops the spinner too.
        var count: Int
        // The loop stops at the first scroll whose load adds no rows. Announcements written by
        // earlier tests, which are older, may follow this test's 25 rows, so the final check only
        // compares the first 25.
        do {
            count = list.adapter!!.itemCount
            list.scrollBy(0, 100000)
            TestApp.waitFor("a page") { !spinner.isRefreshing }
        } while (list.adapter!!.itemCount > count)
        assertEquals(newestFirst, rowTexts(list, R.id.textview_message).take(25))
    }

    @Test
    fun announcementsStayListedWhenTheScreenIsRecreated() {
        TestApp.newUser()
        val newestFirst = publishAnnouncements(3)
        val controller = controllerFromV6Menu(R.id.goToAnnounceFragment)
        TestApp.waitFor("the first page") { !controller.get().findViewById<SwipeRefreshLayout>(R.id.swipe_container).isRefreshing }
        // Recreating the activity rebuilds its views, so the list has to be looked up again from
        // the new instance after this call.
        controller.recreate()
        val list = controller.get().findViewById<RecyclerView>(R.id.message_list)
        // The check uses >= 3 rather than == 3 because older announcements from other tests may be
        // listed after these three.
        TestApp.waitFor("the list again") { (list.adapter?.itemCount ?: 0) >= 3 }
        assertEquals(newestFirst, rowTexts(list, R.id.textview_message).take(3))
    }

    @Test
    fun aFailedLoadStopsTheSpinnerAndPullToRefreshLoadsTheNewestAgain() {
        TestApp.newUser()
        publishAnnouncements(12)
        // The rules are restored in finally, even if opening the screen throws. Only the screen's
        // first load is refused; the later refreshes succeed.
        FirestoreRules.denyReads("announcements")
        val screen = try {
            openFromV6Menu(R.id.goToAnnounceFragment) as AnnouncementActivity
        } finally {
            FirestoreRules.allowReads("announcements")
        }
        val list = screen.findViewById<RecyclerView>(R.id.message_list)
        val spinner = screen.findViewById<SwipeRefreshLayout>(R.id.swipe_container)
        TestApp.waitFor("the failed load") { !spinner.isRefreshing }
        assertEquals("Connection error", ShadowToast.getTextOfLatestToast())
        assertEquals(0, list.adapter?.itemCount ?: 0)

        // onRefresh is called directly, as a pull-to-refresh gesture would call it.
        screen.onRefresh()
        TestApp.waitFor("the first page") { list.adapter?.itemCount == 10 && !spinner.isRefreshing }
        list.scrollBy(0, 100000)
        TestApp.waitFor("the second page") { list.adapter!!.itemCount > 10 && !spinner.isRefreshing }

        val newer = publishAnnouncements(1)
        screen.onRefresh()
        TestApp.waitFor("the refresh") { !spinner.isRefreshing }
        val rows = rowTexts(list, R.id.textview_message)
        // After two pages had been shown, a refresh loads the newest page again rather than
        // appending to the list. That leaves exactly 10 rows, with the announcement just published
        // at the top.
        assertEquals(10, rows.size)
        assertEquals(newer[0], rows[0])
    }

    // ---- user issues ----

    private fun openIssues(): Pair<UserIssueActivity, Query> {
        val user = TestApp.newUser()
        val screen = openFromV6Menu(R.id.goToUserIssueActivity) as UserIssueActivity
        // The returned query matches issues by this user's id, so assertions only see the issues
        // this test created.
        return screen to db.collection("userIssues").whereEqualTo("userId", user.uid)
    }

    @Test
    fun reportReplyAndCloseAnIssue() {
        val (screen, issues) = openIssues()
        val report = screen.findViewById<Button>(R.id.reportBtn)
        TestApp.waitFor("the report form") { report.isEnabled }
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.inputIssueForm).visibility)

        // An empty text is refused before anything is sent.
        clickAndConfirm(report)
        assertEquals("Message is empty!", ShadowToast.getTextOfLatestToast())
        // The refused report wrote nothing: the user's issue query is still empty.
        assertTrue(TestApp.await(issues.get()).isEmpty)

        // Spinner position 2 is stored as the issue's category, which is why the check below
        // expects 2L.
        screen.findViewById<Spinner>(R.id.userIssue_panel_categorysp).setSelection(2)
        screen.findViewById<EditText>(R.id.userIssueInput).setText("My credits are gone")
        clickAndConfirm(report)
        TestApp.waitFor("the new issue") { screen.activeIssue.value != null }
        val issue = TestApp.await(issues.get()).documents.single()
        assertEquals(2L, issue.get("category"))
        assertEquals("My credits are gone", issue.get("content"))
        assertEquals(false, issue.get("solved"))
        assertEquals(View.GONE, screen.findViewById<View>(R.id.inputIssueForm).visibility)
        // the report opens its thread as the user's first message
        val list = screen.findViewById<RecyclerView>(R.id.issueMessageListView)
        TestApp.waitFor("the report in its thread") { list.adapter?.itemCount == 1 }
        assertEquals(listOf("You"), rowTexts(list, R.id.news_item_primarytext))
        assertEquals(listOf("My credits are gone"), rowTexts(list, R.id.news_item_secondarytext))

        screen.findViewById<Button>(R.id.replyBtn).performClick()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.replyForm).visibility)
        screen.findViewById<EditText>(R.id.userIssue_details_msginput).setText("Still missing")
        clickAndConfirm(screen.findViewById(R.id.sendReplyBtn))
        TestApp.waitFor("the reply") { list.adapter!!.itemCount == 2 }
        assertEquals(listOf("My credits are gone", "Still missing"), rowTexts(list, R.id.news_item_secondarytext))
        // Replies are stored in the issue's messages subcollection, tagged with the sender's uid.
        val sent = TestApp.await(issue.reference.collection("messages").whereEqualTo("content", "Still missing").get()).documents.single()
        assertEquals("Still missing", sent.get("content"))
        assertEquals(screen.firebaseUser.uid, sent.get("userId"))

        clickAndConfirm(screen.findViewById(R.id.closeBtn))
        TestApp.waitFor("the closed notice") { screen.findViewById<View>(R.id.closedNotice).visibility == View.VISIBLE }
        assertEquals(true, TestApp.await(issue.reference.get()).get("solved"))
        // Closing sets solved to true on the issue and clears the screen's active issue.
        assertNull(screen.activeIssue.value)
    }

    @Test
    fun theOpenIssueShowsItsThreadInOrderAndSupportRepliesGetMarkedSeen() {
        val user = TestApp.newUser()
        val issue = db.collection("userIssues").document()
        // The support answer (published 300) is written before the user's question (published
        // 200). The thread showing Question first therefore proves that rows are ordered by
        // published time and not by insertion order. A blank userId is what the row shows as
        // Support.
        TestApp.await(issue.set(mapOf("userId" to user.uid, "category" to 0L, "content" to "Help", "published" to 100L, "solved" to false)))
        val messages = issue.collection("messages")
        TestApp.await(messages.add(mapOf("userId" to "", "content" to "Answer", "published" to 300L, "seen" to false)))
        TestApp.await(messages.add(mapOf("userId" to user.uid, "content" to "Question", "published" to 200L, "seen" to true)))

        val screen = openFromV6Menu(R.id.goToUserIssueActivity) as UserIssueActivity
        val list = screen.findViewById<RecyclerView>(R.id.issueMessageListView)
        TestApp.waitFor("the thread") { list.adapter!!.itemCount == 2 }
        assertEquals(listOf("Question", "Answer"), rowTexts(list, R.id.news_item_secondarytext))
        assertEquals(listOf("You", "Support"), rowTexts(list, R.id.news_item_primarytext))
        assertTrue(screen.findViewById<Button>(R.id.closeBtn).isEnabled)
        // Opening the thread marks the unseen support reply as seen in Firestore. The wait ends
        // when no message in the issue is still unseen.
        TestApp.waitFor("the reply marked seen") {
            TestApp.await(messages.whereEqualTo("seen", false).get()).isEmpty
        }
    }

    @Test
    fun theMainScreenShowsANoticeWhileTheNewestSupportReplyIsUnseen() {
        val user = TestApp.newUser()
        val issue = db.collection("userIssues").document()
        TestApp.await(issue.set(mapOf("userId" to user.uid, "category" to 0L, "content" to "Help", "published" to 100L, "solved" to false)))
        val messages = issue.collection("messages")
        TestApp.await(messages.add(mapOf("userId" to user.uid, "content" to "Question", "published" to 200L, "seen" to true)))
        // Here the newest message is the unseen support answer, the case in which the main screen
        // shows its notice.
        TestApp.await(messages.add(mapOf("userId" to "", "content" to "Answer", "published" to 300L, "seen" to false)))
        val notice = "New message for your issue"

        val main = V6Screens.startMain(user.uid)
        V6Screens.toast(notice)

        // Reading the reply on the issue screen marks it seen; the main screen, started again, shows no notice.
        shadowOf(main).clickMenuItem(R.id.goToUserIssueActivity)
        Robolectric.buildActivity(UserIssueActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        TestApp.waitFor("the reply marked seen") { TestApp.await(messages.whereEqualTo("seen", false).get()).isEmpty }
        // Clearing the toasts means the final assertion only sees toasts shown after the reply was
        // marked seen.
        ShadowToast.reset()
        val again = V6Screens.startMain(user.uid)
        // The main screen has to attach the issue's listener, and the looper has to be drained,
        // before the absence of the toast means anything.
        TestApp.waitFor("the issue's listener") { again.viewModel.faceModelListener != null }
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(ShadowToast.showedToast(notice))
    }

    // ---- push messages ----

    @Test
    fun aNewTokenIsStoredAndAMessagePostsANotificationThatOpensTheApp() {
        val user = TestApp.newUser()
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        service.onNewToken("token-1")
        TestApp.waitFor("the token") {
            TestApp.await(db.collection("users").document(user.uid).get()).get("fcmToken") == "token-1"
        }

        val context = RuntimeEnvironment.getApplication()
        val notifications = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // This message has data fields but no notification title, and it posts no notification.
        service.onMessageReceived(RemoteMessage(Bundle().apply { putString("from", "backend"); putString("offer", "1") }))
        assertEquals(0, notifications.size())

        // The gcm.n.title key gives the message a notification title, so this one posts exactly
        // one notification, on the default channel.
        service.onMessageReceived(RemoteMessage(Bundle().apply { putString("gcm.n.title", "New models are out") }))
        val posted = notifications.allNotifications.single()
        assertEquals(context.getString(R.string.default_notification_channel_id), posted.channelId)
        assertEquals("New models are out", shadowOf(posted).contentText)
        assertEquals(MainActivity::class.java.name, shadowOf(posted.contentIntent).savedIntent.component!!.className)
    }
}
