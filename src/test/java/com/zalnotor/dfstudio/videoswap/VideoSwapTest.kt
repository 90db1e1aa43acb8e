package com.zalnotor.dfstudio.videoswap

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import com.google.firebase.firestore.FirebaseFirestore
import com.zalnotor.dfstudio.R
import com.zalnotor.dfstudio.TestApp
import com.zalnotor.dfstudio.galberio0.JobPagerAdapter
import com.zalnotor.dfstudio.galberio1.swapdevice.V6MainUiActivity
import com.zalnotor.dfstudio.galberio1.swapdevice.V6SwapDeviceFragment
import com.zalnotor.dfstudio.galberio1.swapdevice.V6SwapMainFragment
import com.zalnotor.dfstudio.galberio1.swapdevice.V6SwapOnlineFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import android.os.Looper
import java.time.Duration
import java.util.UUID
import android.widget.Spinner
import com.google.firebase.storage.FirebaseStorage
import com.zalnotor.dfstudio.TinyTflite
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ProbingMetadataRetriever::class])
class VideoSwapTest {
    private val db get() = FirebaseFirestore.getInstance()

    /** A video of the face photo made with Debian's ffmpeg: [seconds] long, [fps] frames a second, size x size. */
    private fun faceVideo(seconds: Int, fps: Int = 2, size: Int = 320): File {
        val out = Files.createTempDirectory("video").resolve("clip.mp4").toFile()
        val p = ProcessBuilder("ffmpeg", "-v", "error", "-y", "-loop", "1", "-i", TestApp.faceImage.path, "-t", seconds.toString(),
            "-r", fps.toString(), "-vf", "scale=$size:$size", "-pix_fmt", "yuv420p", out.path).redirectErrorStream(true).start()
        val log = p.inputStream.bufferedReader().readText()
        assertEquals(log, 0, p.waitFor())
        return out
    }

    /** TestApp.waitFor, with the main looper's clock moving on too, for the work that waits with delay() on the main thread. */
    private fun waitFor(what: String, timeoutMs: Long = 30_000, condition: () -> Boolean) =
        TestApp.waitFor(what, timeoutMs) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); condition() }

    private fun startMain(): V6MainUiActivity {
        val main = Robolectric.buildActivity(V6MainUiActivity::class.java, Intent()).setup().get()
        TestApp.waitFor("start-up") { main.viewModel.dataReady.value == true && main.binding.progressOverlay.visibility == View.GONE }
        return main
    }

    private fun openVideoTab(main: V6MainUiActivity): V6SwapMainFragment {
        main.binding.viewPager.currentItem = 1
        val page = (main.binding.viewPager.adapter as JobPagerAdapter).fragments[1] as V6SwapMainFragment
        TestApp.waitFor("video page") { page.view != null && page.childFragmentManager.fragments.isNotEmpty() }
        return page
    }

    /** Picks the video through the page's pick button, the picker answering with its file. */
    private fun pick(main: V6MainUiActivity, page: V6SwapMainFragment, video: File) {
        page.binding.deviceBinding.selectVideoButton.performClick()
        val picker = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        assertEquals("video/*", picker.intent.type)
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(video)))
    }


    private fun userModel(uid: String, name: String, fields: Map<String, Any> = emptyMap()): String =
        TestApp.await(db.collection("users/$uid/faceModels").add(
            hashMapOf<String, Any>("faceModelName" to name, "resolution" to 224L, "modelId" to "dfs_224_xS") + fields
        )).id

    private fun storagePut(path: String, bytes: ByteArray) {
        TestApp.await(FirebaseStorage.getInstance().reference.child(path).putBytes(bytes))
    }

    /** A trained model of the user's: its .tflite (as liteModels names it) and its checkpoint in Storage, where the app downloads them. */
    private fun trainedModel(uid: String, name: String): String {
        val fileName = "lite-" + UUID.randomUUID().toString().take(6)
        TestApp.await(db.collection("liteModels").document("dfs_224_xS").set(mapOf("fileName" to fileName)))
        val id = userModel(uid, name, mapOf("iterations" to 1500L))
        storagePut("faceModels/$fileName.tflite", TinyTflite.faceModel(64))
        storagePut("users/$uid/faceModels/$id/dfsModel.ckpt", "steps=1500\n".toByteArray())
        return id
    }

    private fun spinnerItems(spinner: Spinner) = (0 until (spinner.adapter?.count ?: 0)).map { spinner.adapter.getItem(it).toString() }

    /** Picks the model in the main screen's type and model spinners. */
    private fun selectModel(main: V6MainUiActivity, name: String) {
        main.binding.typeSpinner.setSelection(main.spareList.indexOf("xS"))
        TestApp.waitFor("models") { name in spinnerItems(main.binding.modelSpinner) }
        main.binding.modelSpinner.setSelection(spinnerItems(main.binding.modelSpinner).indexOf(name))
        TestApp.waitFor("$name selected") { main.viewModel.selectedFaceModel.value?.faceModelName == name }
    }

    private fun devicePage(page: V6SwapMainFragment): V6SwapDeviceFragment {
        page.binding.v6SwapMainViewpager.currentItem = 1
        TestApp.waitFor("device page") { page.childFragmentManager.fragments.any { it is V6SwapDeviceFragment && it.view != null } }
        return page.childFragmentManager.fragments.first { it is V6SwapDeviceFragment } as V6SwapDeviceFragment
    }

    @Test
    fun deviceSwapExtractsFramesAndFacesSwapsMergesAndSaves() {
        val user = TestApp.newUser()
        trainedModel(user.uid, "Mine")
        val main = startMain()
        selectModel(main, "Mine")
        val page = openVideoTab(main)
        pick(main, page, faceVideo(3))
        TestApp.waitFor("trimmed", 30_000) { page.viewModel.videoSwapSettings.isCropped() }
        val device = devicePage(page)
        val b = device.binding
        b.processExtractFramesButton.performClick()
        TestApp.waitFor("frames", 30_000) { page.viewModel.videoSwapSettings.isVideoFramesExtracted }
        println("PROBE frames=" + File(main.filesDir, "video_deepfake_files/extracted_frames").list()?.sorted() + " status=" + b.extractFramesStatus.text)
        TestApp.waitFor("faces", 60_000) { page.viewModel.v6FaceExtractor.facesExtracted.value == true }
        println("PROBE faces=" + File(main.filesDir, "video_deepfake_files/extracted_faces").list()?.sorted() + " status=" + b.extractFacesStatus.text)
        b.v4SwapDevice.performClick()
        try { waitFor("merged", 20_000) { File(main.filesDir, "video_deepfake_files/completed.mp4").isFile } } catch (e: Throwable) {
            println("PROBE toast=" + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + " msg=" + main.viewModel.message.value + " status=" + page.viewModel.v6VideoSwapper.statusLive.value +
                " swapping=" + page.viewModel.v6VideoSwapper.swapRunningLive.value + " t200=" + b.textView200.text + " files=" + File(main.filesDir, "video_deepfake_files").walk().map { it.path.substringAfter("video_deepfake_files") }.toList() + " models=" + File(main.filesDir, "models").walk().toList())
        }
        waitFor("merged", 60_000) { File(main.filesDir, "video_deepfake_files/completed.mp4").isFile }
        val completed = File(main.filesDir, "video_deepfake_files/completed.mp4")
        println("PROBE completed=" + ProbingMetadataRetriever.probe(completed) + " dialog=" + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message + " merge=" + device.view!!.findViewById<TextView>(R.id.mergeStatus).text)
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        b.v4SwapSave.performClick()
        val saver = shadowOf(main).nextStartedActivityForResult
        println("PROBE saver=" + saver?.intent)
        val target = Files.createTempFile("saved", ".mp4").toFile()
        shadowOf(main).receiveResult(saver.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(target)))
        waitFor("saved") { target.length() > 0 }
        println("PROBE saved=" + target.length() + " vs " + completed.length() + " toast=" + org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
    }


    private fun onlinePage(page: V6SwapMainFragment) =
        page.childFragmentManager.fragments.first { it is V6SwapOnlineFragment } as V6SwapOnlineFragment

    private fun rows(online: V6SwapOnlineFragment) = online.binding.faceCount.let { rv ->
        (0 until rv.childCount).map { rv.getChildAt(it) } }

    @Test
    fun onlineSwapUploadsCreatesListsFollowsDownloadsAndDeletesAJob() {
        val user = TestApp.newUser()
        TestApp.setUserFields(user.uid, "syncedCredits" to 100L)
        val modelId = trainedModel(user.uid, "Mine")
        val main = startMain()
        selectModel(main, "Mine")
        val page = openVideoTab(main)
        val video = faceVideo(7)
        pick(main, page, video)
        TestApp.waitFor("trimmed", 30_000) { page.viewModel.videoSwapSettings.isCropped() }
        val online = onlinePage(page)
        val b = online.binding
        waitFor("options") { b.creditsOptionRadio.isEnabled }
        println("PROBE click=" + b.creditsOptionRadio.performClick() + " now=" + b.creditsOptionRadio.isChecked + " en=" + b.creditsOptionRadio.isEnabled + " hasL=" + b.creditsOptionRadio.hasOnClickListeners())
        waitFor("estimate") { b.selectedFace.isEnabled }
        println("PROBE checked=" + b.creditsOptionRadio.isChecked + b.adOptionRadio.isChecked + " estimate=" + b.selectedFace.text + " isBusy=" + b.isBusy.text + " ad=" + b.adOptionRadio.text + " credits=" + b.creditsOptionRadio.text)
        b.selectedFace.performClick(); TestApp.waitFor { true }; println("PROBE msg=" + main.viewModel.message.value + " synced=" + main.viewModel.syncState.value)
        val confirm = org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        println("PROBE confirm=" + confirm)
        confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("job") { TestApp.await(db.collection("users/${user.uid}/swapVideoJobs").get()).size() == 1 && rows(online).size == 1 }
        val job = TestApp.await(db.collection("users/${user.uid}/swapVideoJobs").get()).documents.single()
        println("PROBE job=" + job.data + " credits=" + TestApp.await(db.collection("users").document(user.uid).get()).get("syncedCredits"))
        val row = rows(online).single()
        fun t(id: Int) = row.findViewById<TextView>(id).text.toString()
        println("PROBE row=" + listOf(R.id.txt_face_swap_step_title, R.id.item_label, R.id.item_status_text, R.id.item_detail, R.id.txt_face_swap_step_subtitle, R.id.item_info, R.id.item_counter, R.id.item_footer).map { t(it) })
        val uploaded = TestApp.await(FirebaseStorage.getInstance().reference.child("users/${user.uid}/faceModels/$modelId/source.mp4").getBytes(Long.MAX_VALUE))
        println("PROBE uploaded=" + uploaded.size + " vs " + video.length())
        // the farm starts the job, then ends it with its result
        val ref = db.collection("users/${user.uid}/swapVideoJobs").document(job.id)
        TestApp.await(ref.update(mapOf("jobStatus" to "started", "startedTime" to System.currentTimeMillis() / 1000, "log" to "Swapping faces", "swappedFramesProgress" to 40L)))
        waitFor("started") { rows(online).singleOrNull()?.findViewById<TextView>(R.id.item_info)?.text == "Started" }
        val r2 = rows(online).single()
        println("PROBE started row=" + r2.findViewById<TextView>(R.id.item_footer).text + " " + r2.findViewById<android.widget.ProgressBar>(R.id.item_progress_bar).progress + " save=" + r2.findViewById<View>(R.id.fab_upload).isEnabled + " del=" + r2.findViewById<View>(R.id.fab_delete).isEnabled)
        val result = faceVideo(2, size = 64)
        storagePut("users/${user.uid}/swapVideoJobs/${job.id}/source.mp4_swapped.mp4", result.readBytes())
        TestApp.await(ref.update(mapOf("jobStatus" to "ended", "endedTime" to System.currentTimeMillis() / 1000)))
        waitFor("ended") { rows(online).singleOrNull()?.findViewById<TextView>(R.id.item_info)?.text == "Complete" }
        rows(online).single().findViewById<View>(R.id.fab_upload).performClick()
        waitFor("save picker") { shadowOf(main).peekNextStartedActivityForResult() != null }
        val saver = shadowOf(main).nextStartedActivityForResult
        println("PROBE saver=" + saver.intent + " title=" + saver.intent.getStringExtra(Intent.EXTRA_TITLE))
        val target = Files.createTempFile("saved", ".mp4").toFile()
        shadowOf(main).receiveResult(saver.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(target)))
        waitFor("saved") { target.length() > 0 }
        println("PROBE saved=" + target.readBytes().contentEquals(result.readBytes()) + " toast=" + org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        // delete
        rows(online).single().findViewById<View>(R.id.fab_delete).performClick()
        val del = ShadowAlertDialog.getLatestDialog()
        println("PROBE del=" + del)
        (del as androidx.appcompat.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("deleted") { rows(online).isEmpty() && !TestApp.await(ref.get()).exists() }
        println("PROBE deleted; queue=" + TestApp.await(db.collection("swappingJobs").document("${user.uid}_${job.id}").get()).exists())
    }

    @Test
    fun pickedVideoIsPreviewedTrimmedToFiveSecondsAndCleared() {
        TestApp.newUser()
        val main = startMain()
        val page = openVideoTab(main)
        val panel = page.binding.deviceBinding
        val folder = File(main.filesDir, "video_deepfake_files")
        pick(main, page, faceVideo(7))
        TestApp.waitFor("trimmed", 30_000) { page.viewModel.videoSwapSettings.isCropped() }
        println("PROBE status=" + panel.statusText.text + " name=" + panel.v5SourceVideoName.text + " files=" + folder.list()?.toList())
        val cropped = File(folder, "cropped_limited.mp4")
        println("PROBE cropped=" + ProbingMetadataRetriever.probe(cropped))
        println("PROBE vis name=" + panel.v5VideoNameContainer.visibility + " pick=" + panel.v4CroppedVideoContainer.visibility + " src=" + panel.v5SourceVideo.visibility)
        panel.swapVideoClear.performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        TestApp.waitFor("cleared") { !page.viewModel.videoSwapSettings.isCropped() }
        println("PROBE after clear files=" + folder.list()?.toList() + " vis name=" + panel.v5VideoNameContainer.visibility + " pick=" + panel.v4CroppedVideoContainer.visibility + " overlay=" + main.binding.progressOverlay.visibility)
    }
}
