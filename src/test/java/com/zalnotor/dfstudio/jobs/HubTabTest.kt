/*
 * Robolectric tests of the Hub tab and of the Swap tab's job-type panel, driven by queue counts,
 * limits, jobs and machine documents written to Firestore and Storage through StudioBackend and
 * TestApp. Each test seeds that data, opens the studio on a tab, and polls with TestApp.waitFor
 * until the views show it, because the screens load their data asynchronously. It then changes the
 * data and fires a refresh, either the refresh button or the swipe listener, and checks that the
 * views and the toast follow. Machine documents are keyed by the test user's id and removed in a
 * finally block.
 */
package com.zalnotor.dfstudio.jobs

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.widget.ViewPager2
import app.galberio.JobItemBinding
import com.google.firebase.firestore.FirebaseFirestore
import com.zalnotor.dfstudio.R
import com.zalnotor.dfstudio.TestApp
import com.zalnotor.dfstudio.galberio0.tabs.TabNavigationHome
import com.zalnotor.dfstudio.jobs.StudioBackend.job
import com.zalnotor.dfstudio.jobs.StudioBackend.now
import com.zalnotor.dfstudio.jobs.StudioBackend.update
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HubTabTest {

    /** The job rows under the Hub's active-job list, by title. */
    private fun rows(hub: TabNavigationHome): Map<String, JobItemBinding> {
        // Child 0 of the container is skipped, so only children from index 1 on are bound as job
        // rows.
        val container = hub.binding.activeJobViewContainer
        // Rows are keyed by their title text, so two rows with the same title would leave only the
        // last one in the map.
        return (1 until container.childCount).map { JobItemBinding.bind(container.getChildAt(it)) }.associateBy { it.titleText.text.toString() }
    }

    @Test
    fun showsTheQueuesAndTheUsersPlaceInThemAndRefreshes() {
        update("application/queue", "smallQueue" to 2L, "imageQueue" to 4L, "largeQueue" to 1L, "largeQueue2" to 2L)
        // Only two queues get limits. The expected panel text pairs imageQueue 4 with its limit 20
        // as "4/20", and smallQueue 2 with its limit 2 as full at "2/2".
        update("application/queueLimits", "smallQueue" to 2L, "imageQueue" to 20L)
        val uid = TestApp.newUser().uid
        job(uid, "waiting", "jobStatus" to "queued", "uploadType" to "multipleImage", "queuedTime" to now - 60)
        // The user's place in the queue comes from the user document, not the job. The expected
        // estimates, 0.3 hours at position 3 and 0.2 at position 2, scale with this number.
        update("users/$uid", "queuedPosition" to 3L)

        // The Swap tab's job-type panel shows each queue over its limit.
        val (studio, swap) = StudioBackend.openStudio(0)
        swap.requireView().findViewById<Button>(R.id.createGalberioJobBtn).performClick()
        val images = swap.requireView().findViewById<TextView>(R.id.jobTypesPopupTitle)
        val videos = swap.requireView().findViewById<TextView>(R.id.jobTypesPopupText)
        TestApp.waitFor("queue limits") { images.text.toString() == "Up to 10 Images\nQueue: 4/20" }
        assertEquals("10 Second Video\nQueue(full): 2/2", videos.text.toString())

        (studio.binding.viewPager as ViewPager2).currentItem = 2
        val hub = studio.adapter.fragments[2] as TabNavigationHome
        TestApp.waitFor("queue position") {
            hub.view != null && hub.binding.statusText.text.toString() == "Your queue position: 3 in Image Queue\nEstimated queue time: 0.3 hours"
        }
        // The image queue shows position over queue length, 3 of 4.
        assertEquals("3/4", hub.binding.imageQueueText.text.toString())
        assertEquals("2", hub.binding.smallQueueText.text.toString())
        // The large count is the sum of largeQueue 1 and largeQueue2 2.
        assertEquals("3", hub.binding.largeQueueText.text.toString())

        // The queue moves on; the refresh button shows it.
        update("application/queue", "smallQueue" to 0L, "imageQueue" to 3L)
        update("users/$uid", "queuedPosition" to 2L)
        // Nothing reloads on its own here. The new counts only appear after this click, and the
        // wait below fails without it.
        hub.binding.button.performClick()
        TestApp.waitFor("new position") {
            hub.binding.statusText.text.toString() == "Your queue position: 2 in Image Queue\nEstimated queue time: 0.2 hours"
        }
        assertEquals("2/3", hub.binding.imageQueueText.text.toString())
        assertEquals("0", hub.binding.smallQueueText.text.toString())
        assertEquals("Refreshed", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun showsTheStartedJobWithItsPreviewAndOtherRunningJobs() {
        val uid = TestApp.newUser().uid
        // The started job carries per-stage statuses and times. The row below shows the video
        // extraction time 30 as "0 minutes 30 seconds" and the frame output text verbatim.
        job(uid, "mine", "jobStatus" to "started", "uploadType" to "singleVideo", "startedTime" to now - 300,
            "jobProcessVideoExtractionStatus" to "Completed", "jobProcessVideoExtractionTime" to 30L,
            "jobProcessFrameExtractionStatus" to "Completed", "jobProcessFrameExtractionTime" to 90L,
            "jobProcessFrameExtractionOutput" to "412 frames", "jobProcessTrainingStatus" to "Running")
        StudioBackend.putFile("users/$uid/jobs/mine/preview.jpg", StudioBackend.jpeg(64, 48))
        val machines = FirebaseFirestore.getInstance().collection("machines")
        // Machine ids are prefixed with the user id, so parallel or earlier test users do not
        // collide in the shared machines collection.
        fun machine(id: String, user: String, lastActivity: Long) = TestApp.await(machines.document("$uid-$id").set(mapOf(
            "jobId" to id, "jobType" to "galberio", "uploadType" to "singleVideoSmall", "userId" to user,
            "startedTime" to now - 400, "lastActivity" to lastActivity)))
        // The last-activity ages are 10, 200 and 5 seconds. The expected rows list the 10-second
        // machine and the user's own, but not the 200-second one.
        machine("running", "someone", now - 10)
        machine("stalled", "someone", now - 200)
        machine("mine", uid, now - 5)
        try {
            val hub = StudioBackend.openStudio(2).second as TabNavigationHome
            TestApp.waitFor("rows") { rows(hub).keys.containsAll(listOf("Galberio Video(Medium) (mine)", "Galberio Video(Small) (running)")) }
            assertEquals("Your job is now active.", hub.binding.statusText.text.toString())
            val mine = rows(hub).getValue("Galberio Video(Medium) (mine)")
            TestApp.waitFor("preview") { (mine.thumbnail.drawable as? BitmapDrawable)?.bitmap?.width == 64 }
            assertEquals("0 minutes 30 seconds", mine.timeText.text.toString())
            assertEquals("412 frames", mine.frameExtractionOutputText.text.toString())
            assertEquals(View.VISIBLE, mine.trainingProgress.visibility)
            assertEquals(View.GONE, mine.conversionLabel.visibility)
            val other = rows(hub).getValue("Galberio Video(Small) (running)")
            assertEquals("Processing...", other.statusText.text.toString())
            assertEquals("6 minutes 30 seconds", other.timeText.text.toString())
            assertEquals(setOf("Galberio Video(Medium) (mine)", "Galberio Video(Small) (running)"), rows(hub).keys)
            // Two rows are shown but the count is 1, and it drops to 0 when only the user's own
            // row remains, so it matches the other users' running jobs.
            assertEquals("1", hub.binding.activeJobCount.text.toString())

            // The other job's machine goes quiet; pulling to refresh drops it.
            machine("running", "someone", now - 120)
            // SwipeRefreshLayout offers no public way to fire its listener, so the private field
            // is read and onRefresh is called directly. Setting isRefreshing would not call the
            // listener.
            ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(hub.binding.swipeRefreshLayout, "mListener").onRefresh()
            // At 120 seconds quiet, the other job's machine no longer qualifies, unlike the 10
            // seconds it had before.
            TestApp.waitFor("refreshed") { ShadowToast.showedToast("Refreshed") && rows(hub).keys == setOf("Galberio Video(Medium) (mine)") }
            assertEquals("0", hub.binding.activeJobCount.text.toString())
            // The refresh handler must clear the spinner itself, or it keeps spinning.
            assertFalse(hub.binding.swipeRefreshLayout.isRefreshing)
        } finally {
            // Machines live outside the user's documents, so they are deleted here even when an
            // assertion fails, to keep later tests from seeing them.
            for (id in listOf("running", "stalled", "mine")) TestApp.await(machines.document("$uid-$id").delete())
        }
    }
}
