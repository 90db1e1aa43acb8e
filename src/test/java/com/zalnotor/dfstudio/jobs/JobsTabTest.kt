/*
 * Robolectric tests of the Jobs tab list and of the preview pop-up it opens, using jobs and result
 * files seeded per test user through StudioBackend. The helpers open the tab on page 1 and wait
 * for the expected number of loaded jobs. They reach a row's view holder by scrolling to its
 * adapter position, and they wait for toasts, since loading, downloading and deleting finish
 * asynchronously. Downloads are checked on two paths. Pre-Q runs force SDK_INT down and answer the
 * document picker with a stream registered on the shadow content resolver. Other runs capture
 * MediaStore inserts through DownloadsStore.
 */
package com.zalnotor.dfstudio.jobs

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.view.View
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import com.zalnotor.dfstudio.TestApp
import com.zalnotor.dfstudio.galberio0.jobs.JobItemViewHolder
import com.zalnotor.dfstudio.galberio0.jobs.JobPreviewViewHolder
import com.zalnotor.dfstudio.galberio0.jobs.JobSingleImagePreviewPopUp
import com.zalnotor.dfstudio.galberio0.tabs.JobsTabFragment
import com.zalnotor.dfstudio.jobs.StudioBackend.job
import com.zalnotor.dfstudio.jobs.StudioBackend.jpeg
import com.zalnotor.dfstudio.jobs.StudioBackend.putFile
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class JobsTabTest {

    private fun openJobsTab(count: Int): JobsTabFragment {
        val tab = StudioBackend.openStudio(1).second as JobsTabFragment
        // The tab loads its list asynchronously, so the helper waits until exactly count jobs are
        // held before any row is touched.
        TestApp.waitFor("$count jobs") { tab.jobs.size == count }
        return tab
    }

    /**
     * RecyclerView only binds rows near the visible area, so the helper scrolls first and waits
     * for layout before looking up the holder by adapter position.
     */
    private fun row(tab: JobsTabFragment, position: Int): JobItemViewHolder {
        tab.binding.recyclerJobs.scrollToPosition(position)
        TestApp.waitFor("row $position") { tab.binding.recyclerJobs.findViewHolderForAdapterPosition(position) != null }
        return tab.binding.recyclerJobs.findViewHolderForAdapterPosition(position) as JobItemViewHolder
    }

    /**
     * showedToast checks every toast shown so far, not only the latest one, so an earlier toast
     * with the same text also passes.
     */
    private fun toastShown(text: String) = TestApp.waitFor("toast $text") { ShadowToast.showedToast(text) }

    /**
     * SDK_INT is lowered to P only while click runs, so the app's version check takes the pre-Q
     * branch at click time. The finally block restores it even if the click throws, so later code
     * and tests see the real level.
     */
    private fun pickBelowQ(click: () -> Unit) {
        val sdk = Build.VERSION.SDK_INT
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
        try {
            click()
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    /** The user picks a new document in the picker the app opened; returns what the app wrote into it. */
    private fun savedInPickedDocument(activity: Activity, picker: Intent): ByteArray {
        // Each call uses a random document id so the registered output stream belongs to this pick
        // only.
        val picked = Uri.parse("content://com.android.providers.downloads.documents/document/${Random.nextInt(1000)}")
        val written = ByteArrayOutputStream()
        shadowOf(activity.contentResolver).registerOutputStream(picked, written)
        // The picker's result is delivered by hand as RESULT_OK with the chosen URI. The write is
        // asynchronous, so the bytes are read only after the completion toast.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(picked))
        toastShown("Download complete!")
        return written.toByteArray()
    }

    @Test
    fun showsTheTenNewestJobsWithTheirDetailsAndRefreshes() {
        val uid = TestApp.newUser().uid
        val t = StudioBackend.now - 5000
        // createdTime orders the list. old1 through old8 get the oldest times, then failed, queued
        // and ended, which is 11 jobs in all.
        for (i in 1..8) job(uid, "old$i", "createdTime" to t + i)
        job(uid, "failed", "createdTime" to t + 10, "jobStatus" to "failed", "uploadType" to "multipleImage",
            "multipleImageCount" to 3L, "endedTime" to t + 20, "errorMsg" to "No face found")
        job(uid, "queued", "createdTime" to t + 11, "jobStatus" to "queued", "uploadType" to "singleVideo", "queuedTime" to t + 30)
        job(uid, "ended", "createdTime" to t + 12, "jobStatus" to "ended", "endedTime" to t + 40, "facesetName" to "Anna")
        putFile("users/$uid/jobs/ended/ended.jpg", jpeg(300, 200))

        val tab = openJobsTab(10)
        // Newest first and capped at ten: ended at t+12 leads and old1 at t+1 is cut off.
        assertEquals(listOf("ended", "queued", "failed") + (8 downTo 2).map { "old$it" }, tab.jobs.map { it.id })
        val ended = row(tab, 0)
        assertEquals("JobID: ended", ended.idText.text.toString())
        assertTrue(ended.statusText.text.startsWith("Completed: "))
        assertEquals("Galberio", ended.typeText.text.toString())
        assertEquals("1 Image for process", ended.inputText.text.toString())
        assertEquals("Faceset Used: Anna", ended.facesetText.text.toString())
        // The result is fetched into files/jobs/<id>/ and shown downsampled (300x200 at 1/2).
        TestApp.waitFor("thumbnail") { (ended.thumbnail.drawable as? BitmapDrawable)?.bitmap?.width == 150 }
        assertTrue(File(RuntimeEnvironment.getApplication().filesDir, "jobs/ended/ended.jpg").isFile)
        assertEquals(View.VISIBLE, ended.saveButton.visibility)
        val queued = row(tab, 1)
        assertTrue(queued.statusText.text.startsWith("Queued: "))
        assertEquals("1 Video for process", queued.inputText.text.toString())
        // Queued jobs hide the action button while failed ones show it.
        assertEquals(View.INVISIBLE, queued.actionButton.visibility)
        val failed = row(tab, 2)
        assertTrue(failed.statusText.text.endsWith("\nError: No face found"))
        assertEquals("3 Images for process", failed.countText.text.toString())
        assertEquals(View.VISIBLE, failed.actionButton.visibility)

        // Pull to refresh shows a job made since.
        job(uid, "newest", "createdTime" to t + 50)
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(tab.binding.swipeRefresh, "mListener").onRefresh()
        TestApp.waitFor("refreshed list") { tab.jobs.firstOrNull()?.id == "newest" }
        assertEquals("queued", tab.jobs[2].id)
        toastShown("Found 10 jobs")
    }

    @Test
    fun downloadsAFinishedVideoIntoAPickedDocumentWithProgress() {
        val uid = TestApp.newUser().uid
        val t = StudioBackend.now
        job(uid, "video", "createdTime" to t - 10, "jobStatus" to "ended", "uploadType" to "singleVideo", "endedTime" to t)
        for (i in 1..5) job(uid, "later$i", "createdTime" to t + i)
        // 600 KB of random bytes, so an exact byte comparison proves the whole file was copied.
        val video = Random.nextBytes(600 * 1024)
        putFile("users/$uid/jobs/video/video.mp4", video)
        val tab = openJobsTab(6)
        // Scrolled down, the row's place among the list's children is not its position.
        val row = row(tab, 5)
        // The row's child index is below 5 while its position is 5. A handler that took the child
        // index as the job's position would act on the wrong job.
        assertTrue(tab.binding.recyclerJobs.indexOfChild(row.itemView) < 5)
        assertEquals(View.VISIBLE, row.downloadButton.visibility)

        // Before Android Q the app lets the user pick the document.
        pickBelowQ { row.downloadButton.performClick() }
        val studio = tab.requireActivity()
        // Robolectric does not run started activities. The intent is taken from the shadow's
        // record of started-for-result calls.
        val picker = shadowOf(studio).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.action)
        assertEquals("video.mp4", picker.getStringExtra(Intent.EXTRA_TITLE))
        assertArrayEquals(video, savedInPickedDocument(studio, picker))
        assertEquals(View.VISIBLE, row.progressBar.visibility)
        assertEquals(100, row.progressBar.progress)
        // downloadStarted must be cleared after completion, or further downloads would be blocked.
        assertFalse(tab.downloadStarted)
    }

    @Test
    fun savesAFinishedVideoToDownloadsUnlessItsResultIsMissing() {
        val uid = TestApp.newUser().uid
        val t = StudioBackend.now
        // Both jobs have ended, but only saved gets a result file in Storage. lost, being 10
        // seconds older, sits at position 1.
        job(uid, "saved", "createdTime" to t, "jobStatus" to "ended", "uploadType" to "singleVideoSmall", "endedTime" to t)
        job(uid, "lost", "createdTime" to t - 10, "jobStatus" to "ended", "uploadType" to "singleVideoSmall", "endedTime" to t)
        val video = Random.nextBytes(300 * 1024)
        putFile("users/$uid/jobs/saved/saved.mp4", video)
        // DownloadsStore collects what the app inserts into MediaStore as content-value rows and
        // the files written for them.
        val downloads = DownloadsStore.install()
        val tab = openJobsTab(2)

        // No result in Storage: nothing is saved and the tab may download again.
        row(tab, 1).downloadButton.performClick()
        // The tab must reset downloadStarted when the result is missing, and must write no row.
        TestApp.waitFor("download given up") { !tab.downloadStarted }
        assertTrue(downloads.rows.isEmpty())

        val row = row(tab, 0)
        row.downloadButton.performClick()
        toastShown("Download complete!")
        val values = downloads.rows.single()
        assertEquals("saved.mp4", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        assertEquals("video/mp4", values.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        // On Q and later the file goes through MediaStore with the Download relative path rather
        // than through the picker.
        assertEquals("Download", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertArrayEquals(video, downloads.files.single().readBytes())
        assertEquals(100, row.progressBar.progress)
        assertFalse(tab.downloadStarted)
    }

    @Test
    fun deletesAJobUnlessTheFarmStartedIt() {
        val uid = TestApp.newUser().uid
        val t = StudioBackend.now
        job(uid, "gone", "createdTime" to t, "jobStatus" to "failed", "endedTime" to t)
        job(uid, "taken", "createdTime" to t - 10, "jobStatus" to "not_started")
        putFile("users/$uid/jobs/gone/gone.jpg", jpeg(10, 10))
        val tab = openJobsTab(2)

        // The farm starts the job after the list was loaded: the backend refuses.
        StudioBackend.update("users/$uid/jobs/taken", "jobStatus" to "started")
        val taken = row(tab, 1)
        taken.actionButton.performClick()
        toastShown("Error 5: Job already started")
        // A refused delete leaves the button enabled so the user can try again.
        assertTrue(taken.actionButton.isEnabled)

        row(tab, 0).actionButton.performClick()
        toastShown("Job deleted")
        TestApp.waitFor("list without the job") { tab.jobs.map { it.id } == listOf("taken") }
        assertFalse(TestApp.await(FirebaseFirestore.getInstance().document("users/$uid/jobs/gone").get()).exists())
        // The Storage files are polled because their removal may finish after the toast and the
        // list update.
        TestApp.waitFor("result files deleted") {
            val files = FirebaseStorage.getInstance().reference.child("users/$uid/jobs/gone").listAll()
            TestApp.await(files).items.isEmpty()
        }
    }

    @Test
    fun opensAJobPreviewWithItsSourceMediaAndSavesOneItem() {
        val uid = TestApp.newUser().uid
        val sources = arrayListOf("content://media/external/images/media/11", "content://media/external/images/media/12")
        job(uid, "multi", "jobStatus" to "ended", "uploadType" to "multipleImage", "endedTime" to StudioBackend.now,
            "multipleImageCount" to 2L, "sourceMultipleImageUserDevicePath" to sources)
        // The second image is red and the first uses the default color, so the byte comparisons
        // tell which item was saved.
        val second = jpeg(80, 60, android.graphics.Color.RED)
        val first = jpeg(80, 60)
        putFile("users/$uid/jobs/multi/multi0.jpg", first)
        putFile("users/$uid/jobs/multi/multi1.jpg", second)
        val tab = openJobsTab(1)
        row(tab, 0).thumbnail.performClick()

        // The thumbnail click starts the pop-up, but Robolectric does not launch it, so it is
        // built from the recorded intent.
        val started = shadowOf(tab.requireActivity()).nextStartedActivity
        assertEquals(JobSingleImagePreviewPopUp::class.java.name, started.component!!.className)
        val popup = Robolectric.buildActivity(JobSingleImagePreviewPopUp::class.java, started).setup().get()
        val list = popup.findViewById<androidx.recyclerview.widget.RecyclerView>(com.zalnotor.dfstudio.R.id.recyclerViewSourceMedia)
        assertEquals(2, list.adapter!!.itemCount)
        fun item(i: Int): JobPreviewViewHolder {
            // A visible action button is taken as the sign that the item has loaded.
            TestApp.waitFor("item $i") { (list.findViewHolderForAdapterPosition(i) as? JobPreviewViewHolder)?.actionButton?.visibility == View.VISIBLE }
            return list.findViewHolderForAdapterPosition(i) as JobPreviewViewHolder
        }
        assertEquals("multi0.jpg", item(0).statusLabel.text.toString())
        assertEquals("multi1.jpg", item(1).statusLabel.text.toString())
        assertEquals(80, (item(1).thumbnail.drawable as BitmapDrawable).bitmap.width)

        // The store is installed only now, so its rows hold just the single-item save that
        // follows.
        val downloads = DownloadsStore.install()
        item(1).actionButton.performClick()
        toastShown("Downloaded multi1.jpg")
        assertEquals("multi1.jpg", downloads.rows.single().getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        assertEquals("image/jpeg", downloads.rows.single().getAsString(MediaStore.MediaColumns.MIME_TYPE))
        assertArrayEquals(second, downloads.files.single().readBytes())

        // Before Android Q the user picks the document for an item.
        pickBelowQ { item(0).actionButton.performClick() }
        // The pre-Q picker is started from the pop-up activity, not from the studio.
        val picker = shadowOf(popup).nextStartedActivityForResult.intent
        assertEquals("multi0.jpg", picker.getStringExtra(Intent.EXTRA_TITLE))
        assertArrayEquals(first, savedInPickedDocument(popup, picker))
    }
}
