package com.zalnotor.dfstudio.galberio0

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirestoreRules
import com.google.firebase.storage.FirebaseStorage
import com.zalnotor.dfstudio.R
import com.zalnotor.dfstudio.TestApp
import com.zalnotor.dfstudio.galberio0.job_setup.JobSetup
import com.zalnotor.dfstudio.galberio0.jobs.FacesetJob
import com.zalnotor.dfstudio.galberio0.tabs.Renrara
import com.zalnotor.dfstudio.galberio0.tabs.TabNavigationHome
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.UUID

/** The studio's Swap tab (Renrara): facesets, galberio and upscale jobs, the current job, ads and credits. */
@RunWith(RobolectricTestRunner::class)
class SwapTabTest {

    private val db get() = FirebaseFirestore.getInstance()
    private lateinit var uid: String
    private lateinit var studio: StudioMasterActivity
    private lateinit var swap: Renrara

    /** A new signed-in user with these fields, and the studio opened on its Swap tab as the router opens it. */
    private fun openSwapTab(vararg fields: Pair<String, Any?>, before: () -> Unit = {}) {
        uid = TestApp.newUser().uid
        if (fields.isNotEmpty()) TestApp.setUserFields(uid, *fields)
        before()
        val intent = Intent(RuntimeEnvironment.getApplication(), StudioMasterActivity::class.java)
        studio = Robolectric.buildActivity(StudioMasterActivity::class.java, intent).setup().get()
        swap = studio.adapter.fragments[0] as Renrara
        TestApp.waitFor("the Swap tab") { swap.view != null }
    }

    private fun <T : View> v(id: Int): T = swap.requireView().findViewById(id)
    private fun click(id: Int) { assertTrue(v<View>(id).performClick()); TestApp.waitFor { true } }
    private fun jobs() = TestApp.await(db.collection("users/$uid/jobs").get()).documents
    private fun credits() = TestApp.await(db.collection("users").document(uid).get()).getLong("credits")
    private fun addJob(status: String, jobType: String = "galberio", uploadType: String = "multipleImage"): String {
        val ref = db.collection("users/$uid/jobs").document()
        TestApp.await(ref.set(mapOf("jobId" to ref.id, "jobType" to jobType, "uploadType" to uploadType,
            "jobStatus" to status, "createdTime" to System.currentTimeMillis() / 1000, "queuedTime" to 0L)))
        return ref.id
    }
    private fun started(): Intent? = shadowOf(studio).nextStartedActivity
    private fun waitForStart(what: String): Intent {
        TestApp.waitFor(what) { shadowOf(studio).peekNextStartedActivity() != null }
        return started()!!
    }
    private fun noJobShown() = v<Button>(R.id.createGalberioJobBtn).visibility == View.VISIBLE &&
        v<View>(R.id.taskBackground).visibility == View.INVISIBLE

    @Test
    fun listsPublicAndOwnFacesetsAndAnOwnCardOpensItsEditor() {
        val shown = "Pub" + UUID.randomUUID().toString().take(6)
        val hidden = "Off" + UUID.randomUUID().toString().take(6)
        openSwapTab {
            TestApp.await(db.collection("facesets").document(shown).set(mapOf("available" to true, "name" to shown)))
            TestApp.await(db.collection("facesets").document(hidden).set(mapOf("available" to false, "name" to hidden)))
            TestApp.await(db.collection("users/$uid/facesets").document("mine1").set(
                mapOf("facesetId" to "mine1", "facesetName" to "Mine", "facesetExtractedCount" to 3L)))
        }
        TestApp.waitFor("public facesets") { swap.faceSetItems.any { it.facesetId == shown } }
        assertFalse(swap.faceSetItems.any { it.facesetId == hidden })
        click(R.id.openFacesetsBtn)
        assertEquals(View.VISIBLE, v<View>(R.id.popupDialogFacesets).visibility)
        val publicGrid = v<RecyclerView>(R.id.facesetImagesDeleted)
        TestApp.waitFor("the public card") {
            (0 until publicGrid.childCount).any { publicGrid.getChildAt(it).findViewById<TextView>(R.id.cBottomTextView).text.toString() == shown }
        }

        click(R.id.createFacesetBtn)
        TestApp.waitFor("own facesets") { v<View>(R.id.popupDialogCreateFaceset).visibility == View.VISIBLE }
        val grid = v<RecyclerView>(R.id.facesetImages)
        TestApp.waitFor("the card") { grid.childCount == 1 }
        assertEquals("Mine (3)", grid.getChildAt(0).findViewById<TextView>(R.id.cBottomTextView).text.toString())
        grid.getChildAt(0).findViewById<View>(R.id.imageView).performClick()
        val editor = started()!!
        assertEquals(FacesetJob::class.java.name, editor.component!!.className)
        assertEquals("edit", editor.getStringExtra("facesetJobType"))
        assertEquals("mine1", editor.getStringExtra("facesetId"))
    }

    @Test
    fun showsQueueInformationAndCreatesAGalberioJobPaidWithCredits() {
        openSwapTab("credits" to 150L)
        TestApp.waitFor("no job") { noJobShown() }
        click(R.id.createGalberioJobBtn)
        val queue = TestApp.await(db.collection("application").document("queue").get())
        val limits = TestApp.await(db.collection("application").document("queueLimits").get())
        TestApp.waitFor("queue information") { v<TextView>(R.id.jobTypesPopupTitle).text.startsWith("Up to 10 Images") }
        assertEquals("Up to 10 Images\nQueue: ${queue.getLong("imageQueue")}/${limits.getLong("imageQueue")}",
            v<TextView>(R.id.jobTypesPopupTitle).text.toString())
        assertTrue(v<TextView>(R.id.jobTypesPopupText).text.startsWith("10 Second Video\nQueue"))

        // the large video costs 300: more than the user has
        click(R.id.singleVideoLargeBtn)
        TestApp.waitFor("the unlock panel") { v<View>(R.id.popupDialogLogout).visibility == View.VISIBLE }
        TestApp.waitFor("the credits") { v<TextView>(R.id.s3StorageUsed).text.toString() == "Credits: 150" }
        assertEquals("Cost: 300 Credits", v<TextView>(R.id.completedJobsLabel).text.toString())
        assertEquals(View.GONE, v<View>(R.id.mRewardButtonOutline).visibility)
        assertFalse(v<Button>(R.id.s3StorageUpgradeBtn).isEnabled)

        click(R.id.singleVideoBtn)
        TestApp.waitFor("the cost") { v<TextView>(R.id.completedJobsLabel).text.toString() == "Cost: 100 Credits" }
        TestApp.waitFor("the purchase button") { v<Button>(R.id.s3StorageUpgradeBtn).isEnabled }
        click(R.id.s3StorageUpgradeBtn)
        val setup = waitForStart("the job setup")
        assertEquals(JobSetup::class.java.name, setup.component!!.className)
        val job = jobs().single()
        assertEquals(listOf("galberio", "singleVideo", "not_started", false),
            listOf(job.get("jobType"), job.get("uploadType"), job.get("jobStatus"), job.get("createdFromAd")))
        assertEquals(50L, credits())
        assertEquals("You have an active job in setup.", v<TextView>(R.id.activeJobMessage).text.toString())
    }

    @Test
    fun createsAJobThroughARewardedAdAndAllowsFiveAdsIn12Hours() {
        openSwapTab {
            // four ads already paid for jobs in the last 12 hours, one more 13 hours ago
            val now = System.currentTimeMillis() / 1000
            for (i in 0 until 4) TestApp.await(db.collection("users/$uid/rewardedAds").document("ad$i")
                .set(mapOf("createdTime" to now - 3600, "jobId" to "old$i")))
            TestApp.await(db.collection("users/$uid/rewardedAds").document("adOld")
                .set(mapOf("createdTime" to now - 13 * 3600, "jobId" to "older")))
        }
        TestApp.waitFor("no job") { noJobShown() }
        click(R.id.createGalberioJobBtn)
        click(R.id.multipleImageBtn)
        TestApp.waitFor("the unlock panel") { v<View>(R.id.popupDialogLogout).visibility == View.VISIBLE }
        assertEquals("Purchase with 5 Credits or watch an Ad", v<TextView>(R.id.completedJobsLabel).text.toString())
        val ad = v<Button>(R.id.mRewardButtonOutline)
        TestApp.waitFor("the ad button") { ad.isEnabled && ad.text.toString() == studio.getString(R.string.watchads) }
        assertFalse(v<Button>(R.id.s3StorageUpgradeBtn).isEnabled)
        click(R.id.mRewardButtonOutline)
        val setup = waitForStart("the job setup")
        assertEquals(JobSetup::class.java.name, setup.component!!.className)
        val job = jobs().single()
        assertEquals(listOf("galberio", "multipleImage", true), listOf(job.get("jobType"), job.get("uploadType"), job.get("createdFromAd")))
        assertEquals(0L, credits())
        // the fifth ad of the window was the last
        TestApp.waitFor("no more ads") { ad.text.toString() == studio.getString(R.string.noads) }
    }

    @Test
    fun refusesANewJobAtTenFinishedJobsOrWithAJobProcessing() {
        openSwapTab("credits" to 100L) { repeat(10) { addJob(if (it % 2 == 0) "ended" else "failed") } }
        TestApp.waitFor("the job limit") { v<View>(R.id.popupCreateNew).visibility == View.VISIBLE }
        assertEquals(studio.getString(R.string.job_limit), v<TextView>(R.id.popupText).text.toString())
        click(R.id.popupOKCancelBtn)
        assertEquals(View.INVISIBLE, v<View>(R.id.popupCreateNew).visibility)
        click(R.id.createGalberioJobBtn)
        click(R.id.multipleImageBtn)
        // no unlock panel: the jobs are reloaded and the limit told again
        TestApp.waitFor("the job limit again") { v<View>(R.id.popupCreateNew).visibility == View.VISIBLE }
        assertEquals(View.INVISIBLE, v<View>(R.id.popupDialogLogout).visibility)
        assertEquals(10, jobs().size)

        openSwapTab("credits" to 100L) { addJob("started") }
        TestApp.waitFor("the active job") { v<View>(R.id.popupCreateNew).visibility == View.VISIBLE }
        assertEquals(studio.getString(R.string.job_active), v<TextView>(R.id.popupText).text.toString())
        assertEquals("You have an active job processing.", v<TextView>(R.id.activeJobMessage).text.toString())
        assertEquals(View.GONE, v<View>(R.id.createGalberioJobBtn).visibility)
        assertEquals(View.GONE, v<View>(R.id.createUpscaleJobBtn).visibility)
        assertFalse(v<Button>(R.id.deleteGalberioJobBtn).isEnabled)
    }

    @Test
    fun showsTheCurrentJobOpensItsSetupAndDeletesItWithItsFiles() {
        var jobId = ""
        openSwapTab { jobId = addJob("queued", uploadType = "singleVideoSmall") }
        val file = FirebaseStorage.getInstance().reference.child("users/$uid/jobs/$jobId/source.mp4")
        TestApp.await(file.putBytes(byteArrayOf(1, 2, 3)))
        TestApp.waitFor("the current job") { v<View>(R.id.activeJobMessage).visibility == View.VISIBLE }
        assertEquals("You have an active job queued.", v<TextView>(R.id.activeJobMessage).text.toString())
        assertEquals("Edit", v<Button>(R.id.editGalberioJobBtn).text.toString())
        click(R.id.editGalberioJobBtn)
        assertEquals(JobSetup::class.java.name, waitForStart("the job setup").component!!.className)
        assertEquals(jobId, (studio.viewModel.getSelectedJob().value as DocumentSnapshot).id)

        click(R.id.deleteGalberioJobBtn)
        TestApp.waitFor("the job deleted") { jobs().isEmpty() }
        TestApp.waitFor("its files deleted") {
            TestApp.await(FirebaseStorage.getInstance().reference.child("users/$uid/jobs/$jobId").listAll()).items.isEmpty()
        }
        TestApp.waitFor("no job") { noJobShown() }
    }

    @Test
    fun createsAFacesetFor20CreditsAndOpensItOnceProcessed() {
        openSwapTab("credits" to 19L)
        click(R.id.openUploadFilesBtn)
        assertEquals(View.VISIBLE, v<View>(R.id.popupDialogUploadFiles).visibility)
        TestApp.waitFor("the credits") { v<TextView>(R.id.s3StorageText).text.toString() == "Credits: 19" }
        assertFalse(v<Button>(R.id.uploadFilesStart).isEnabled)

        TestApp.setUserFields(uid, "credits" to 25L)
        click(R.id.uploadFilesBtn)
        click(R.id.openUploadFilesBtn)
        TestApp.waitFor("the OK button") { v<Button>(R.id.uploadFilesStart).isEnabled }
        v<EditText>(R.id.uploadFilesInput).setText("bad name")
        click(R.id.uploadFilesStart)
        assertEquals(studio.getString(R.string.faceset_create_name_alphanumeric_hint), ShadowToast.getTextOfLatestToast())
        v<EditText>(R.id.uploadFilesInput).setText("MyFaces1")
        click(R.id.uploadFilesStart)
        val editor = waitForStart("the faceset editor")
        assertEquals(FacesetJob::class.java.name, editor.component!!.className)
        val faceset = TestApp.await(db.collection("users/$uid/facesets").document(editor.getStringExtra("facesetId")!!).get())
        assertEquals("MyFaces1", faceset.get("facesetName"))
        assertEquals(5L, credits())
    }

    @Test
    fun createsAnUpscaleJob() {
        openSwapTab()
        TestApp.waitFor("no job") { noJobShown() }
        click(R.id.createUpscaleJobBtn)
        assertEquals(JobSetup::class.java.name, waitForStart("the job setup").component!!.className)
        val job = jobs().single()
        assertEquals(listOf("upscale", "multipleImage", "not_started"), listOf(job.get("jobType"), job.get("uploadType"), job.get("jobStatus")))
        assertEquals("You have an active job in setup.", v<TextView>(R.id.upscaleJobMessage).text.toString())
    }

    @Test
    fun buyMoreSetsTheLoadingStateAndShowsNoProgress() {
        openSwapTab()
        assertEquals("Buy More", v<Button>(R.id.creditsBuyMoreBtn).text.toString())
        click(R.id.creditsBuyMoreBtn)
        assertEquals(true, studio.viewModel.loadingState.value)
        assertEquals(View.INVISIBLE, studio.findViewById<View>(R.id.progressBar).visibility)
    }

    @Test
    fun refusedReadsOfTheUsersJobsAndAdsLeaveTheSwapAndHubTabsAsTheyAre() {
        openSwapTab { listOf("jobs", "rewardedAds").forEach { FirestoreRules.denyReads("users/$uid/$it") } }
        try {
            TestApp.waitFor("no job") { noJobShown() }
            (studio.binding.viewPager as ViewPager2).currentItem = 2
            val hub = studio.adapter.fragments[2] as TabNavigationHome
            TestApp.waitFor("the Hub tab") { hub.view != null }
            hub.binding.button.performClick()
            TestApp.waitFor("the refresh") { ShadowToast.getTextOfLatestToast() == "Refreshed" }
        } finally {
            listOf("jobs", "rewardedAds").forEach { FirestoreRules.allowReads("users/$uid/$it") }
        }
    }

    @Test
    fun getCreditsOpensTheStoreTab() {
        openSwapTab()
        click(R.id.featureTabsBtn)
        assertEquals(3, (studio.binding.viewPager as ViewPager2).currentItem)
    }
}
