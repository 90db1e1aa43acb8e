/*
 * Robolectric tests of the Train tab, covering device training through the model trainer and
 * online training through trainingJobs documents in Firestore. Each test makes a signed-in user
 * with TestApp, seeds a model, a face set on disk and sometimes Storage files or a job document,
 * then starts the main screen with V6Screens.startMain. It then moves to the Train tab (pager page
 * 2) and its Online (0) or Device (1) sub-page. Dialogs are answered through confirm, and every
 * wait goes through TestApp.waitFor, which idles the main looper so that LiveData and Firestore
 * listener updates land before the assertions. Job documents are keyed by uid followed by the
 * model id, and the tests write them directly to play the backend's part.
 */
package com.zalnotor.dfstudio

import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Color
import android.view.View
import androidx.fragment.app.Fragment
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import com.zalnotor.dfstudio.V6Screens.liteModel
import com.zalnotor.dfstudio.V6Screens.startMain
import com.zalnotor.dfstudio.V6Screens.storagePut
import com.zalnotor.dfstudio.V6Screens.toast
import com.zalnotor.dfstudio.V6Screens.userModel
import com.zalnotor.dfstudio.galberio0.JobPagerAdapter
import com.zalnotor.dfstudio.galberio1.FaceModelSaveData
import com.zalnotor.dfstudio.galberio1.IaeExtractedFace
import com.zalnotor.dfstudio.galberio1.swapdevice.V6MainUiActivity
import com.zalnotor.dfstudio.galberio1.swapdevice.V6TrainDeviceFragment
import com.zalnotor.dfstudio.galberio1.swapdevice.V6TrainMainFragment
import com.zalnotor.dfstudio.galberio1.swapdevice.V6TrainOnlineFragment
import faceset.FaceSetUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Properties
import android.graphics.drawable.BitmapDrawable
import com.zalnotor.dfstudio.utils.AppState
import java.io.FileOutputStream

/**
 * Native graphics mode gives real pixel work for Bitmap creation, eraseColor, JPEG and PNG
 * compression and sameAs, which the face crops and the time-lapse comparison depend on.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TrainTest {

    /**
     * A getter rather than a field, so the instance is fetched at each use, which in every test
     * comes after TestApp.newUser has started the backend.
     */
    private val db get() = FirebaseFirestore.getInstance()

    /** A face set as the editor leaves it: n face crops and their masks, the save data, and out.zip. */
    private fun faceSet(id: String, n: Int) {
        val app = RuntimeEnvironment.getApplication()
        val faces = HashMap<Int, IaeExtractedFace>()
        val dir = File(app.filesDir, "faceSets/$id")
        // Faces are keyed 0 until n, so n = 0 gives an empty face set;
        // deviceTrainingWaitsForTheOnlineJobAndNeedsFaceImages uses that to reach the empty-images
        // toast.
        for (i in 0 until n) faces[i] = IaeExtractedFace("src$i.jpg", id, i, "face_$i.jpg", 32f, 32f, 0f, 0f, 16f, 16f, HashMap(), HashMap(), HashMap())
        // Runs before the images are written: jpeg opens files under dir and dir/mask with no
        // mkdirs, so both folders must already exist.
        FaceSetUtils.createFaceSetFolder(app, id, FaceModelSaveData(n, faces, 0, HashMap()))
        for (i in 0 until n) {
            // Each crop gets its own colour, e.g. face 2 is rgb(80, 120, 200), so the crops differ
            // from one another.
            jpeg(File(dir, "face_$i.jpg"), Color.rgb(40 * i, 120, 200))
            jpeg(File(dir, "mask/face_$i.jpg"), Color.WHITE)
        }
        // Zipped after all crops and masks are written, so out.zip holds them; the online tests
        // compare this file with the Storage copy.
        FaceSetUtils.zipDirectory(app, dir, File(dir, "out.zip"))
    }

    private fun jpeg(file: File, color: Int) {
        // A solid 32x32 bitmap compressed at JPEG quality 90; use closes the stream even if
        // compress throws.
        val bmp = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }

    /** A new user with the lite model on the server and a model (of these online iterations) whose face set holds n faces: the user, the model's id, the lite model's file name. */
    private fun deviceTrainee(name: String, faces: Int, iterations: Long? = null): Triple<FirebaseUser, String, String> {
        val user = TestApp.newUser()
        // TinyTflite.faceModel(8) builds a model whose image tensors are 1x8x8x3; liteModel
        // returns the file name, which device training later saves as models/<name>.tflite.
        val fileName = liteModel(TinyTflite.faceModel(8))
        // A null iterations count leaves the model with no online iterations set.
        val id = userModel(user.uid, name, iterations)
        faceSet(id, faces)
        return Triple(user, id, fileName)
    }

    /** Device training has ended: the model's checkpoint holds these steps and Start is offered again. */
    private fun assertEndedAtSteps(device: V6TrainDeviceFragment, id: String, steps: String) {
        // The checkpoint is read as Java Properties, the same key=value form as the "steps=40"
        // file put in Storage.
        val checkpoint = Properties().apply { File(device.requireActivity().filesDir, "models/$id/dfsModel.ckpt").inputStream().use { load(it) } }
        assertEquals(steps, checkpoint.getProperty("steps"))
        assertEquals(View.VISIBLE, device.binding.startButton.visibility)
        assertEquals(View.GONE, device.binding.stopButton.visibility)
    }

    /** Presses the positive button of the dialog that the app shows next. */
    private fun confirm(what: String): String {
        // Waits on isShowing rather than on non-null: a dialog that an earlier confirm already
        // closed stays the latest one until a new dialog appears.
        TestApp.waitFor(what) { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The message is read before the click, since pressing the positive button dismisses the
        // dialog.
        val message = shadowOf(dialog).message.toString()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        return message
    }

    /**
     * Yields null while the file is missing, so waitFor can poll until an upload arrives in the
     * folder that startBackend set.
     */
    private fun storageBytes(path: String): ByteArray? =
        File(System.getProperty("dfstudio.storage.dir")!!, path).takeIf { it.isFile }?.readBytes()

    /** The Train tab of the main screen, shown. */
    private fun trainPage(main: V6MainUiActivity): V6TrainMainFragment {
        // Page 2 of the main pager is the Train tab.
        main.binding.viewPager.currentItem = 2
        val page = (main.binding.viewPager.adapter as JobPagerAdapter).fragments[2] as V6TrainMainFragment
        // The pager creates and resumes the page on the main looper, so its binding is only safe
        // to use once the fragment is resumed.
        TestApp.waitFor("train page") { page.isResumed }
        return page
    }

    private fun <T : Fragment> show(page: V6TrainMainFragment, index: Int): T {
        page.binding.v3TrainingViewPager.currentItem = index
        @Suppress("UNCHECKED_CAST")
        val f = (page.binding.v3TrainingViewPager.adapter as JobPagerAdapter).fragments[index] as T
        TestApp.waitFor("page $index") { f.isResumed }
        return f
    }

    @Test
    fun trainingPageShowsTheDevicePageOnlyForAccountsFromTheCutoffDate() {
        // A freshly made account, so its creation time is after the cutoff and both pages are
        // shown.
        TestApp.newUser()
        var page = trainPage(startMain(FirebaseAuth.getInstance().uid!!))
        var pages = (page.binding.v3TrainingViewPager.adapter as JobPagerAdapter).fragments
        assertEquals(listOf(V6TrainOnlineFragment::class.java, V6TrainDeviceFragment::class.java), pages.map { it.javaClass })
        assertEquals(listOf("Online", "Device"), (0 until 2).map { page.binding.v3TrainingTabLayout.getTabAt(it)!!.text.toString() })
        assertEquals(View.VISIBLE, page.binding.v3TrainingTabLayout.visibility)

        // an account made before 2024-08-31 trains online only
        val old = TestApp.newUser()
        // Reaches FirebaseUser's private account object by reflection to set its creation time in
        // milliseconds.
        val account = FirebaseUser::class.java.getDeclaredField("account").apply { isAccessible = true }.get(old)
        // A millisecond time before the cutoff; the main screen started next reads it for this
        // uid.
        account.javaClass.getDeclaredField("createdMillis").apply { isAccessible = true }.setLong(account, 1_720_000_000_000L)
        page = trainPage(startMain(old.uid))
        pages = (page.binding.v3TrainingViewPager.adapter as JobPagerAdapter).fragments
        assertEquals(listOf(V6TrainOnlineFragment::class.java), pages.map { it.javaClass })
        assertEquals(View.GONE, page.binding.v3TrainingTabLayout.visibility)
    }

    @Test
    fun deviceTrainingDownloadsTheModelAndCheckpointRestoresAndTrainsInBatches() {
        // Five faces and a model that already has 1000 online iterations.
        val (user, id, fileName) = deviceTrainee("Trainee", 5, 1000L)
        // A checkpoint on the server with 40 steps, which the app downloads and restores before
        // training.
        storagePut("users/${user.uid}/faceModels/$id/dfsModel.ckpt", "steps=40\n".toByteArray())
        val main = startMain(user.uid, "Trainee")
        val device = show<V6TrainDeviceFragment>(trainPage(main), 1)
        val trainer = main.viewModel.v6ModelTrainer
        // The input is the number of epochs.
        device.binding.inputField.setText("2")
        device.binding.startButton.performClick()
        // Two dialogs come in this order: the model download first, then the checkpoint download.
        assertTrue(confirm("model download").startsWith("Model download"))
        assertTrue(confirm("checkpoint download").startsWith("Checkpoint download"))
        toast("Training started. Please do not minimize the app or turn off the screen")
        // The downloaded model must match the server copy byte for byte.
        assertTrue(File(main.filesDir, "models/$fileName.tflite").readBytes().contentEquals(storageBytes("faceModels/$fileName.tflite")))
        // Training ends when lossValue is true and isTraining is false; up to 60 seconds are
        // allowed.
        TestApp.waitFor("trained", 60_000) { trainer.lossValue.value == true && trainer.isTraining.value == false }
        assertEquals("Completed 10 iterations", device.binding.sliderInstructions.text.toString())
        // The analytics log must hold an event naming both deviceTrain and interAdForTrain.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").any { it.msg.contains("deviceTrain") && it.msg.contains("interAdForTrain") })

        // 5 faces in batches of 1 for 2 epochs: 10 iterations on top of the restored 40 steps
        assertEquals(5, device.binding.progressBar.max)
        assertEquals(5, device.binding.progressBar.progress)
        // 10 = 5 faces x 2 epochs, stored per model id.
        assertEquals(10, main.viewModel.preferences.getInt("deviceTrainingIterations_$id", 0))
        // 1010 = the model's 1000 online iterations + 10 on the device.
        assertEquals("1010", main.binding.iterationsText.text.toString())
        // The value in selectedModel is the loss saved under deviceTrainingLoss_<id>.
        assertEquals(trainer.selectedModel.value, main.viewModel.preferences.getFloat("deviceTrainingLoss_$id", -1f))
        assertTrue(trainer.trainingPreview.value is Bitmap && (device.binding.timer.drawable as BitmapDrawable).bitmap == trainer.trainingStatus.value)
        // 50 = the restored 40 steps + 10 new iterations.
        assertEndedAtSteps(device, id, "50")
        // the main screen, started again, shows the saved loss and the iterations
        val again = startMain(user.uid, "Trainee")
        // A new main screen shows the saved loss with four decimals.
        assertEquals(String.format("%.4f", trainer.selectedModel.value), again.binding.lossText.text.toString())
        assertEquals("1010", again.binding.iterationsText.text.toString())
    }

    @Test
    fun stopEndsDeviceTrainingAfterTheCurrentIterationAndSavesIt() {
        // No iterations argument and no checkpoint in Storage, so only the model download dialog
        // appears.
        val (user, id) = deviceTrainee("Stopped", 10)
        val main = startMain(user.uid, "Stopped")
        val device = show<V6TrainDeviceFragment>(trainPage(main), 1)
        val trainer = main.viewModel.v6ModelTrainer
        // the user presses Stop at the 4th iteration of the second epoch
        trainer.iterationCount.observeForever {
            // The observer sees each count; with 10 faces and batch 1 a zero-based count of 13 is
            // the 4th iteration of the second epoch.
            if (it == 13) device.binding.stopButton.performClick()
        }
        device.binding.inputField.setText("50")
        device.binding.startButton.performClick()
        // No checkpoint download dialog follows, since none was put in Storage.
        confirm("model download")
        TestApp.waitFor("stopped", 60_000) { trainer.lossValue.value == true && trainer.isTraining.value == false }

        // The stop request is cleared once training has ended.
        assertEquals(false, trainer.stopRequested.value)
        // 14: the iteration under way at count 13 still finishes and is saved.
        assertEquals(14, main.viewModel.preferences.getInt("deviceTrainingIterations_$id", 0))
        assertEndedAtSteps(device, id, "14")
    }

    @Test
    fun deviceTrainingWaitsForTheOnlineJobAndNeedsFaceImages() {
        // Zero faces, so training cannot start after the download.
        val (user, id) = deviceTrainee("Busy", 0)
        val job = db.collection("trainingJobs").document(user.uid + id)
        // A queued job for this model; it must block device training.
        TestApp.await(job.set(mapOf("jobStatus" to "queued", "faceModelId" to id, "userId" to user.uid, "iterationTier" to 2L, "startingOnlineIterations" to 0L,
            "createdTime" to 1L, "queuedTime" to 1L, "startedTime" to 0L, "endedTime" to 0L, "iterations" to 0L)))
        val main = startMain(user.uid, "Busy")
        val device = show<V6TrainDeviceFragment>(trainPage(main), 1)
        device.binding.startButton.performClick()
        toast("Training online...")
        // While the job is queued, pressing Start only toasts and opens no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        // an ended online job is removed through deleteTrainingJob before training on the device
        TestApp.await(job.update(mapOf("jobStatus" to "ended", "decoder_a_loss" to 0.2)))
        device.binding.startButton.performClick()
        confirm("model download")
        // The face set is empty, so training stops at the empty-images toast after the download.
        toast(main.getString(R.string.empty_images))
        // The ended job document is gone.
        assertFalse(TestApp.await(job.get()).exists())
        assertEquals(false, main.viewModel.v6ModelTrainer.isTraining.value)
    }

    @Test
    fun aQueuedOnlineJobWithoutAnEndTimeYetShowsAsQueued() {
        val (user, id) = deviceTrainee("NoEnd", 0)
        // The document has no endedTime field, and the page must still read it as queued.
        TestApp.await(db.collection("trainingJobs").document(user.uid + id).set(mapOf("jobStatus" to "queued", "faceModelId" to id, "userId" to user.uid,
            "iterationTier" to 2L, "createdTime" to 1L, "queuedTime" to 1L, "startedTime" to 0L, "iterations" to 0L)))
        val online = show<V6TrainOnlineFragment>(trainPage(startMain(user.uid, "NoEnd")), 0)
        TestApp.waitFor("queued") { online.binding.dfTrainingStatus.text.startsWith("Queued") }
    }

    @Test
    fun trainsOnlineWithTheChosenTierAndFollowsTheJob() {
        val user = TestApp.newUser()
        val id = userModel(user.uid, "Cloud")
        faceSet(id, 2)
        val random = java.util.Random(1)
        // Seeded noise made fully opaque by or-ing in Color.BLACK, so the stored image has exact,
        // repeatable pixels.
        val timeLapse = Bitmap.createBitmap(IntArray(96 * 64) { random.nextInt() or Color.BLACK }, 96, 64, Bitmap.Config.ARGB_8888)
        // Stored as lossless PNG despite the .jpg name, so sameAs can later compare exact pixels.
        storagePut("users/${user.uid}/faceModels/$id/time_lapse.jpg", ByteArrayOutputStream().also { timeLapse.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray())
        val main = startMain(user.uid, "Cloud")
        val online = show<V6TrainOnlineFragment>(trainPage(main), 0)
        online.binding.fs1TrainingRadioT5.performClick()
        online.binding.sendTrainingRequest.performClick()
        // Tier 5 is confirmed as 20000 iterations.
        assertEquals("Train Cloud online for 20000 iterations?", confirm("train online"))
        val job = db.collection("trainingJobs").document(user.uid + id)
        TestApp.waitFor("job") { main.viewModel.trainingJobViewModel.job.value != null }
        val data = TestApp.await(job.get())
        // The new job holds tier 5, no ad, and zero starting online and device iterations.
        assertEquals(listOf<Any?>("queued", 5L, false, 0L, 0L), listOf("jobStatus", "iterationTier", "createdFromAd", "startingOnlineIterations", "deviceIterations").map { data.get(it) })
        // the face set's zip was synced, and a sample face sent with the job
        assertTrue(File(main.filesDir, "faceSets/$id/out.zip").readBytes().contentEquals(storageBytes("users/${user.uid}/faceModels/$id/out.zip")))
        TestApp.waitFor("sample") { storageBytes("users/${user.uid}/faceModels/$id/faceSetTargetSample.jpg") != null }

        // A queued job shows a countdown in hh:mm:ss form.
        TestApp.waitFor("queued") { online.binding.dfTrainingStatus.text.toString().matches(Regex("Queued\\n\\d\\d:\\d\\d:\\d\\d remaining")) }
        assertTrue(online.binding.cancelButton.isEnabled)
        assertTrue(online.binding.fs1TrainingRadioT5.isChecked)
        // startedTime is in seconds; 10000 of the 20000 iterations are done.
        TestApp.await(job.update(mapOf("jobStatus" to "started", "startedTime" to System.currentTimeMillis() / 1000, "iterations" to 10000L, "log" to "iter 10000", "decoder_a_loss" to 0.12)))
        TestApp.waitFor("started") { online.binding.dfTrainingStatus.text.startsWith("Started") }
        assertTrue(online.binding.fs1TrainingRadioT5.isChecked)
        assertEquals("iter 10000", online.binding.trainingLog.text.toString())
        // 50 = 10000 / 20000 as a percentage.
        assertEquals(50, online.binding.trainingProgress.progress)
        assertEquals("10000", main.binding.iterationsText.text.toString())
        assertEquals("0.12", main.binding.lossText.text.toString())
        // A started job can no longer be cancelled.
        assertFalse(online.binding.cancelButton.isEnabled)
        // the time-lapse image of the model
        TestApp.waitFor("time-lapse") { (online.binding.timeLapsePlayer.drawable as? BitmapDrawable)?.bitmap != null }
        assertEquals(View.VISIBLE, online.binding.timeLapsePlayer.visibility)
        // Exact pixel match with the seeded image.
        assertTrue((online.binding.timeLapsePlayer.drawable as BitmapDrawable).bitmap.sameAs(timeLapse))

        // the farm ends the job: completed, and the main screen keeps the model's iterations and the job's loss
        TestApp.await(job.update(mapOf("jobStatus" to "ended", "endedTime" to System.currentTimeMillis() / 1000, "decoder_a_loss" to 0.1)))
        TestApp.waitFor("completed") { online.binding.dfTrainingStatus.text.startsWith("Completed 20000 iterations") }
        assertEquals("20000", main.binding.iterationsText.text.toString())
        assertEquals("0.1", main.binding.lossText.text.toString())
        // The ended job's loss is also saved as the model's loss preference.
        assertEquals(0.1f, main.viewModel.preferences.getFloat("deviceTrainingLoss_$id", -1f))
    }

    @Test
    fun aQueuedOnlineJobIsCancelledAndAnUnchangedZipIsNotSentAgain() {
        val user = TestApp.newUser()
        val id = userModel(user.uid, "Queued")
        faceSet(id, 2)
        // the server holds a zip of the same size: taken as synced
        val local = File(RuntimeEnvironment.getApplication().filesDir, "faceSets/$id/out.zip")
        // All-zero bytes with the local zip's length: a matching size counts as synced.
        storagePut("users/${user.uid}/faceModels/$id/out.zip", ByteArray(local.length().toInt()))
        val main = startMain(user.uid, "Queued")
        val online = show<V6TrainOnlineFragment>(trainPage(main), 0)
        online.binding.fs1TrainingRadioT4.performClick()
        online.binding.sendTrainingRequest.performClick()
        confirm("train online")
        val job = db.collection("trainingJobs").document(user.uid + id)
        TestApp.waitFor("queued") { online.binding.dfTrainingStatus.text.startsWith("Queued") }
        // Still all zeros, so the local zip was not uploaded over it.
        assertTrue(storageBytes("users/${user.uid}/faceModels/$id/out.zip")!!.all { it == 0.toByte() })

        online.binding.cancelButton.performClick()
        // The cancel dialog's message is the v6_init_ad_training string.
        assertEquals(main.getString(R.string.v6_init_ad_training), confirm("cancel"))
        toast("Training cancelled")
        assertFalse(TestApp.await(job.get()).exists())
        assertNull(main.viewModel.trainingJobViewModel.job.value)
        assertFalse(online.binding.cancelButton.isEnabled)
        assertEquals(main.getString(R.string.training_status_text), online.binding.dfTrainingStatus.text.toString())
        // queued again, the job stays shown when the page's view is made anew
        online.binding.fs1TrainingRadioT4.performClick()
        online.binding.sendTrainingRequest.performClick()
        confirm("train online again")
        TestApp.waitFor("queued again") { online.binding.dfTrainingStatus.text.startsWith("Queued") }
        // Detaching and attaching rebuilds the page's view, which must read the queued job again.
        online.parentFragmentManager.beginTransaction().detach(online).commitNow()
        online.parentFragmentManager.beginTransaction().attach(online).commitNow()
        TestApp.waitFor("queued in the new view") { online.binding.dfTrainingStatus.text.startsWith("Queued") }
        assertNotNull(main.viewModel.trainingJobViewModel.job.value)
    }

    @Test
    fun theAdTierNeedsALoadedAdAndAModelUnder500Iterations() {
        val user = TestApp.newUser()
        val id = userModel(user.uid, "Fresh")
        // A second model with 600 iterations, at or over the 500 limit of the ad tier.
        val veteran = userModel(user.uid, "Veteran", 600L)
        faceSet(id, 2)
        faceSet(veteran, 2)
        var main = startMain(user.uid, "Fresh")
        var online = show<V6TrainOnlineFragment>(trainPage(main), 0)
        // a rewarded ad is loaded: the ad tier is offered, and its job is made once the ad is watched
        assertTrue(AppState.statusLiveData.value != null)
        assertTrue(online.binding.fs1TrainingRadioT1.isEnabled)
        assertEquals("0 Credits", online.binding.creditsText.text.toString())
        online.binding.fs1TrainingRadioT1.performClick()
        online.binding.sendTrainingRequest.performClick()
        // The ad tier is confirmed as 100 iterations.
        assertEquals("Train Fresh online for 100 iterations?", confirm("train online"))
        TestApp.waitFor("job") { main.viewModel.trainingJobViewModel.job.value != null }
        val data = TestApp.await(db.collection("trainingJobs").document(user.uid + id).get())
        // Tier 1, flagged as made from an ad.
        assertEquals(listOf<Any?>(1L, true), listOf(data.get("iterationTier"), data.get("createdFromAd")))
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").any { it.msg.contains("rewardedAdForOnlineTraining") })
        toast("Training queued")
        // No save is left pending once the job has been made.
        assertFalse(main.viewModel.trainingJobViewModel.hasPendingSave)

        // no ad loaded: no ad tier
        val ads = AppState.statusLiveData.value to AppState.progressLiveData.value
        AppState.progressLiveData.value = null
        AppState.statusLiveData.value = null
        TestApp.waitFor("no ad") { online.binding.creditsText.text.toString() == main.getString(R.string.no_credits) }
        assertFalse(online.binding.fs1TrainingRadioT1.isEnabled)

        // a page opened without an ad (default tier 2) leaves the other tiers enabled; from 500 iterations no ad tier
        main = startMain(user.uid, "Veteran")
        online = show<V6TrainOnlineFragment>(trainPage(main), 0)
        // Opened with no ad loaded, the default tier 2 leaves tiers 0, 2 and 5 enabled.
        assertTrue(listOf(online.binding.fs1TrainingRadioT0, online.binding.fs1TrainingRadioT2, online.binding.fs1TrainingRadioT5).all { it.isEnabled })
        AppState.statusLiveData.value = ads.first
        AppState.progressLiveData.value = ads.second
        // The ad is back, but 600 iterations is at least 500, so the ad tier stays disabled.
        assertFalse(online.binding.fs1TrainingRadioT1.isEnabled)
        assertEquals("Max reached", online.binding.creditsText.text.toString())
    }
}
