package com.zalnotor.dfstudio

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.view.View
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import com.zalnotor.dfstudio.galberio0.job_setup.JobSetupTabUpload
import com.zalnotor.dfstudio.utils.JobCreateHelpActivity
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.io.RandomAccessFile
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.zalnotor.dfstudio.galberio0.StudioMasterActivity
import com.zalnotor.dfstudio.galberio0.job_setup.JobSetup
import com.zalnotor.dfstudio.galberio0.tabs.Renrara
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class JobSetupTest {

    /** Signs in through the sign-in screen and follows the app to the studio (signUpVersionCode 40). */
    private fun openStudio(user: FirebaseUser): StudioMasterActivity {
        TestApp.setUserFields(user.uid, "signUpVersionCode" to 40L)
        FirebaseAuth.getInstance().signOut()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.binding.loginContent.emailInput.setText(user.email)
        main.binding.loginContent.passwordInput.setText("secret123")
        main.binding.loginContent.loginButton.performClick()
        TestApp.waitFor("the studio") { shadowOf(main).peekNextStartedActivity() != null }
        val intent = shadowOf(main).nextStartedActivity
        return Robolectric.buildActivity(StudioMasterActivity::class.java, intent).setup().get()
    }

    /** Creates a job from the Swap tab (createJob through the functions stand-in) and opens JobSetup as the tab does. */
    private fun createAndOpen(user: FirebaseUser, jobType: String, uploadType: String): JobSetup {
        val studio = openStudio(user)
        val renrara = studio.adapter.fragments[0] as Renrara
        TestApp.waitFor("the Swap tab") { renrara.view != null }
        renrara.createJob("", jobType, uploadType, false)
        TestApp.waitFor("JobSetup") { shadowOf(studio).peekNextStartedActivity() != null }
        val intent = shadowOf(studio).nextStartedActivity
        assertEquals(JobSetup::class.java.name, intent.component!!.className)
        val setup = Robolectric.buildActivity(JobSetup::class.java, intent).setup().get()
        TestApp.waitFor("the tabs") { setup.isReady }
        return setup
    }

    private fun tabTitles(setup: JobSetup) =
        (0 until setup.binding.tabLayout.tabCount).map { setup.binding.tabLayout.getTabAt(it)!!.text.toString() }

    @Test
    fun jobSetupOpensOnTheCreatedJobWithItsTabsAndTheBanner() {
        val user = TestApp.newUser()
        TestApp.setUserFields(user.uid, "credits" to 100L)
        val setup = createAndOpen(user, "galberio", "singleVideoSmall")
        assertEquals(listOf("Upload", "Faceset", "Submit"), tabTitles(setup))
        assertEquals("Galberio Small Video", setup.binding.textViewTitle.text.toString())
        assertEquals(View.VISIBLE, setup.adView.visibility)
    }

    private fun uploadTab(setup: JobSetup): JobSetupTabUpload {
        val tab = setup.fragmentAdapter.fragments[0] as JobSetupTabUpload
        TestApp.waitFor("the Upload tab") { tab.view != null }
        return tab
    }

    /** Taps the tab's select button and hands the picked files back as the document picker would. */
    private fun pick(setup: JobSetup, tab: JobSetupTabUpload, files: List<File>) {
        tab.binding.thirdButton.performClick()
        val started = shadowOf(setup).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.action)
        val data = Intent()
        if (files.size == 1) data.data = Uri.fromFile(files[0])
        else {
            val clip = ClipData.newRawUri("picked", Uri.fromFile(files[0]))
            files.drop(1).forEach { clip.addItem(ClipData.Item(Uri.fromFile(it))) }
            data.clipData = clip
        }
        shadowOf(setup).receiveResult(started.intent, Activity.RESULT_OK, data)
        TestApp.waitFor("the pick") { true }
    }

    /** A video file of the given size (sparse), with the metadata the platform would read from it. */
    private fun video(bytes: Long): File {
        val file = File.createTempFile("clip", ".mp4")
        RandomAccessFile(file, "rw").use { it.setLength(bytes) }
        val source = DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(file))
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT, "90")
        return file
    }

    private fun image(): File {
        val file = File.createTempFile("face", ".jpg")
        val bitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return file
    }

    private fun jobDoc(uid: String, jobId: String) =
        TestApp.await(FirebaseFirestore.getInstance().collection("users/$uid/jobs").document(jobId).get())

    private fun storedNames(path: String) =
        TestApp.await(FirebaseStorage.getInstance().reference.child(path).listAll()).items.map { it.name }.sorted()

    @Test
    fun uploadTabSendsThePickedVideoWithinItsSizeLimit() {
        val user = TestApp.newUser()
        TestApp.setUserFields(user.uid, "credits" to 100L)
        val setup = createAndOpen(user, "galberio", "singleVideoSmall")
        val tab = uploadTab(setup)
        val jobId = setup.viewModel.selectedJob.value!!.id

        // a video above the small-video limit (200 MB) is refused
        pick(setup, tab, listOf(video(201_000_000)))
        assertEquals(tab.getString(R.string.invalid_video_size), ShadowToast.getTextOfLatestToast())
        assertTrue(tab.selectedPaths.isEmpty())

        val clip = video(150_000)
        pick(setup, tab, listOf(clip))
        assertEquals("Size:0mb, W:640, H:360, Seconds:3, Fps:30", tab.binding.descriptionText.text.toString())
        assertTrue(tab.binding.firstButton.isEnabled)
        tab.binding.firstButton.performClick()
        TestApp.waitFor("the upload") { tab.binding.resultText.text.toString() == "Upload successful!" }
        assertEquals(100, tab.binding.progressBar.progress)
        assertEquals(listOf("source.mp4"), storedNames("users/${user.uid}/jobs/$jobId"))
        assertEquals(Uri.fromFile(clip).toString(), jobDoc(user.uid, jobId).get("sourceVideoUserDevicePath"))
        assertEquals(202, setup.viewModel.resolution.value)

        // help opens the job creation help
        tab.binding.secondButton.performClick()
        assertEquals(JobCreateHelpActivity::class.java.name, shadowOf(setup).nextStartedActivity.component!!.className)
    }

    @Test
    fun uploadTabReplacesTheJobsOldFilesWithUpToTenImages() {
        val user = TestApp.newUser()
        val setup = createAndOpen(user, "upscale", "multipleImage")
        val tab = uploadTab(setup)
        val jobId = setup.viewModel.selectedJob.value!!.id
        TestApp.await(FirebaseStorage.getInstance().reference.child("users/${user.uid}/jobs/$jobId/old.jpg").putBytes(byteArrayOf(1, 2, 3)))

        pick(setup, tab, List(11) { image() })
        assertEquals(tab.getString(R.string.warning_image_selection), ShadowToast.getTextOfLatestToast())
        assertTrue(tab.selectedPaths.isEmpty())

        val images = List(3) { image() }
        pick(setup, tab, images)
        assertEquals("You have selected 3 image(s)", tab.binding.statusText.text.toString())
        tab.binding.firstButton.performClick()
        TestApp.waitFor("the upload") { tab.binding.resultText.text.toString() == "Upload successful!" }
        assertEquals(listOf("source0.jpg", "source1.jpg", "source2.jpg"), storedNames("users/${user.uid}/jobs/$jobId"))
        val job = jobDoc(user.uid, jobId)
        assertEquals(3L, job.get("multipleImageCount"))
        assertEquals(images.map { Uri.fromFile(it).toString() }, job.get("sourceMultipleImageUserDevicePath"))
    }
}
