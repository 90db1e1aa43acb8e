/*
 * Runs the JobSetup wizard the way the app reaches it. A new user signs into StudioMasterActivity,
 * the Renrara tab creates a job through createJob, and JobSetup is built from the intent that tab
 * started. Helpers pick files through the document-picker result, as a single Uri or as ClipData.
 * They also make sparse videos with shadowed metadata and small JPEGs, seed Firestore and Storage,
 * and read back job documents and stored file names. Tests cover tab titles and ads, upload
 * limits, faceset listing and unlocking, queueing, upscale options and deletion. studio and
 * renrara are set by createAndOpen, so openedBySwapTab and the Swap tab's button need it to run
 * first.
 */
package com.zalnotor.dfstudio

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.faceset.CardViewHolder
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import com.zalnotor.dfstudio.galberio0.StudioMasterActivity
import com.zalnotor.dfstudio.galberio0.job_setup.JobSetup
import com.zalnotor.dfstudio.galberio0.job_setup.JobSetupTabFaceset
import com.zalnotor.dfstudio.galberio0.job_setup.JobSetupTabSubmit
import com.zalnotor.dfstudio.galberio0.job_setup.JobSetupTabUpload
import com.zalnotor.dfstudio.galberio0.job_setup.JobSetupTabUpscale
import com.zalnotor.dfstudio.galberio0.jobs.FacesetJob
import com.zalnotor.dfstudio.galberio0.tabs.Renrara
import com.zalnotor.dfstudio.jobs.StudioBackend
import com.zalnotor.dfstudio.utils.JobCreateHelpActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.util.UUID

/**
 * The job setup wizard, reached as the app reaches it: sign in, the studio's Swap tab
 * creates a job through the createJob function and opens JobSetup on it.
 */
@RunWith(RobolectricTestRunner::class)
class JobSetupTest {

    /**
     * Both are lateinit and assigned only in createAndOpen. Reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var studio: StudioMasterActivity
    private lateinit var renrara: Renrara

    /** Creates a job from the Swap tab (createJob through the functions stand-in) and opens JobSetup as the tab does. */
    private fun createAndOpen(user: FirebaseUser, jobType: String, uploadType: String): JobSetup {
        // Each call signs in and replaces both fields. A second createAndOpen in the same test
        // therefore works on the new user's studio.
        studio = StudioBackend.signInToStudio(user)
        renrara = studio.adapter.fragments[0] as Renrara
        TestApp.waitFor("the Swap tab") { renrara.view != null }
        // createJob is called with the job type and upload type under test. The intent it starts
        // is collected by openedBySwapTab.
        renrara.createJob("", jobType, uploadType, false)
        return openedBySwapTab()
    }

    private fun openedBySwapTab(): JobSetup {
        // nextStartedActivity consumes the intent, so a later call waits for the next start, as
        // when the edit button reopens the job.
        TestApp.waitFor("JobSetup") { shadowOf(studio).peekNextStartedActivity() != null }
        val intent = shadowOf(studio).nextStartedActivity
        assertEquals(JobSetup::class.java.name, intent.component!!.className)
        // setup() takes the activity through create, start and resume. The tests begin only after
        // JobSetup reports isReady.
        val setup = Robolectric.buildActivity(JobSetup::class.java, intent).setup().get()
        TestApp.waitFor("the tabs") { setup.isReady }
        return setup
    }

    /**
     * The texts of all tabs, in order.
     */
    private fun tabTitles(setup: JobSetup) =
        (0 until setup.binding.tabLayout.tabCount).map { setup.binding.tabLayout.getTabAt(it)!!.text.toString() }

    /**
     * Checks that JobSetup opens on the Swap tab's job with its tabs, and shows ads unless the
     * user has paid.
     */
    @Test
    fun jobSetupOpensOnTheSwapTabsJobWithItsTabsAndTheAdsUnlessTheUserPaid() {
        val user = TestApp.newUser()
        TestApp.setUserFields(user.uid, "credits" to 100L)
        val setup = createAndOpen(user, "galberio", "singleVideoSmall")
        val jobId = setup.viewModel.selectedJob.value!!.id
        assertEquals("singleVideoSmall", jobDoc(user.uid, jobId).get("uploadType"))
        // A "galberio" job gets the Upload, Faceset and Submit tabs. The upscale test shows
        // "Upscale Options" in the middle instead.
        assertEquals(listOf("Upload", "Faceset", "Submit"), tabTitles(setup))
        assertEquals("Galberio Small Video", setup.binding.textViewTitle.text.toString())
        // The banner has children and pagerAdapter is set only when ads are shown. The paid user
        // below gets neither.
        TestApp.waitFor("the banner") { setup.adView.childCount > 0 && setup.pagerAdapter != null }
        assertEquals(View.VISIBLE, setup.adView.visibility)

        // the Swap tab's edit button opens the same job again
        renrara.requireView().findViewById<View>(R.id.editGalberioJobBtn).performClick()
        assertEquals(jobId, openedBySwapTab().viewModel.selectedJob.value!!.id)

        // a user with a purchase sees no ads
        val paid = TestApp.newUser()
        // One document in the user's purchases collection is enough to hide the banner and leave
        // pagerAdapter null.
        TestApp.await(FirebaseFirestore.getInstance().collection("users/${paid.uid}/purchases").add(mapOf("productId" to "credits_100")))
        val paidSetup = createAndOpen(paid, "upscale", "multipleImage")
        TestApp.waitFor("the ads hidden") { paidSetup.adView.visibility == View.GONE }
        assertEquals(0, paidSetup.adView.childCount)
        assertNull(paidSetup.pagerAdapter)
    }

    /**
     * Waits for the Upload tab's view, the first fragment of JobSetup's adapter.
     */
    private fun uploadTab(setup: JobSetup): JobSetupTabUpload {
        val tab = setup.fragmentAdapter.fragments[0] as JobSetupTabUpload
        TestApp.waitFor("the Upload tab") { tab.view != null }
        return tab
    }

    /** Taps the tab's select button and hands the picked files back as the document picker would. */
    private fun pick(setup: JobSetup, tab: JobSetupTabUpload, files: List<File>) {
        // The select button must start OPEN_DOCUMENT. One file comes back as the intent's data;
        // several come back as ClipData, with the first as the raw Uri and the rest added as
        // items.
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
        // setLength gives the file its size without writing content. The metadata describes
        // 640x360, 3000 ms and 90 frames, which the tab reports as 3 seconds at 30 fps.
        val file = File.createTempFile("clip", ".mp4")
        RandomAccessFile(file, "rw").use { it.setLength(bytes) }
        val source = DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(file))
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT, "90")
        return file
    }

    /**
     * A 32x32 JPEG written to a temp file.
     */
    private fun image(): File {
        val file = File.createTempFile("face", ".jpg")
        val bitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return file
    }

    private fun jobDoc(uid: String, jobId: String) =
        TestApp.await(FirebaseFirestore.getInstance().collection("users/$uid/jobs").document(jobId).get())

    /**
     * Returns the names of the files directly under a Storage path, sorted, so the comparisons do
     * not depend on listing order.
     */
    private fun storedNames(path: String) =
        TestApp.await(FirebaseStorage.getInstance().reference.child(path).listAll()).items.map { it.name }.sorted()

    /**
     * Checks that the Upload tab sends a picked video only when it is within its size limit.
     */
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
        // 150,000 bytes shows as "0mb", since the size is reported in whole megabytes. Width,
        // height, seconds and fps come from the shadowed metadata.
        assertEquals("Size:0mb, W:640, H:360, Seconds:3, Fps:30", tab.binding.descriptionText.text.toString())
        assertTrue(tab.binding.firstButton.isEnabled)
        tab.binding.firstButton.performClick()
        TestApp.waitFor("the upload") { tab.binding.resultText.text.toString() == "Upload successful!" }
        assertEquals(100, tab.binding.progressBar.progress)
        // The video is stored as "source.mp4" in the job's folder. The job records the picked
        // file's Uri string.
        assertEquals(listOf("source.mp4"), storedNames("users/${user.uid}/jobs/$jobId"))
        assertEquals(Uri.fromFile(clip).toString(), jobDoc(user.uid, jobId).get("sourceVideoUserDevicePath"))
        // After a successful upload, the Upload tab's header takes this exact background color.
        assertEquals(0x8058B164.toInt(), (setup.binding.tabLayout.getTabAt(0)!!.view.background as ColorDrawable).color)

        // help opens the job creation help
        tab.binding.secondButton.performClick()
        assertEquals(JobCreateHelpActivity::class.java.name, shadowOf(setup).nextStartedActivity.component!!.className)
    }

    /**
     * Checks that the Upload tab replaces a job's old files with up to ten picked images.
     */
    @Test
    fun uploadTabReplacesTheJobsOldFilesWithUpToTenImages() {
        val user = TestApp.newUser()
        val setup = createAndOpen(user, "upscale", "multipleImage")
        val tab = uploadTab(setup)
        val jobId = setup.viewModel.selectedJob.value!!.id
        // A file already in the job's folder. The later listing shows it removed when new images
        // are uploaded.
        TestApp.await(FirebaseStorage.getInstance().reference.child("users/${user.uid}/jobs/$jobId/old.jpg").putBytes(byteArrayOf(1, 2, 3)))

        // Eleven images are over the ten-image limit, so the whole pick is refused.
        pick(setup, tab, List(11) { image() })
        assertEquals(tab.getString(R.string.warning_image_selection), ShadowToast.getTextOfLatestToast())
        assertTrue(tab.selectedPaths.isEmpty())

        val images = List(3) { image() }
        pick(setup, tab, images)
        assertEquals("You have selected 3 image(s)", tab.binding.statusText.text.toString())
        tab.binding.firstButton.performClick()
        TestApp.waitFor("the upload") { tab.binding.resultText.text.toString() == "Upload successful!" }
        // The images are renamed source0.jpg, source1.jpg and so on in pick order, and old.jpg is
        // gone. The count and the picked Uris are written to the job.
        assertEquals(listOf("source0.jpg", "source1.jpg", "source2.jpg"), storedNames("users/${user.uid}/jobs/$jobId"))
        val job = jobDoc(user.uid, jobId)
        assertEquals(3L, job.get("multipleImageCount"))
        assertEquals(images.map { Uri.fromFile(it).toString() }, job.get("sourceMultipleImageUserDevicePath"))

        // a job that has left not_started takes no more files: the screen closes
        pick(setup, tab, listOf(image()))
        TestApp.await(FirebaseFirestore.getInstance().collection("users/${user.uid}/jobs").document(jobId).update(mapOf("jobStatus" to "queued")))
        tab.binding.firstButton.performClick()
        TestApp.waitFor("the screen closed") { setup.isFinishing }
        assertEquals(listOf("source0.jpg", "source1.jpg", "source2.jpg"), storedNames("users/${user.uid}/jobs/$jobId"))
    }

    /**
     * A 16x16 JPEG. hasCover recognizes a cover loaded from these bytes by its width of 16.
     */
    private fun coverBytes(): ByteArray {
        val out = ByteArrayOutputStream()
        Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out)
        return out.toByteArray()
    }

    /** The card of a faceset in the tab's grid (laid out as the screen shows it). */
    private fun card(recycler: RecyclerView, facesetId: String): CardViewHolder {
        // Lays the grid out at 1080x1920 on each poll and scans only the attached children. A card
        // positioned beyond that area is not found. The card's nameText holds the faceset id, as
        // matched here.
        var holder: CardViewHolder? = null
        TestApp.waitFor("the card of $facesetId") {
            recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            recycler.layout(0, 0, 1080, 1920)
            holder = (0 until recycler.childCount).map { recycler.getChildViewHolder(recycler.getChildAt(it)) as CardViewHolder }
                .firstOrNull { it.nameText.text.toString() == facesetId }
            holder != null
        }
        return holder!!
    }

    private fun hasCover(holder: CardViewHolder) = (holder.coverImage.drawable as? BitmapDrawable)?.bitmap?.width == 16

    /**
     * Checks that the Faceset tab lists the studio's and the user's facesets, and unlocks one with
     * credits.
     */
    @Test
    fun facesetTabListsPublicAndOwnFacesetsAndUnlocksOneWithCredits() {
        val db = FirebaseFirestore.getInstance()
        val storage = FirebaseStorage.getInstance().reference
        val user = TestApp.newUser()
        val publicId = "public-" + UUID.randomUUID().toString().take(8)
        TestApp.await(db.collection("facesets").document(publicId).set(mapOf("name" to "Studio Face", "available" to true)))
        TestApp.await(storage.child("facesets/$publicId/__cover.jpg").putBytes(coverBytes()))
        val own = db.collection("users/${user.uid}/facesets")
        TestApp.await(own.document("ready").set(mapOf("facesetName" to "Mine", "facesetExtractedCount" to 12L)))
        TestApp.await(own.document("unextracted").set(mapOf("facesetName" to "New", "facesetExtractedCount" to 0L)))
        TestApp.await(storage.child("users/${user.uid}/facesets/ready/__cover.jpg").putBytes(coverBytes()))
        TestApp.setUserFields(user.uid, "credits" to 30L)
        // The user starts with 30 credits and creating the job costs 10, so 20 remain, as the
        // panel then shows.
        val setup = createAndOpen(user, "galberio", "singleVideoSmall")  // costs 10 credits
        setup.binding.viewPager.currentItem = 1
        val tab = setup.fragmentAdapter.fragments[1] as JobSetupTabFaceset
        TestApp.waitFor("the Faceset tab") { tab.view != null }

        // the studio's facesets, with their covers
        val studioCard = card(tab.binding.recyclerView, publicId)
        // On a studio card, countText carries the faceset's name.
        assertEquals("Studio Face", studioCard.countText.text.toString())
        TestApp.waitFor("the studio cover") { hasCover(studioCard) }

        // the user's own facesets; one that has no extracted faces yet opens FacesetJob
        tab.binding.firstButton.performClick()
        val ready = card(tab.binding.recyclerView, "ready")
        assertEquals("Mine (12)", ready.countText.text.toString())
        TestApp.waitFor("the own cover") { hasCover(ready) }
        card(tab.binding.recyclerView, "unextracted").coverImage.performClick()
        val started = shadowOf(setup).nextStartedActivity
        assertEquals(FacesetJob::class.java.name, started.component!!.className)
        assertEquals("unextracted", started.getStringExtra("facesetId"))
        assertEquals("edit", started.getStringExtra("facesetJobType"))

        // choose the studio faceset and unlock it: 20 credits, too few first
        tab.binding.secondButton.performClick()
        card(tab.binding.recyclerView, publicId).coverImage.performClick()
        assertEquals(publicId, setup.viewModel.facesetId.value)
        assertEquals("Studio Face", tab.binding.selectedFacesetText.text.toString())
        setup.binding.actionButton.performClick()
        TestApp.waitFor("the credits") { setup.binding.textViewCredits.text.toString() == "Credits: 20" }
        assertTrue(setup.binding.buttonUnlockWithCredits.isEnabled)
        // The unlock costs 20. Between tries, the panel is closed through its action view and
        // reopened so it reads the credits again. At 19 it reports too few, and at 25 the unlock
        // leaves 5.
        TestApp.setUserFields(user.uid, "credits" to 19L)
        setup.binding.layoutLoading.findViewById<View>(R.id.action).performClick()
        setup.binding.actionButton.performClick()
        TestApp.waitFor("the credits") { setup.binding.textViewCredits.text.toString() == "Credits: 19" }
        assertEquals(View.VISIBLE, setup.binding.textViewNotEnoughCredits.visibility)
        assertTrue(!setup.binding.buttonUnlockWithCredits.isEnabled)
        TestApp.setUserFields(user.uid, "credits" to 25L)
        setup.binding.layoutLoading.findViewById<View>(R.id.action).performClick()
        setup.binding.actionButton.performClick()
        TestApp.waitFor("the credits") { setup.binding.textViewCredits.text.toString() == "Credits: 25" }
        setup.binding.buttonUnlockWithCredits.performClick()
        TestApp.waitFor("the unlock") { ShadowToast.getTextOfLatestToast() == "Faceset unlocked" }
        assertTrue(publicId in tab.unlockedFacesetIds)
        assertEquals(5L, TestApp.await(db.collection("users").document(user.uid).get()).get("credits"))
        // The unlock is recorded as a single purchasesWithCredits document for the faceset, marked
        // processed.
        val purchase = TestApp.await(db.collection("users/${user.uid}/purchasesWithCredits").whereEqualTo("facesetId", publicId).get()).documents.single()
        assertEquals(true, purchase.get("processed"))
    }

    /**
     * Moves the pager to the index and waits for that tab's view. T is not checked, so a wrong
     * type fails only where the caller uses it.
     */
    private fun <T> page(setup: JobSetup, index: Int): T {
        setup.binding.viewPager.currentItem = index
        @Suppress("UNCHECKED_CAST") val tab = setup.fragmentAdapter.fragments[index] as T
        TestApp.waitFor("page $index") { (tab as Fragment).view != null }
        return tab
    }

    /**
     * Picks the files and uploads them, returning once the tab reports success.
     */
    private fun upload(setup: JobSetup, files: List<File>) {
        val tab = uploadTab(setup)
        pick(setup, tab, files)
        tab.binding.firstButton.performClick()
        TestApp.waitFor("the upload") { tab.binding.resultText.text.toString() == "Upload successful!" }
    }

    /**
     * Resets all four queue counters to 0, then applies the given pairs; in Map plus, the later
     * entries win. setQueue() with no pairs leaves every counter at 0.
     */
    private fun setQueue(vararg counts: Pair<String, Long>) {
        TestApp.await(FirebaseFirestore.getInstance().collection("application").document("queue")
            .set(mapOf("smallQueue" to 0L, "imageQueue" to 0L, "largeQueue" to 0L, "largeQueue2" to 0L) + counts))
    }

    /**
     * Checks that the Submit tab queues the job with the chosen faceset.
     */
    @Test
    fun submitTabQueuesTheJobWithTheChosenFaceset() {
        val db = FirebaseFirestore.getInstance()
        val user = TestApp.newUser()
        val facesetId = "public-" + UUID.randomUUID().toString().take(8)
        TestApp.await(db.collection("facesets").document(facesetId).set(mapOf("name" to "Studio Face", "available" to true)))
        TestApp.setUserFields(user.uid, "credits" to 100L)
        val setup = createAndOpen(user, "galberio", "singleVideoSmall")
        val jobId = setup.viewModel.selectedJob.value!!.id
        upload(setup, listOf(video(150_000)))
        setQueue("smallQueue" to 5L)  // the seeded limit of the small-video queue

        // uploaded but no faceset yet: nothing to submit
        var submit = page<JobSetupTabSubmit>(setup, 2)
        TestApp.waitFor("the queue estimate") { submit.binding.queueTitle.text.toString() == "Estimated queue time: 0.5 hours" }
        assertEquals("Estimated job time: 12 minutes", submit.binding.queueDetail.text.toString())
        // With no faceset chosen, the row reads "None" and submit stays disabled.
        assertEquals("None", submit.binding.galbeRioRow.text.toString())
        assertTrue(!submit.binding.submitButton.isEnabled)

        val faceset = page<JobSetupTabFaceset>(setup, 1)
        card(faceset.binding.recyclerView, facesetId).coverImage.performClick()
        submit = page(setup, 2)
        assertEquals("Studio Face", submit.binding.galbeRioRow.text.toString())
        assertTrue(submit.binding.submitButton.isEnabled)

        // a full queue refuses the job
        submit.binding.submitButton.performClick()
        TestApp.waitFor("the refusal") { setup.binding.messageCard.visibility == View.VISIBLE }
        assertEquals("Error 6: Queue is full", setup.binding.messageText.text.toString())
        assertEquals("not_started", jobDoc(user.uid, jobId).get("jobStatus"))
        setup.onBackPressedDispatcher.onBackPressed()

        setQueue("smallQueue" to 3L)
        // The callback is set before the tap so the test sees when the interstitial shows. The
        // accepted submission raises smallQueue from 3 to 4.
        var adShown = false
        setup.pagerAdapter!!.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdShowedFullScreenContent() { adShown = true }
        }
        submit.binding.submitButton.performClick()
        TestApp.waitFor("the reply") { setup.binding.messageText.text.toString() == "Job queued" }
        TestApp.waitFor("the interstitial") { adShown }
        TestApp.waitFor("the jobs reloaded") { setup.viewModel.selectedJob.value?.get("jobStatus") == "queued" }
        val job = jobDoc(user.uid, jobId)
        assertEquals("queued", job.get("jobStatus"))
        // The job takes the chosen faceset's id and name.
        assertEquals(facesetId, job.get("facesetId"))
        assertEquals("Studio Face", job.get("facesetName"))
        assertEquals(4L, TestApp.await(db.collection("application").document("queue").get()).get("smallQueue"))
    }

    /**
     * Checks that an upscale job carries its type and scale into the queue.
     */
    @Test
    fun upscaleJobTakesItsTypeAndScaleIntoTheQueue() {
        val user = TestApp.newUser()
        val setup = createAndOpen(user, "upscale", "multipleImage")
        val jobId = setup.viewModel.selectedJob.value!!.id
        assertEquals(listOf("Upload", "Upscale Options", "Submit"), tabTitles(setup))
        assertEquals("Upscale Images", setup.binding.textViewTitle.text.toString())
        upload(setup, listOf(image()))
        setQueue("imageQueue" to 8L)

        val upscale = page<JobSetupTabUpscale>(setup, 1)
        // The Submit tab summarizes the choices as labels. Choosing again and revisiting the tab
        // updates them. The job stores the type as "photo" and the scale as the string "2".
        upscale.binding.radioAnime.performClick()
        upscale.binding.radio4x.performClick()
        var submit = page<JobSetupTabSubmit>(setup, 2)
        TestApp.waitFor("the queue estimate") { submit.binding.queueTitle.text.toString() == "Estimated queue time: 0.5 hours" }
        assertEquals("Anime/Digital Art/Drawing", submit.binding.upscaleTypeValue.text.toString())
        assertEquals("4x", submit.binding.upscaleScaleValue.text.toString())

        page<JobSetupTabUpscale>(setup, 1).binding.radioPhoto.performClick()
        upscale.binding.radio2x.performClick()
        submit = page(setup, 2)
        assertEquals("Photo/Portrait", submit.binding.upscaleTypeValue.text.toString())
        assertEquals("2x", submit.binding.upscaleScaleValue.text.toString())
        assertTrue(submit.binding.submitButton.isEnabled)
        submit.binding.submitButton.performClick()
        TestApp.waitFor("the reply") { setup.binding.messageCard.visibility == View.VISIBLE }
        assertEquals("Job queued", setup.binding.messageText.text.toString())
        val job = jobDoc(user.uid, jobId)
        assertEquals("queued", job.get("jobStatus"))
        assertEquals("photo", job.get("upscaleType"))
        assertEquals("2", job.get("upscaleScale"))
    }

    /**
     * Checks that the Submit tab deletes the job and its files, and that back then closes the
     * message before the screen.
     */
    @Test
    fun submitTabDeletesTheJobAndItsFilesAndGoesBack() {
        val user = TestApp.newUser()
        val setup = createAndOpen(user, "upscale", "multipleImage")
        val jobId = setup.viewModel.selectedJob.value!!.id
        upload(setup, listOf(image(), image()))
        setQueue()
        assertEquals(listOf("source0.jpg", "source1.jpg"), storedNames("users/${user.uid}/jobs/$jobId"))

        val submit = page<JobSetupTabSubmit>(setup, 2)
        // This button deletes the job document. The Storage files are removed after the reply, so
        // they are awaited separately.
        submit.binding.retryButton.performClick()
        TestApp.waitFor("the reply") { setup.binding.messageCard.visibility == View.VISIBLE }
        assertEquals("Job deleted", setup.binding.messageText.text.toString())
        assertTrue(!jobDoc(user.uid, jobId).exists())
        TestApp.waitFor("the files deleted") { storedNames("users/${user.uid}/jobs/$jobId").isEmpty() }

        // back closes the message first, then the screen
        setup.onBackPressedDispatcher.onBackPressed()
        assertEquals(View.INVISIBLE, setup.binding.layoutDialog.visibility)
        assertTrue(!setup.isFinishing)
        submit.binding.cancelButton.performClick()
        assertTrue(setup.isFinishing)
    }
}
