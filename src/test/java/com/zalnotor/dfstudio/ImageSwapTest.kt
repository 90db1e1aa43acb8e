/*
 * Drives the V6 main screen's Image page end to end: a photo is picked through the document-picker
 * result, then the device page (inner index 1) and the online page (inner index 0) run swaps
 * against Firestore and Storage. Helpers seed users, models, checkpoints and queued jobs, and find
 * pager fragments and job-list rows. Dialogs are answered by tapping their positive button. Each
 * test then checks local files, job documents, credits, toasts and view state. Every asynchronous
 * step goes through TestApp.waitFor, so assertions read state only once the awaited condition
 * holds. Tests pick an image before tapping a swap button.
 */
package com.zalnotor.dfstudio

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import com.zalnotor.dfstudio.V6Screens.liteModel
import com.zalnotor.dfstudio.V6Screens.online
import com.zalnotor.dfstudio.V6Screens.startMain
import com.zalnotor.dfstudio.V6Screens.storagePut
import com.zalnotor.dfstudio.V6Screens.toast
import com.zalnotor.dfstudio.V6Screens.userModel
import com.zalnotor.dfstudio.galberio0.JobPagerAdapter
import com.zalnotor.dfstudio.galberio1.swapdevice.ItemViewHolder
import com.zalnotor.dfstudio.galberio1.swapdevice.V6MainUiActivity
import com.zalnotor.dfstudio.galberio1.v6.V6SwapOnlineManager
import com.zalnotor.dfstudio.utils.AppState
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.zalnotor.dfstudio.galberio1.swapdevice.V6SwapImageDeviceFragment
import com.zalnotor.dfstudio.galberio1.swapdevice.V6SwapImageMainFragment
import com.zalnotor.dfstudio.galberio1.swapdevice.V6SwapImageOnlineFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

/** Swapping an image on the device and online, from the V6 main screen's Image page. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageSwapTest {

    /**
     * A getter rather than a stored value, so each access reads the application Robolectric has
     * set up for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Also a getter, read on each use.
     */
    private val db get() = FirebaseFirestore.getInstance()

    /** On Wi-Fi, a user who signed up before version 61, the lite model and a model trained this far with its checkpoint on the server, and the main screen on it. */
    private fun deviceSwapUser(name: String, iterations: Long, model: ByteArray): DeviceSwap {
        // The order matters: connectivity and the user come first, then the model records, then
        // the checkpoint in Storage, and only then is the main screen started on all of them.
        online()
        val user = TestApp.newUser()
        TestApp.setUserFields(user.uid, "signUpVersionCode" to 60L)
        val fileName = liteModel(model)
        val id = userModel(user.uid, name, iterations)
        // The checkpoint's bytes are the text "steps=N" plus a newline, so its length follows from
        // the iteration count. For 1500 that is 10 characters plus one newline, or 11 bytes, which
        // is the downloaded length the device test checks. For 500 it is 10 bytes.
        storagePut("users/${user.uid}/faceModels/$id/dfsModel.ckpt", "steps=$iterations\n".toByteArray())
        return DeviceSwap(user.uid, fileName, id, startMain(user.uid, name))
    }

    /**
     * A data class so tests can destructure it as (uid, fileName, id, main). The component order
     * must match those declarations.
     */
    private data class DeviceSwap(val uid: String, val fileName: String, val id: String, val main: V6MainUiActivity)

    /**
     * Casts the pager's adapter to JobPagerAdapter and returns its fragment list. A pager with
     * another adapter throws ClassCastException here.
     */
    private fun pages(pager: androidx.viewpager2.widget.ViewPager2) = (pager.adapter as JobPagerAdapter).fragments

    /** The Image page: the first page of the main screen's pager, once its own pager is built. */
    private fun imagePage(main: V6MainUiActivity): V6SwapImageMainFragment {
        // Index 0 of the main screen's pager is taken to be the Image page. The wait also requires
        // the inner pager's adapter, because the online and device pages are reached through it.
        val page = pages(main.binding.viewPager)[0] as V6SwapImageMainFragment
        TestApp.waitFor("the image page") { page.view != null && page.binding.viewPager.adapter != null }
        return page
    }

    private fun <T : Fragment> shown(page: V6SwapImageMainFragment, index: Int): T {
        // Setting currentItem makes ViewPager2 create the page; the wait then lets its view come
        // up. The unchecked cast is not checked at runtime, so a wrong T fails only where the
        // caller uses the result.
        page.binding.viewPager.currentItem = index
        @Suppress("UNCHECKED_CAST") val inner = pages(page.binding.viewPager)[index] as T
        TestApp.waitFor("page $index") { inner.view != null }
        return inner
    }

    /**
     * Writes the bitmap as a full-quality PNG into the cache directory under the given name and
     * returns that file.
     */
    private fun png(bitmap: Bitmap, name: String): File =
        File(app.cacheDir, name).also { f -> FileOutputStream(f).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }

    /**
     * Re-encodes the shared face image under a random six-character suffix, so each pick has its
     * own file name. Tests compare that name with the loading text, the save title and
     * originalImageFileName.
     */
    private fun facePhoto() = png(BitmapFactory.decodeFile(TestApp.faceImage.path), "face-${UUID.randomUUID().toString().take(6)}.png")

    /** Taps the page's add button and hands the picker's answer to the page's launcher. */
    private fun pickImage(main: V6MainUiActivity, page: V6SwapImageMainFragment, file: File) {
        page.binding.addButton.performClick()
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals("android.intent.action.OPEN_DOCUMENT", request.intent.action)
        assertEquals("image/*", request.intent.type)
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        TestApp.waitFor("the picked image") { page.viewModel.faceSetManager.pendingJob.value == true }
    }

    /** The row of the online page's job list at this position, once it is bound. */
    private fun row(online: V6SwapImageOnlineFragment, position: Int): ItemViewHolder {
        // The list is measured and laid out at 1080x1920 on every poll. RecyclerView creates and
        // binds view holders only during layout, so without this the lookup stays null.
        val list = online.binding.jobsRecyclerView
        TestApp.waitFor("row $position") {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 1920)
            list.findViewHolderForAdapterPosition(position) != null
        }
        // Looked up again after the wait because the holder can be rebound between polls. Callers
        // fetch a fresh row instead of keeping an old one.
        return list.findViewHolderForAdapterPosition(position) as ItemViewHolder
    }

    private fun userJobs(uid: String) = TestApp.await(db.collection("users/$uid/swapImageJobs").get()).documents

    private fun credits(uid: String) = TestApp.await(db.collection("users").document(uid).get()).get("credits")

    /**
     * RewardedAd.load reports back through the callback. Only onAdLoaded sets the result, so after
     * a failure the wait keeps polling for an ad that never arrives.
     */
    private fun loadRewardedAd(): RewardedAd {
        var ad: RewardedAd? = null
        RewardedAd.load(app, "rewarded-test", AdRequest.Builder().build(), object : RewardedAdLoadCallback() {
            override fun onAdLoaded(loaded: RewardedAd) { ad = loaded }
            override fun onAdFailedToLoad(error: LoadAdError) {}
        })
        TestApp.waitFor("a rewarded ad") { ad != null }
        return ad!!
    }

    /**
     * Reads the message view of the latest dialog as an appcompat AlertDialog. It throws if the
     * latest dialog is a platform AlertDialog or has no message view.
     */
    private fun dialogMessage() = (ShadowAlertDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString()

    /** A queued image job of the user, written as createSwapImageJob writes it (the user's copy and the shared queue's). */
    private fun queuedJob(uid: String, faceModelId: String, queuedTime: Long): String {
        // The same map is written twice: to the user's collection under a new id, and to the
        // shared queue under "uid_jobId". For uid "u1" and job id "abc", the shared document is
        // "u1_abc". Each such job costs 2 credits.
        val ref = db.collection("users/$uid/swapImageJobs").document()
        val job = mapOf("jobId" to ref.id, "userId" to uid, "faceModelId" to faceModelId, "faceModelName" to "Queued", "jobStatus" to "queued",
            "createdFromAd" to false, "imageFileName" to "source_image_swap_online.png", "originalImageFileName" to "me.png",
            "queuedTime" to queuedTime, "startedTime" to 0L, "endedTime" to 0L, "creditCost" to 2L)
        TestApp.await(ref.set(job))
        TestApp.await(db.collection("swapImageJobs").document("${uid}_${ref.id}").set(job))
        return ref.id
    }

    /** Waits for the app's dialog with this title and taps its positive button. */
    private fun confirmDialog(title: String) {
        // The title is read only when the latest dialog is a platform android.app.AlertDialog. The
        // appcompat AlertDialog does not extend it, so an appcompat dialog never satisfies this
        // wait.
        TestApp.waitFor("dialog $title") {
            val dialog = ShadowAlertDialog.getLatestDialog()
            dialog?.isShowing == true && (dialog as? android.app.AlertDialog)?.let { shadowOf(it).title.toString() } == title
        }
        confirmLatestDialog()
    }

    /**
     * Taps the positive button of whichever kind of dialog is latest, without waiting. It raises
     * an error when no dialog was shown.
     */
    private fun confirmLatestDialog() {
        val dialog = ShadowAlertDialog.getLatestDialog()
        when (dialog) {
            is AlertDialog -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            is android.app.AlertDialog -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            else -> error("no dialog: $dialog")
        }
    }

    /**
     * Checks that a picked image is copied into the app's files, shown in the loading layout, and
     * cleared again.
     */
    @Test
    fun pickedImageIsCopiedShownAndCleared() {
        val user = TestApp.newUser()
        userModel(user.uid, "Picker", 1500L)
        val main = startMain(user.uid, "Picker")
        val page = imagePage(main)
        val photo = facePhoto()
        pickImage(main, page, photo)

        // The copy keeps a fixed name whatever the picked file was called. Its bytes must equal
        // the original's.
        val copy = File(app.filesDir, "video_deepfake_files/source_image_swap_online.png")
        assertTrue(copy.readBytes().contentEquals(photo.readBytes()))
        assertEquals(View.GONE, page.binding.mainLayout.visibility)
        assertEquals(View.VISIBLE, page.binding.loadingLayout.visibility)
        assertEquals(photo.name, page.binding.loadingText.text.toString())
        assertEquals(View.VISIBLE, page.binding.loadingImage.visibility)
        assertNotNull(page.binding.loadingImage.drawable)

        // Delete resets the page: the main layout returns, the loading layout hides, and the
        // original file name becomes empty.
        page.binding.deleteButton.performClick()
        TestApp.waitFor("cleared") { page.binding.mainLayout.visibility == View.VISIBLE }
        assertEquals(View.GONE, page.binding.loadingLayout.visibility)
        assertEquals("", page.viewModel.faceSetManager.originalFileName)
    }

    /**
     * Checks that a device swap downloads the model and checkpoint, swaps the face on a
     * watermarked copy and saves the result.
     */
    @Test
    fun deviceSwapDownloadsModelAndCheckpointSwapsTheFaceOnAWatermarkedCopyAndSaves() {
        val model = TinyTflite.faceModel(64)
        val (uid, fileName, id, main) = deviceSwapUser("Device", 1500, model)
        val page = imagePage(main)
        val photo = facePhoto()
        pickImage(main, page, photo)
        val device = shown<V6SwapImageDeviceFragment>(page, 1)
        assertEquals(View.VISIBLE, device.binding.imagePreview.visibility)

        // Confirming each dialog in turn fixes the order: the model download is asked first and
        // the checkpoint download second. If they came the other way round, the first wait would
        // not match.
        device.binding.fabFirst.performClick()
        confirmDialog("Model Download")
        confirmDialog("Checkpoint Download")
        // The downloaded model must have exactly as many bytes as the model that was seeded.
        assertEquals(model.size.toLong(), File(app.filesDir, "models/$fileName.tflite").length())
        val swapped = device.viewModel.faceSetManager.swappedImage
        TestApp.waitFor("swapped", 60_000) { swapped.value != null }
        // Eleven bytes is the checkpoint written by deviceSwapUser for 1500 iterations.
        assertEquals(11L, File(app.filesDir, "models/$id/dfsModel.ckpt").length())
        val input = BitmapFactory.decodeFile(photo.path)
        val result = swapped.value!!
        assertEquals(input.width, result.width)
        assertEquals(input.height, result.height)
        // The result keeps the input's width and height but its pixels differ, and the page
        // displays that same bitmap.
        assertFalse(input.sameAs(result))
        assertTrue((device.binding.swapImage.drawable as BitmapDrawable).bitmap.sameAs(result))
        // the interstitial was shown and logged
        assertTrue(device.viewModel.v6VideoSwapper.isInterAdWatched())
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").any { it.msg.contains("deviceSwapImage") && it.msg.contains(uid) })
        toast("Image swapped")

        // The title is the picked file's name plus "_swapped_image.jpg", for example
        // "face-ab12cd.png_swapped_image.jpg".
        device.binding.fabSecond.performClick()
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        assertEquals(photo.name + "_swapped_image.jpg", request.intent.getStringExtra(Intent.EXTRA_TITLE))
        val saved = File(app.cacheDir, "saved-${UUID.randomUUID()}.jpg")
        // Once the save destination is handed back, the app writes a JPEG there. Its decoded size
        // must match the swapped bitmap.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(saved)))
        toast("Image saved")
        val decoded = BitmapFactory.decodeFile(saved.path)
        assertEquals(result.width, decoded.width)
        assertEquals(result.height, decoded.height)
    }

    /**
     * Checks the refusals of a device swap: a checkpoint trained without credits, and a photo
     * without a face.
     */
    @Test
    fun deviceSwapNeedsCreditTrainedOrDeviceTrainedCheckpointsAndAFace() {
        // With 500 iterations, the second dialog is "Using local checkpoint" and not the
        // checkpoint download, and the swap is then refused with the credits toast.
        val (_, _, id, main) = deviceSwapUser("Short", 500, TinyTflite.faceModel(64))
        val page = imagePage(main)
        pickImage(main, page, facePhoto())
        val device = shown<V6SwapImageDeviceFragment>(page, 1)
        device.binding.fabFirst.performClick()
        confirmDialog("Model Download")
        confirmDialog("Using local checkpoint")
        toast("Checkpoint trained without credits cannot swap images.")
        assertEquals(null, device.viewModel.faceSetManager.swappedImage.value)

        // trained on the device: the swap goes on, and a photo without a face is refused
        device.viewModel.preferences.edit().putInt("deviceTrainingIterations_$id", 100).commit()
        // A plain light-grey 320x240 image contains no face. The model is already on the device
        // this time, so only the local-checkpoint dialog appears.
        pickImage(main, page, png(Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.LTGRAY) }, "blank.png"))
        device.binding.fabFirst.performClick()
        confirmDialog("Using local checkpoint")
        toast("No faces detected")
        assertEquals(null, device.viewModel.faceSetManager.swappedImage.value)
    }

    /**
     * Checks an online swap paid with two credits, from job creation through the finished result
     * to the saved file.
     */
    @Test
    fun onlineSwapForTwoCreditsUploadsCreatesFollowsDownloadsAndSaves() {
        val user = TestApp.newUser()
        TestApp.setUserFields(user.uid, "credits" to 10L)
        val id = userModel(user.uid, "Online", 1500L)
        val main = startMain(user.uid, "Online")
        // Waits until the screen has loaded the user's 10 credits, so the credit check that
        // follows sees them.
        TestApp.waitFor("credits") { main.viewModel.syncState.value == 10 }
        val page = imagePage(main)
        // The online page is shown before the pick, so its view already exists when the pick
        // enables the download button.
        val online = shown<V6SwapImageOnlineFragment>(page, 0)
        val photo = facePhoto()
        pickImage(main, page, photo)
        assertTrue(online.binding.downloadButton.isEnabled)

        online.binding.creditsOptionRadio.performClick()
        online.binding.downloadButton.performClick()
        assertEquals("Swap image for 2 credits", dialogMessage())
        confirmLatestDialog()
        toast("Swap job created")
        val job = userJobs(user.uid).single()
        assertEquals("queued", job.get("jobStatus"))
        assertEquals(false, job.get("createdFromAd"))
        assertEquals("source_image_swap_online.png", job.get("imageFileName"))
        assertEquals(photo.name, job.get("originalImageFileName"))
        // A credit swap costs 2, so 10 credits leave 8, and the job records a creditCost of 2.
        assertEquals(8L, credits(user.uid))
        assertEquals(2L, job.get("creditCost"))
        // The picked photo is uploaded unchanged under the model's folder. getBytes reads at most
        // 10,000,000 bytes.
        val uploaded = TestApp.await(FirebaseStorage.getInstance().reference.child("users/${user.uid}/faceModels/$id/source_image_swap_online.png").getBytes(10_000_000))
        assertTrue(uploaded.contentEquals(photo.readBytes()))

        // the row: queued, with its place in the shared queue (10 s a job)
        val queue = TestApp.await(db.collection("swapImageJobs").whereEqualTo("jobStatus", "queued").get()).documents
            .sortedBy { (it.get("queuedTime") as Number).toLong() }.take(25)
        val place = queue.indexOfFirst { it.id == "${user.uid}_${job.id}" }
        var queued = row(online, 0)
        assertEquals("Queued", queued.resultView.text.toString())
        assertEquals("Online", queued.titleView.text.toString())
        TestApp.waitFor("estimate") { queued.badgeView.text.toString() == V6SwapOnlineManager.formatTime((place + 1) * 10) }
        // A queued job's primary button stays disabled until the job completes.
        assertFalse(queued.primaryFab.isEnabled)
        assertTrue(online.binding.queueTimeText.text.isNotEmpty())

        // the farm ends the job and leaves its image in Storage
        val result = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.MAGENTA) }
        // Acting as the processing side, the test stores a 120x90 magenta JPEG as the swapped
        // result. It then marks both copies of the job "ended", with endedTime in seconds.
        val resultBytes = java.io.ByteArrayOutputStream().also { result.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        storagePut("users/${user.uid}/swapImageJobs/${job.id}/source_image_swap_online.png_swapped.jpg", resultBytes)
        val ended = mapOf("jobStatus" to "ended", "endedTime" to System.currentTimeMillis() / 1000)
        TestApp.await(db.collection("swapImageJobs").document("${user.uid}_${job.id}").update(ended))
        TestApp.await(job.reference.update(ended))
        TestApp.waitFor("complete") { row(online, 0).resultView.text.toString() == "Complete" }
        val complete = row(online, 0)
        assertTrue(complete.primaryFab.isEnabled)

        // The primary button shows the downloaded result and asks for a save location. The saved
        // bytes must equal the stored JPEG byte for byte, so the result is written without
        // re-encoding.
        complete.primaryFab.performClick()
        TestApp.waitFor("result shown") { online.binding.resultImage.visibility == View.VISIBLE }
        val shownResult = (online.binding.resultImage.drawable as BitmapDrawable).bitmap
        assertEquals(120, shownResult.width)
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        val saved = File(app.cacheDir, "online-${UUID.randomUUID()}.jpg")
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(saved)))
        toast("Saved")
        assertTrue(saved.readBytes().contentEquals(resultBytes))
    }

    /**
     * Checks an online swap paid by watching an ad, along with the ways a swap is refused.
     */
    @Test
    fun onlineSwapByAdAndTheRefusals() {
        val user = TestApp.newUser()
        TestApp.setUserFields(user.uid, "credits" to 1L)
        userModel(user.uid, "Ad", 1500L)
        // Nine other queued jobs, with queuedTime 1000 to 1008, so the ad job becomes the user's
        // tenth.
        repeat(9) { queuedJob(user.uid, "other-$it", 1000L + it) }
        val main = startMain(user.uid, "Ad")
        TestApp.waitFor("credits") { main.viewModel.syncState.value == 1 }
        val page = imagePage(main)
        val online = shown<V6SwapImageOnlineFragment>(page, 0)
        pickImage(main, page, facePhoto())

        // With no payment option chosen, the tap is refused. Choosing credits then fails because 1
        // credit is below the cost of 2. The two radios exclude each other.
        online.binding.downloadButton.performClick()
        toast("Select option to swap image")
        online.binding.creditsOptionRadio.performClick()
        assertFalse(online.binding.adOptionRadio.isChecked)
        online.binding.downloadButton.performClick()
        toast("Not enough credits")

        // no ad loaded: refused; a loaded rewarded ad pays for the swap once watched
        val rewarded = AppState.rewardedAd.value
        AppState.interstitialAd.value = null
        AppState.rewardedAd.value = null
        online.binding.adOptionRadio.performClick()
        online.binding.downloadButton.performClick()
        toast(main.getString(R.string.ad_not_ready))
        TestApp.waitFor("ad option closed") { !online.binding.adOptionRadio.isEnabled }
        // Putting a rewarded ad back re-enables the ad option. Falls back to loading a new ad when
        // none was kept.
        AppState.rewardedAd.value = rewarded ?: loadRewardedAd()
        assertTrue(online.binding.adOptionRadio.isEnabled)
        online.binding.downloadButton.performClick()
        assertEquals("View ad to swap image?", dialogMessage())
        confirmLatestDialog()
        toast("Swap job created")
        val job = userJobs(user.uid).single { it.get("faceModelName") == "Ad" }
        // A job made from an ad is flagged createdFromAd and leaves the credits at 1.
        assertEquals(true, job.get("createdFromAd"))
        assertEquals(1L, credits(user.uid))
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").any { it.msg.contains("swapImageOnline") && it.msg.contains(user.uid) })

        // one active job a model
        TestApp.setUserFields(user.uid, "credits" to 5L)
        TestApp.waitFor("credits") { main.viewModel.syncState.value == 5 }
        online.binding.creditsOptionRadio.performClick()
        online.binding.downloadButton.performClick()
        confirmLatestDialog()
        toast("A job is still active with this checkpoint")
        assertEquals(10, userJobs(user.uid).size)
        assertEquals(5L, credits(user.uid))

        // at most ten jobs listed: the list reloads when the followed job ends
        queuedJob(user.uid, "other-9", 1009L)
        TestApp.await(job.reference.update("jobStatus", "ended", "endedTime", 3000L))
        TestApp.waitFor("eleven rows") { online.binding.jobsRecyclerView.adapter?.itemCount == 11 }
        online.binding.downloadButton.performClick()
        toast("Reached max (10) jobs. Please delete a job to continue")
    }

    /**
     * Checks that a queued job can be deleted and a started one cannot.
     */
    @Test
    fun aQueuedJobIsDeletedAndAStartedOneIsNot() {
        val user = TestApp.newUser()
        val id = userModel(user.uid, "Jobs", 1500L)
        // The older job uses the screen's model with queuedTime 1000. The newer job uses another
        // model with 2000, so it heads the list.
        val older = queuedJob(user.uid, id, 1000L)
        val newer = queuedJob(user.uid, "another-model", 2000L)
        val main = startMain(user.uid, "Jobs")
        val online = shown<V6SwapImageOnlineFragment>(imagePage(main), 0)
        TestApp.waitFor("two rows") { online.binding.jobsRecyclerView.adapter?.itemCount == 2 }

        // newest first: the newer job is the first row
        row(online, 0).secondaryFab.performClick()
        // Deleting the newer job refunds its creditCost of 2 and removes both the user's copy and
        // the shared "uid_jobId" copy.
        assertEquals("Delete job? Any credits you have spent will be refunded.", dialogMessage())
        confirmLatestDialog()
        toast("Swap job deleted")
        assertEquals(2L, credits(user.uid))
        assertFalse(TestApp.await(db.collection("users/${user.uid}/swapImageJobs").document(newer).get()).exists())
        assertFalse(TestApp.await(db.collection("swapImageJobs").document("${user.uid}_$newer").get()).exists())
        TestApp.waitFor("one row") { online.binding.jobsRecyclerView.adapter?.itemCount == 1 }

        // the farm starts the other job while the dialog is open: refused
        row(online, 0).secondaryFab.performClick()
        TestApp.await(db.collection("users/${user.uid}/swapImageJobs").document(older).update("jobStatus", "started"))
        confirmLatestDialog()
        toast("Already started...")
        assertTrue(TestApp.await(db.collection("users/${user.uid}/swapImageJobs").document(older).get()).exists())
        // The row then shows "Started", and its delete button is disabled.
        TestApp.waitFor("started row") { row(online, 0).resultView.text.toString() == "Started" }
        assertFalse(row(online, 0).secondaryFab.isEnabled)
    }
}
