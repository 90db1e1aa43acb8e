/*
 * Tests the video swap on the V6 main screen's Video page against the Firestore and Storage
 * backends. Test clips are made on the spot with ffmpeg from the face photo, and
 * ProbingMetadataRetriever lets the app read their real duration, size and frame count. Each test
 * picks a clip through the picker intent and waits for it to be trimmed to five seconds. It then
 * drives either the Device page (frame extraction, face extraction, swap, merge, save, pause and
 * cancel) or the Online page (upload, queue estimate, job rows that follow the farm's status
 * changes, download and delete). Work that waits with delay() on the main thread only advances
 * while the local waitFor moves the main looper's clock. Results are checked in the app's
 * video_deepfake_files folder and in the backend documents.
 */
package com.zalnotor.dfstudio.videoswap

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.app.AlertDialog
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import com.zalnotor.dfstudio.R
import com.zalnotor.dfstudio.TestApp
import com.zalnotor.dfstudio.TinyTflite
import com.zalnotor.dfstudio.V6Screens
import com.zalnotor.dfstudio.galberio0.JobPagerAdapter
import com.zalnotor.dfstudio.galberio1.swapdevice.V6MainUiActivity
import com.zalnotor.dfstudio.galberio1.swapdevice.V6SwapDeviceFragment
import com.zalnotor.dfstudio.galberio1.swapdevice.V6SwapMainFragment
import com.zalnotor.dfstudio.galberio1.swapdevice.V6SwapOnlineFragment
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.file.Files
import java.time.Duration
import java.util.UUID

/**
 * The video swap (the V6 main screen's Video page): picking and trimming a video, the device swap (frames,
 * faces, swap with the downloaded model, merge, save, pause and cancel) and the online swap (upload, job,
 * queue estimate, job list, following, download, delete).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ProbingMetadataRetriever::class])
class VideoSwapTest {
    /**
     * The getter returns the Firestore instance each time it is read, rather than a copy stored in
     * the class.
     */
    private val db get() = FirebaseFirestore.getInstance()

    // ---- helpers ----

    /** A video of the face photo made with Debian's ffmpeg: [seconds] long, [fps] frames a second, size x size. */
    private fun faceVideo(seconds: Int, fps: Int = 2, size: Int = 320): File {
        // Each clip gets its own temporary directory so it can always be named clip.mp4. The app
        // shows this name, and the tests expect it in the job and the save title.
        val out = Files.createTempDirectory("video").resolve("clip.mp4").toFile()
        // The face photo is looped into a still video. For example, seconds = 7 and fps = 2 give
        // 14 frames of size x size, and the five-second trim keeps 10 of them.
        val p = ProcessBuilder("ffmpeg", "-v", "error", "-y", "-loop", "1", "-i", TestApp.faceImage.path, "-t", seconds.toString(),
            "-r", fps.toString(), "-vf", "scale=$size:$size", "-pix_fmt", "yuv420p", "-preset", "ultrafast", out.path)
            .redirectErrorStream(true).start()
        val log = p.inputStream.bufferedReader().readText()
        // ffmpeg's output is the assertion message, so a failed encode shows why it failed.
        assertEquals(log, 0, p.waitFor())
        return out
    }

    /** TestApp.waitFor with the main looper's clock moving on, for the work that waits with delay() on the main thread. */
    private fun waitFor(what: String, timeoutMs: Long = 30_000, condition: () -> Boolean) =
        TestApp.waitFor(what, timeoutMs) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); condition() }

    /**
     * The wait ends once the main screen's view model holds this exact message.
     */
    private fun message(main: V6MainUiActivity, text: String) = waitFor("message $text") { main.viewModel.message.value == text }

    private fun storageBytes(path: String): ByteArray =
        TestApp.await(FirebaseStorage.getInstance().reference.child(path).getBytes(Long.MAX_VALUE))

    /** A model of the user's with its .tflite (under the file name liteModels gives) and its checkpoint in Storage. */
    private fun model(uid: String, name: String, iterations: Long = 1500L): String {
        // The .tflite registered here is what liteModels lists. The user model document and its
        // checkpoint in Storage are what the device swap downloads.
        V6Screens.liteModel(TinyTflite.faceModel(64))
        val id = V6Screens.userModel(uid, name, iterations)
        V6Screens.storagePut("users/$uid/faceModels/$id/dfsModel.ckpt", "steps=$iterations\n".toByteArray())
        return id
    }

    /** The main screen's Video page, with its Online and Device pages. */
    private fun openVideoPage(main: V6MainUiActivity): V6SwapMainFragment {
        // Page 1 of the main pager is the Video page, and its Online and Device pages are child
        // fragments. The wait ends only once those child fragments exist.
        main.binding.viewPager.currentItem = 1
        val page = (main.binding.viewPager.adapter as JobPagerAdapter).fragments[1] as V6SwapMainFragment
        TestApp.waitFor("video page") { page.view != null && page.childFragmentManager.fragments.isNotEmpty() }
        return page
    }

    /** Picks the video with the page's pick button, the picker answering with its file; waits for its five-second trim. */
    private fun pick(main: V6MainUiActivity, page: V6SwapMainFragment, video: File, trimmed: Boolean = true) {
        // The result is delivered as the picker's answer, carrying a file: URI.
        // ProbingMetadataRetriever only probes file: URIs, so the app sees the clip's real
        // metadata.
        page.binding.deviceBinding.selectVideoButton.performClick()
        val picker = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        assertEquals("video/*", picker.intent.type)
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(video)))
        // With trimmed = false the caller gets control while the trim is still running, which is
        // what the cancel test needs.
        if (trimmed) waitFor("trimmed", 60_000) { page.viewModel.videoSwapSettings.isCropped() }
    }

    private fun devicePage(page: V6SwapMainFragment): V6SwapDeviceFragment {
        // Item 1 of the Video page's own pager is the Device page.
        page.binding.v6SwapMainViewpager.currentItem = 1
        TestApp.waitFor("device page") { page.childFragmentManager.fragments.any { it is V6SwapDeviceFragment && it.view != null } }
        return page.childFragmentManager.fragments.first { it is V6SwapDeviceFragment } as V6SwapDeviceFragment
    }

    /**
     * The Online page is taken as already created. Unlike devicePage, this helper neither selects
     * it nor waits for it.
     */
    private fun onlinePage(page: V6SwapMainFragment) =
        page.childFragmentManager.fragments.first { it is V6SwapOnlineFragment } as V6SwapOnlineFragment

    /** Answers the document picker the app opened with a new file and returns it once written. */
    private fun saveTo(main: V6MainUiActivity, title: String): File {
        // The save picker is started asynchronously, so the helper waits until its intent has been
        // started before taking it.
        waitFor("save picker") { shadowOf(main).peekNextStartedActivityForResult() != null }
        val saver = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, saver.action)
        assertEquals(title, saver.getStringExtra(Intent.EXTRA_TITLE))
        val target = Files.createTempFile("saved", ".mp4").toFile()
        shadowOf(main).receiveResult(saver, Activity.RESULT_OK, Intent().setData(Uri.fromFile(target)))
        // The helper waits for both the written bytes and the Saved toast, so the file is complete
        // when it is returned.
        waitFor("saved") { target.length() > 0 && ShadowToast.getTextOfLatestToast() == "Saved" }
        return target
    }

    /**
     * The names are sorted so lists compare in a fixed order, and a missing directory gives an
     * empty list.
     */
    private fun files(main: V6MainUiActivity, dir: String) = File(main.filesDir, "video_deepfake_files/$dir").list()?.sorted() ?: emptyList()

    /**
     * The latest dialog is expected to be an androidx AlertDialog; the cast fails otherwise.
     */
    private fun confirm() = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    // ---- picking a video ----

    @Test
    fun pickedVideoIsPreviewedTrimmedToFiveSecondsAndCleared() {
        val user = TestApp.newUser()
        model(user.uid, "Mine")
        val main = V6Screens.startMain(user.uid, "Mine")
        val page = openVideoPage(main)
        val panel = page.binding.deviceBinding
        val video = faceVideo(7)
        pick(main, page, video)
        val folder = File(main.filesDir, "video_deepfake_files")
        val source = File(folder, "source.mp4")
        // The picked clip is copied unchanged to source.mp4.
        assertArrayEquals(video.readBytes(), source.readBytes())
        assertEquals("clip.mp4", panel.v5SourceVideoName.text.toString())
        assertEquals(View.VISIBLE, panel.v5VideoNameContainer.visibility)
        assertEquals(View.GONE, panel.v4CroppedVideoContainer.visibility)
        assertEquals(View.VISIBLE, panel.v5SourceVideo.visibility)
        assertEquals(Uri.fromFile(source).toString(), shadowOf(panel.v5SourceVideo).videoURIString)
        assertEquals(main.getString(R.string.processed), panel.statusText.text.toString())
        assertEquals("7", page.viewModel.videoSwapSettings.getSetting("duration"))
        // Key 9 is MediaMetadataRetriever's duration key, in milliseconds. The trimmed copy lasts
        // 5000 ms, while the source still reports 7 seconds.
        assertEquals("5000", ProbingMetadataRetriever.probe(File(folder, "cropped_limited.mp4"))[9])

        panel.swapVideoClear.performClick()
        assertEquals(main.getString(R.string.videoSourceRemoveConfirm), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Clearing deletes both files and empties file_name. The wait also covers the main
        // screen's progress overlay being hidden again.
        waitFor("cleared") { !page.viewModel.videoSwapSettings.isCropped() && main.binding.progressOverlay.visibility == View.GONE }
        assertFalse(source.exists() || File(folder, "cropped_limited.mp4").exists())
        assertEquals("", page.viewModel.videoSwapSettings.getSetting("file_name"))
        assertEquals(View.VISIBLE, panel.v4CroppedVideoContainer.visibility)
        assertEquals(View.GONE, panel.v5VideoNameContainer.visibility)
    }

    // ---- on the device ----

    @Test
    fun deviceSwapOfTheTrimmedClipMergesShowsTheMergedVideoAndSaves() {
        val user = TestApp.newUser()
        val id = model(user.uid, "Mine")
        val main = V6Screens.startMain(user.uid, "Mine")
        val page = openVideoPage(main)
        // the device page opened before the pick swaps the picked video's faces
        val device = devicePage(page)
        pick(main, page, faceVideo(7))
        val b = device.binding
        b.processExtractFramesButton.performClick()
        waitFor("frames") { page.viewModel.videoSwapSettings.isVideoFramesExtracted }
        // the frames of the five-second trim
        assertEquals((1..10).map { "%05d.jpg".format(it) }, files(main, "extracted_frames"))
        // the end of the frame extraction starts the face extraction: each frame's faces and their masks
        waitFor("faces", 60_000) { page.viewModel.v6FaceExtractor.facesExtracted.value == true }
        // The face files are named with their frame number and an underscore. The check requires
        // at least one face for every frame from 1 to 10, and one mask with the same name for each
        // face.
        val faces = files(main, "extracted_faces").filter { it.endsWith(".jpg") }
        assertTrue(faces.isNotEmpty() && (1..10).all { n -> faces.any { it.startsWith("${n}_") } })
        assertEquals(faces, files(main, "extracted_faces/mask"))
        // The status counts the faces found, then the frames done out of the trim's 10.
        assertTrue(b.extractFacesStatus.text.startsWith("Extracting faces: ${faces.size} - 10/10"))

        b.v4SwapDevice.performClick()
        val completed = File(main.filesDir, "video_deepfake_files/completed.mp4")
        waitFor("merged", 60_000) { completed.isFile }
        // the model and the checkpoint were downloaded first; every face swapped, every frame composited and merged
        assertTrue(File(main.filesDir, "models").list()!!.any { it.endsWith(".tflite") })
        // The downloaded checkpoint has the same size as the one in Storage, which shows it was
        // fetched before the swap.
        assertEquals(storageBytes("users/${user.uid}/faceModels/$id/dfsModel.ckpt").size.toLong(), File(main.filesDir, "models/$id/dfsModel.ckpt").length())
        assertEquals(faces, files(main, "swapped_faces"))
        assertEquals(files(main, "extracted_frames"), files(main, "merged_frames"))
        // Key 32 is the frame count key. The merged video has the same 10 frames as the
        // five-second trim at 2 fps.
        assertEquals("10", ProbingMetadataRetriever.probe(completed)[32])
        assertTrue(page.viewModel.preferences.getBoolean("videoSwapIsDeviceSwapped", false))
        waitFor("merge done") { device.requireView().findViewById<TextView>(R.id.mergeStatus).text == "Merged frames: 10/10" }
        // the main screen's processing overlay followed the merge to its end and is hidden
        assertEquals("Processing video (100/100 %)", main.findViewById<TextView>(R.id.downloadProgressText).text.toString())
        assertEquals(View.INVISIBLE, main.findViewById<View>(R.id.downloadLayout).visibility)
        assertEquals(main.getString(R.string.devicevideoswapcomplete), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // the card shows the merged video in place of the preview
        assertEquals(View.VISIBLE, b.v6MergedVideoLayout.visibility)
        assertEquals(View.GONE, b.v4ResultPreviewCv.visibility)
        assertEquals(Uri.fromFile(completed).toString(), shadowOf(device.requireView().findViewById<VideoView>(R.id.v6MergedVideo)).videoURIString)

        b.v4SwapSave.performClick()
        assertArrayEquals(completed.readBytes(), saveTo(main, "completed.mp4").readBytes())
    }

    @Test
    fun pauseStopsFaceExtractionAndSwapAfterTheirFrameAndTheSwapResumes() {
        val user = TestApp.newUser()
        model(user.uid, "Mine")
        val main = V6Screens.startMain(user.uid, "Mine")
        val page = openVideoPage(main)
        // A 640-pixel, ten-second clip still trims to 10 frames at 2 fps, but its larger frames
        // keep the face work running long enough for the pause to land mid-swap.
        pick(main, page, faceVideo(10, size = 640))
        val device = devicePage(page)
        val b = device.binding
        val swapper = page.viewModel.v6VideoSwapper
        b.processExtractFramesButton.performClick()
        waitFor("frames") { page.viewModel.videoSwapSettings.isVideoFramesExtracted }
        // swap while the faces are still being extracted, and pause as soon as it runs
        b.v4SwapDevice.performClick()
        // The pause button is only shown once the swapper is running, so the test waits for both.
        waitFor("swapping") { swapper.isSwapping() && b.v4SwapPause.visibility == View.VISIBLE }
        b.v4SwapPause.performClick()
        waitFor("paused") { !swapper.isSwapping() && !page.viewModel.v6FaceExtractor.isRunning() }
        // Fewer than the trim's 10 frames were merged, and the pause leaves no finished video and
        // no swapped flag.
        assertTrue(files(main, "merged_frames").size < 10)
        assertFalse(page.viewModel.preferences.getBoolean("videoSwapIsDeviceSwapped", false))
        assertFalse(File(main.filesDir, "video_deepfake_files/completed.mp4").exists())
        assertEquals(View.GONE, b.v4SwapPause.visibility)
        assertEquals(View.VISIBLE, b.v4SwapDevice.visibility)

        // the swap goes on from the frame it reached, extracting the remaining faces of the five-second trim
        b.v4SwapDevice.performClick()
        waitFor("merged", 60_000) { File(main.filesDir, "video_deepfake_files/completed.mp4").isFile }
        assertEquals(10, files(main, "merged_frames").size)
    }

    @Test
    fun cancelStopsTheTrimAndTheFrameExtraction() {
        val user = TestApp.newUser()
        model(user.uid, "Mine")
        val main = V6Screens.startMain(user.uid, "Mine")
        val page = openVideoPage(main)
        val panel = page.binding.deviceBinding
        val crop = page.viewModel.videoSwapSettings.galbeRioConfig
        // A 20-second, 25 fps, 1280-pixel clip makes the trim slow enough to cancel. trimmed =
        // false returns before the trim ends.
        pick(main, page, faceVideo(20, fps = 25, size = 1280), trimmed = false)
        waitFor("trim running") { crop.loadingData.value == true && panel.cropVideoPauseButton.visibility == View.VISIBLE }
        panel.cropVideoPauseButton.performClick()
        waitFor("trim cancelled") { crop.loadingData.value == false }
        // A cancelled trim sets its progress to -1 and leaves the video not cropped.
        assertEquals(-1, crop.progressData.value)
        assertFalse(page.viewModel.videoSwapSettings.isCropped())
        assertEquals(View.VISIBLE, panel.processCropVideoButton.visibility)
        assertEquals(View.GONE, panel.cropVideoPauseButton.visibility)
        // trimming again from the process button
        panel.processCropVideoButton.performClick()
        waitFor("trimmed", 60_000) { page.viewModel.videoSwapSettings.isCropped() }

        val device = devicePage(page)
        val frames = page.viewModel.videoSwapSettings.galbeRioConfigAlt
        device.binding.processExtractFramesButton.performClick()
        waitFor("extracting") { frames.loadingData.value == true && files(main, "extracted_frames").isNotEmpty() }
        device.binding.extractVideoPauseButton.performClick()
        waitFor("extraction cancelled") { frames.loadingData.value == false }
        assertEquals(-1, frames.progressData.value)
        assertFalse(page.viewModel.videoSwapSettings.isVideoFramesExtracted)
        // The five-second trim at 25 fps has 125 frames. A cancelled extraction leaves fewer than
        // that, and it starts no face extraction.
        assertTrue(files(main, "extracted_frames").size < 125)
        assertFalse(page.viewModel.v6FaceExtractor.isRunning())
        assertEquals(View.VISIBLE, device.binding.processExtractFramesButton.visibility)
        assertEquals(View.GONE, device.binding.extractVideoPauseButton.visibility)
    }

    @Test
    fun deviceSwapRefusesUntrainedModelsAndSaveBeforeASwap() {
        val user = TestApp.newUser()
        // Two models are set up: Fresh with 0 iterations, refused as not trained, and Young with
        // 500 iterations, refused as undertrained.
        model(user.uid, "Fresh", iterations = 0L)
        model(user.uid, "Young", iterations = 500L)
        val main = V6Screens.startMain(user.uid, "Fresh")
        val page = openVideoPage(main)
        pick(main, page, faceVideo(2))
        val device = devicePage(page)
        val b = device.binding
        b.processExtractFramesButton.performClick()
        waitFor("frames") { page.viewModel.videoSwapSettings.isVideoFramesExtracted }
        // the end of the frame extraction checks the model before extracting the faces
        message(main, main.getString(R.string.model_not_trained))
        assertFalse(page.viewModel.v6FaceExtractor.isRunning())
        // Saving before any swap only produces a message.
        b.v4SwapSave.performClick()
        message(main, "Swap faces before merging")
        b.v4SwapDevice.performClick()
        message(main, main.getString(R.string.model_not_trained))
        assertEquals(View.VISIBLE, b.deviceSwapTrainingWarning.visibility)
        V6Screens.pick(main, "Young")
        b.v4SwapDevice.performClick()
        message(main, main.getString(R.string.model_undertrained))
        assertFalse(page.viewModel.v6VideoSwapper.isSwapping())
        // training on the device counts too: the swap runs, extracting the faces first
        page.viewModel.preferences.edit().putInt("deviceTrainingIterations_" + main.viewModel.selectedFaceModel.value!!.faceModelId, 10).commit()
        b.v4SwapDevice.performClick()
        waitFor("merged", 60_000) { File(main.filesDir, "video_deepfake_files/completed.mp4").isFile }
        assertEquals(files(main, "extracted_frames"), files(main, "merged_frames"))
    }

    // ---- online ----

    private fun rows(online: V6SwapOnlineFragment) = online.binding.faceCount.let { rv -> (0 until rv.childCount).map { rv.getChildAt(it) } }

    private fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()

    @Test
    fun onlineSwapUploadsCreatesListsFollowsDownloadsAndDeletesAJob() {
        val user = TestApp.newUser()
        TestApp.setUserFields(user.uid, "credits" to 100L)
        val id = model(user.uid, "Mine")
        val main = V6Screens.startMain(user.uid, "Mine")
        val page = openVideoPage(main)
        val video = faceVideo(7)
        pick(main, page, video)
        val online = onlinePage(page)
        val b = online.binding
        // The ad option covers the first five seconds, and the credits option the whole 7-second
        // clip.
        assertEquals("00:00:05", b.adOptionRadio.text.toString())
        assertEquals("00:00:07", b.creditsOptionRadio.text.toString())
        waitFor("options") { b.creditsOptionRadio.isEnabled }
        b.creditsOptionRadio.performClick()
        // the wait of a new 7-second job behind the queued ones: 15 s + each queued job's (30 + its seconds x 30 / 8), + 30 + 7 x 30 / 8
        val queued = TestApp.await(db.collection("swappingJobs").whereEqualTo("jobStatus", "queued").get()).documents
        // The new job's wait is 15 s, plus 30 + rint(d × 30 / 8) for each queued job of d seconds,
        // plus its own 30 + rint(7 × 30 / 8) = 30 + 26 = 56. For example, one queued 5-second job
        // gives 15 + 49 + 56 = 120 s, shown as 00:02:00.
        val wait = 15 + queued.sumOf { 30 + Math.rint((it.get("videoDuration") as Number).toInt() * 30.0 / 8).toInt() } + 56
        waitFor("estimate") { b.selectedFace.isEnabled && b.selectedFace.text.toString() == "%02d:%02d:%02d".format(wait / 3600, wait / 60 % 60, wait % 60) }

        b.selectedFace.performClick()
        confirm()
        val jobs = db.collection("users/${user.uid}/swapVideoJobs")
        waitFor("job") { TestApp.await(jobs.get()).size() == 1 && rows(online).size == 1 }
        val job = TestApp.await(jobs.get()).documents.single()
        // A 7-second job bought with credits costs 10, so the user's 100 credits drop to 90, as
        // the check below expects.
        assertEquals(mapOf("faceModelId" to id, "createdFromAd" to false, "videoDuration" to 7L, "videoFileName" to "clip.mp4", "croppedSourceFileName" to "source.mp4", "jobStatus" to "queued", "creditCost" to 10L),
            job.data!!.filterKeys { it in setOf("faceModelId", "createdFromAd", "videoDuration", "videoFileName", "croppedSourceFileName", "jobStatus", "creditCost") })
        // With credits, the full picked clip is uploaded as the model's source.mp4, not the trim.
        assertArrayEquals(video.readBytes(), storageBytes("users/${user.uid}/faceModels/$id/source.mp4"))
        assertEquals(90L, TestApp.await(db.collection("users").document(user.uid).get()).get("credits"))
        // the list shows the job and its own wait; a new job of this model waits for it
        waitFor("row") { text(rows(online).single(), R.id.item_footer) == "00:00:%02d".format(15 + queued.sumOf { 30 + Math.rint((it.get("videoDuration") as Number).toInt() * 30.0 / 8).toInt() }) }
        assertEquals(listOf("Mine", "clip.mp4", "Queued", "00:00:07"), listOf(R.id.txt_face_swap_step_title, R.id.item_label, R.id.item_info, R.id.item_detail).map { text(rows(online).single(), it) })
        assertEquals(View.GONE, b.faceCountAlias.visibility)
        assertEquals(View.VISIBLE, b.progress.visibility)

        // the farm starts the job, then ends it with its result: the row follows
        val ref = jobs.document(job.id)
        // These writes are the farm's status changes. The row follows the document's status and
        // log, and shows swappedFramesProgress on its bar.
        TestApp.await(ref.update(mapOf("jobStatus" to "started", "startedTime" to System.currentTimeMillis() / 1000, "log" to "Swapping faces", "swappedFramesProgress" to 40L)))
        waitFor("started") { text(rows(online).single(), R.id.item_info) == "Started" }
        rows(online).single().let { row ->
            assertEquals("Swapping faces", text(row, R.id.item_footer))
            assertEquals(40, row.findViewById<ProgressBar>(R.id.item_progress_bar).progress)
            // While the job has started, both its download and delete buttons are disabled.
            assertFalse(row.findViewById<View>(R.id.fab_upload).isEnabled || row.findViewById<View>(R.id.fab_delete).isEnabled)
        }
        val result = faceVideo(2, size = 64)
        // The result has to be in Storage before the job ends, since the download reads it from
        // this path.
        V6Screens.storagePut("users/${user.uid}/swapVideoJobs/${job.id}/source.mp4_swapped.mp4", result.readBytes())
        TestApp.await(ref.update(mapOf("jobStatus" to "ended", "endedTime" to System.currentTimeMillis() / 1000)))
        waitFor("ended") { text(rows(online).single(), R.id.item_info) == "Complete" && b.selectedFace.isEnabled }

        // its result is downloaded and saved to the document the user picks
        rows(online).single().findViewById<View>(R.id.fab_upload).performClick()
        // The save picker is offered the title clip.mp4_Mine_0-7.mp4, and the saved bytes equal
        // the farm's result.
        assertArrayEquals(result.readBytes(), saveTo(main, "clip.mp4_Mine_0-7.mp4").readBytes())

        rows(online).single().findViewById<View>(R.id.fab_delete).performClick()
        confirm()
        waitFor("deleted") { rows(online).isEmpty() && !TestApp.await(ref.get()).exists() }
        // Deleting the job also removes its swappingJobs entry, whose id is the uid and the job id
        // joined by an underscore.
        assertFalse(TestApp.await(db.collection("swappingJobs").document("${user.uid}_${job.id}").get()).exists())
    }

    @Test
    fun adSwapUploadsTheFiveSecondTrim() {
        val user = TestApp.newUser()
        val id = model(user.uid, "Mine")
        val main = V6Screens.startMain(user.uid, "Mine")
        val page = openVideoPage(main)
        pick(main, page, faceVideo(7))
        val b = onlinePage(page).binding
        waitFor("ad option") { b.adOptionRadio.isEnabled }
        b.adOptionRadio.performClick()
        waitFor("estimate") { b.selectedFace.isEnabled }
        b.selectedFace.performClick()
        // The confirmation names the 5 seconds the ad job covers.
        assertEquals(main.getString(R.string.swap_online_message, "5"), (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString())
        confirm()
        val jobs = db.collection("users/${user.uid}/swapVideoJobs")
        waitFor("job") { TestApp.await(jobs.get()).size() == 1 }
        val job = TestApp.await(jobs.get()).documents.single()
        assertEquals(true, job.get("createdFromAd"))
        assertEquals(5L, job.get("videoDuration"))
        // The ad job uploads the five-second trim, not the picked clip, and the user's credits
        // stay at 0.
        assertArrayEquals(File(main.filesDir, "video_deepfake_files/cropped_limited.mp4").readBytes(), storageBytes("users/${user.uid}/faceModels/$id/source.mp4"))
        assertEquals(0L, TestApp.await(db.collection("users").document(user.uid).get()).get("credits"))
    }

    @Test
    fun onlineSwapRefusesPastTenJobsWithoutAnOptionAndWithoutCredits() {
        val user = TestApp.newUser()
        TestApp.setUserFields(user.uid, "credits" to 9L)
        model(user.uid, "Mine")
        val jobs = db.collection("users/${user.uid}/swapVideoJobs")
        // Eleven ended jobs are one past the limit of ten. Each gets a distinct queuedTime.
        repeat(11) { TestApp.await(jobs.add(mapOf("jobStatus" to "ended", "faceModelId" to "other", "faceModelName" to "Old", "queuedTime" to it.toLong(), "endedTime" to 0L))) }
        val main = V6Screens.startMain(user.uid, "Mine")
        val page = openVideoPage(main)
        pick(main, page, faceVideo(2))
        val online = onlinePage(page)
        val b = online.binding
        // the ad option covers the first five seconds, or the whole clip when shorter
        waitFor("the ad option's length") { b.adOptionRadio.text.toString() == "00:00:02" }
        waitFor("options and jobs") { b.selectedFace.isEnabled && b.faceCount.adapter?.itemCount == 11 }
        b.selectedFace.performClick()
        message(main, "Reached max (10) jobs. Please delete a job to continue")
        rows(online).first().findViewById<View>(R.id.fab_delete).performClick()
        confirm()
        // With one job deleted, ten remain and the limit no longer refuses the job. The next
        // refusal is for having chosen no option.
        waitFor("ten jobs") { b.faceCount.adapter?.itemCount == 10 && TestApp.await(jobs.get()).size() == 10 }
        b.selectedFace.performClick()
        message(main, main.getString(R.string.select_an_option))
        b.creditsOptionRadio.performClick()
        waitFor("enabled") { b.selectedFace.isEnabled }
        b.selectedFace.performClick()
        // With 9 credits the credits option is refused, and no job is added.
        message(main, "Not enough credits")
        assertEquals(10, TestApp.await(jobs.get()).size())
    }
}
