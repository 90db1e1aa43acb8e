package com.zalnotor.dfstudio

import android.app.Activity
import android.content.Intent
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import com.zalnotor.dfstudio.V6Screens.liteModel
import com.zalnotor.dfstudio.V6Screens.network
import com.zalnotor.dfstudio.V6Screens.online
import com.zalnotor.dfstudio.V6Screens.pick
import com.zalnotor.dfstudio.V6Screens.spinnerItems
import com.zalnotor.dfstudio.V6Screens.startMain
import com.zalnotor.dfstudio.V6Screens.storagePut
import com.zalnotor.dfstudio.V6Screens.toast
import com.zalnotor.dfstudio.V6Screens.userModel
import com.zalnotor.dfstudio.galberio0.StudioMasterActivity
import com.zalnotor.dfstudio.galberio1.FaceModelSaveData
import com.zalnotor.dfstudio.galberio1.FaceSetEditor
import com.zalnotor.dfstudio.galberio1.announcementActivity.AnnouncementActivity
import com.zalnotor.dfstudio.galberio1.swapdevice.V6MainUiActivity
import com.zalnotor.dfstudio.galberio1.swapdevice.V6SwapImageMainFragment
import com.zalnotor.dfstudio.galberio1.swapdevice.V6SwapMainFragment
import com.zalnotor.dfstudio.galberio1.swapdevice.V6TrainMainFragment
import com.zalnotor.dfstudio.galberio1.userIssue.UserIssueActivity
import com.zalnotor.dfstudio.galberio1.v5.V5TaskSelectionActivity
import faceset.FaceSetUtils
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class V6MainTest {

    /**
     * A getter, so each use asks FirebaseFirestore for its instance at that moment rather than
     * once at construction.
     */
    private val db get() = FirebaseFirestore.getInstance()

    @Test
    fun taskListShowsThreeTasksAndOpensTheMainScreenOnce() {
        TestApp.newUser()
        val list = Robolectric.buildActivity(V5TaskSelectionActivity::class.java).setup().get()
        val rows = list.findViewById<RecyclerView>(R.id.rv_v5_tasks)
        // The rows appear only after the main looper runs, so the count is polled rather than read
        // right after setup.
        TestApp.waitFor("rows") { rows.childCount == 3 }
        assertEquals(listOf("Face Swap", "Text 2 Image ", "Text 2 Video"),
            (0 until 3).map { rows.getChildAt(it).findViewById<TextView>(R.id.faceName).text.toString() })
        // The list starts V6MainUiActivity by itself during setup. The null that follows shows it
        // started it just once.
        assertEquals(V6MainUiActivity::class.java.name, shadowOf(list).nextStartedActivity.component!!.className)
        assertNull(shadowOf(list).nextStartedActivity)
        // back on the list, a task's button opens it again
        rows.getChildAt(0).findViewById<View>(R.id.deleteBtn).performClick()
        // peek waits without taking the intent off the queue, so the next line can still take it
        // and check its class.
        TestApp.waitFor("reopened") { shadowOf(list).peekNextStartedActivity() != null }
        assertEquals(V6MainUiActivity::class.java.name, shadowOf(list).nextStartedActivity.component!!.className)
        assertNull(shadowOf(list).nextStartedActivity)
    }

    @Test
    fun mainScreenRecordsItsVersionChecksPurchasesAndListsModelsWithIterationsAndTier() {
        val user = TestApp.newUser()
        // A processed purchase document is what the isPurchased assertion further down depends on.
        TestApp.await(db.collection("users/${user.uid}/purchases").add(mapOf("processed" to true)))
        val mine = "mine-" + UUID.randomUUID().toString().take(6)
        val public = "public-" + UUID.randomUUID().toString().take(6)
        val mineId = userModel(user.uid, mine, 1500L)
        // The public models: a 224 one with 900 stored iterations, which the list shows as "0",
        // and a df_128 one, which is left out of publicFaceModels.
        TestApp.await(db.collection("faceModels").add(mapOf("faceModelName" to public, "isPublic" to true, "resolution" to 224L, "modelId" to "dfs_224_xM", "iterations" to 900L)))
        TestApp.await(db.collection("faceModels").add(mapOf("faceModelName" to "$public-128", "isPublic" to true, "resolution" to 128L, "modelId" to "df_128")))
        val job = db.collection("trainingJobs").document(user.uid + mineId)
        // The job document's id is the uid followed by the model id. While it is started, the
        // screen shows iterations plus startingOnlineIterations, 300 + 200 = 500. Once it has
        // ended, it shows tier 2's count, 1200.
        TestApp.await(job.set(mapOf("jobStatus" to "started", "iterations" to 300L, "startingOnlineIterations" to 200L, "iterationTier" to 2L, "faceModelId" to mineId)))

        // the screen waits for the user's document (made by the backend at sign-up)
        val userDoc = db.collection("users").document(user.uid)
        // The fields are kept so the document can be restored after the screen has been seen
        // waiting without it.
        val fields = TestApp.await(userDoc.get()).data!!
        TestApp.await(userDoc.delete())
        val main = Robolectric.buildActivity(V6MainUiActivity::class.java, Intent()).setup().get()
        // The looper is run by hand for 2.5 s because the check is that nothing changes: the
        // overlay stays up and the screen does not create the document.
        val end = System.currentTimeMillis() + 2_500
        while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertEquals(View.VISIBLE, main.binding.progressOverlay.visibility)
        assertFalse(TestApp.await(userDoc.get()).exists())
        TestApp.await(userDoc.set(fields))
        // started = main reuses the activity already built, so the same screen sees the restored
        // document.
        startMain(user.uid, started = main)
        assertTrue(main.viewModel.isPurchased)
        // Tab order and page order must match: Image, Video and Train go with the image-swap,
        // video-swap and train fragments.
        assertEquals(listOf("Image", "Video", "Train"), (0 until main.binding.tabs.tabCount).map { main.binding.tabs.getTabAt(it)!!.text.toString() })
        val pages = (main.binding.viewPager.adapter as com.zalnotor.dfstudio.galberio0.JobPagerAdapter).fragments
        assertEquals(listOf(V6SwapImageMainFragment::class.java, V6SwapMainFragment::class.java, V6TrainMainFragment::class.java), pages.map { it.javaClass })

        // the public model is listed without its iterations, the public df_128 one not at all
        assertEquals("0", pick(main, public, "xM").iterations.toString())
        assertFalse(main.viewModel.publicFaceModels.value!!.any { it.faceModelName == "$public-128" })
        // a started job: its iterations plus the starting ones; once ended: its tier's count instead
        pick(main, mine)
        TestApp.waitFor("started job") { main.binding.iterationsText.text.toString() == "500" }
        TestApp.await(job.update(mapOf("jobStatus" to "ended", "decoder_a_loss" to 0.25)))
        TestApp.waitFor("ended job at tier 2") { main.binding.iterationsText.text.toString() == "1200" }
    }

    @Test
    fun modelOptionsAndCreationWithTheFourthModelNeedingCredits() {
        online()
        val user = TestApp.newUser()
        val main = startMain(user.uid)
        main.binding.newModelButton.performClick()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.swapOptions).visibility)
        // The three tier radios show their labels 0, 50000 and 500000. The discount text stays
        // hidden for a first model.
        assertEquals(listOf("0", "50000", "500000"), listOf(R.id.radio1, R.id.radio2, R.id.radio3).map { main.findViewById<TextView>(it).text.toString() })
        assertEquals(View.GONE, main.binding.textPriceDiscount.visibility)
        main.findViewById<TextView>(R.id.editNewModelName).text = "First"
        main.findViewById<View>(R.id.btnDeviceSwapOptionsNext).performClick()
        toast("First created")
        val created = TestApp.await(db.collection("users/${user.uid}/faceModels").whereEqualTo("faceModelName", "First").get()).documents.single()
        // The first model gets modelId dfs_224_xS and a creditCost of 0.
        assertEquals("dfs_224_xS", created.get("modelId"))
        assertEquals(0L, created.get("creditCost"))
        TestApp.waitFor("listed") { "First" in spinnerItems(main.binding.modelSpinner) }

        userModel(user.uid, "Second"); userModel(user.uid, "Third")
        // The two models written straight to Firestore are seen only after the screen reloads,
        // which brings the count to three.
        main.refreshTopFragment()
        TestApp.waitFor("three models") { main.viewModel.userFaceModels.value!!.size == 3 }
        // Opens the options for another model, where the discount text now shows. It picks a tier,
        // names the model and confirms the alert dialog.
        fun create(name: String, tier: Int = R.id.radio1) {
            main.binding.newModelButton.performClick()
            assertEquals(View.VISIBLE, main.binding.textPriceDiscount.visibility)
            main.findViewById<View>(tier).performClick()
            main.findViewById<TextView>(R.id.editNewModelName).text = name
            main.findViewById<View>(R.id.btnDeviceSwapOptionsNext).performClick()
            ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        }
        create("Fourth")
        // With no credits the fourth model is refused with a string resource's toast, and the list
        // stays at three.
        toast(main.getString(2131886356))
        assertEquals(3, main.viewModel.userFaceModels.value!!.size)

        // the backend takes the fourth model's 100 credits from the balance the store shows
        TestApp.setUserFields(user.uid, "credits" to 150L)
        TestApp.waitFor("credits") { main.viewModel.syncState.value == 150 }
        create("Fourth")
        toast("Fourth created")
        val fourth = TestApp.await(db.collection("users/${user.uid}/faceModels").whereEqualTo("faceModelName", "Fourth").get()).documents.single()
        assertEquals(100L, fourth.get("creditCost"))
        TestApp.waitFor("charged") { main.viewModel.syncState.value == 50 }

        // and the price the OK button shows for the tier, or it deletes the model
        TestApp.setUserFields(user.uid, "credits" to 250L)
        TestApp.waitFor("credits") { main.viewModel.syncState.value == 250 }
        create("Fifth", R.id.radio2)
        // The OK button's text is the price for the radio2 tier. The balance then falls from 250
        // to 50, so 200 is taken.
        assertEquals("100", main.findViewById<TextView>(R.id.btnDeviceSwapOptionsNext).text.toString())
        TestApp.waitFor("charged") { main.viewModel.syncState.value == 50 }
        TestApp.setUserFields(user.uid, "credits" to 550L)
        TestApp.waitFor("credits") { main.viewModel.syncState.value == 550 }
        create("Sixth", R.id.radio3)
        // The toast still reports success, but the document is polled until it has gone, and the
        // balance stays at 550.
        toast("Sixth created")
        // waitFor re-runs the query on each pass, so this holds only once the model document is
        // missing.
        TestApp.waitFor("refused") { TestApp.await(db.collection("users/${user.uid}/faceModels").whereEqualTo("faceModelName", "Sixth").get()).isEmpty }
        assertEquals(550, main.viewModel.syncState.value)
    }

    @Test
    fun deletingAModelRemovesItAndItsCheckpointUnlessItIsTraining() {
        online()
        val user = TestApp.newUser()
        val id = userModel(user.uid, "Doomed")
        val job = db.collection("trainingJobs").document(user.uid + id)
        // A started job on the model is what blocks the first delete.
        TestApp.await(job.set(mapOf("jobStatus" to "started", "iterations" to 10L, "startingOnlineIterations" to 0L, "faceModelId" to id)))
        val main = startMain(user.uid)
        // A checkpoint and a face set are written where the delete is expected to remove them.
        val checkpoint = File(main.filesDir, "models/$id/dfsModel.ckpt").apply { parentFile!!.mkdirs(); writeText("ckpt") }
        val faceSet = File(main.filesDir, "faceSets/$id").apply { mkdirs(); File(this, "face_0.jpg").writeText("jpg") }
        pick(main, "Doomed")
        fun confirmDelete() {
            main.binding.deleteModelButton.performClick()
            ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        }
        confirmDelete()
        // While the job is started, the delete only shows "Training..." and the checkpoint stays.
        toast("Training...")
        assertTrue(checkpoint.exists())

        // Once the job has ended, the same delete removes the model document, the job document,
        // the checkpoint, the face-set file and the spinner entry, and it clears the selection.
        TestApp.await(job.update(mapOf("jobStatus" to "ended", "iterationTier" to 0L)))
        confirmDelete()
        toast("Model deleted")
        assertFalse(TestApp.await(db.collection("users/${user.uid}/faceModels").document(id).get()).exists())
        assertFalse(TestApp.await(job.get()).exists())
        assertFalse(checkpoint.exists())
        assertFalse(File(faceSet, "face_0.jpg").exists())
        assertFalse("Doomed" in spinnerItems(main.binding.modelSpinner))
        assertNull(main.viewModel.selectedFaceModel.value)
    }

    @Test
    fun editButtonOpensTheFaceSetEditorFetchingTheServerFaceSetFirst() {
        val user = TestApp.newUser()
        val local = userModel(user.uid, "Local")
        val remote = userModel(user.uid, "Remote")
        // a face set as the editor saves it: the save data of no faces
        val saved = "saved-" + UUID.randomUUID().toString().take(6)
        // Builds a face set with no faces through FaceSetUtils, then zips its faceSetData.txt as
        // the remote model's out.zip in Storage.
        FaceSetUtils.createFaceSetFolder(RuntimeEnvironment.getApplication(), saved, FaceModelSaveData(HashMap(), HashMap()))
        val data = File(RuntimeEnvironment.getApplication().filesDir, "faceSets/$saved/faceSetData.txt").readBytes()
        val zip = ByteArrayOutputStream().also { bytes ->
            ZipOutputStream(bytes).use { it.putNextEntry(ZipEntry("faceSetData.txt")); it.write(data); it.closeEntry() }
        }.toByteArray()
        storagePut("users/${user.uid}/faceModels/$remote/out.zip", zip)
        val main = startMain(user.uid)

        // On a Bluetooth-only network the edit button shows a string resource's toast and starts
        // nothing.
        network(NetworkCapabilities.TRANSPORT_BLUETOOTH)
        pick(main, "Local")
        main.binding.faceSetManagerEdit.performClick()
        toast(main.getString(2131886517))
        assertNull(shadowOf(main).nextStartedActivity)

        // On cellular the editor opens for the local model, which has no out.zip, with its id,
        // name and resolution 224 as extras.
        network(NetworkCapabilities.TRANSPORT_CELLULAR)
        main.binding.faceSetManagerEdit.performClick()
        TestApp.waitFor("editor") { shadowOf(main).peekNextStartedActivity() != null }
        var editor = shadowOf(main).nextStartedActivity
        assertEquals(FaceSetEditor::class.java.name, editor.component!!.className)
        assertEquals(local, editor.getStringExtra("faceModelId"))
        assertEquals("Local", editor.getStringExtra("faceModelName"))
        assertEquals(224, editor.getIntExtra("resolution", 0))

        pick(main, "Remote")
        main.binding.faceSetManagerEdit.performClick()
        TestApp.waitFor("editor") { shadowOf(main).peekNextStartedActivity() != null }
        editor = shadowOf(main).nextStartedActivity
        assertEquals(remote, editor.getStringExtra("faceModelId"))
        // For the remote model the zipped faceSetData.txt lands byte for byte in faceSets/<id>,
        // and syncedToServer_<id> is set.
        assertTrue(File(main.filesDir, "faceSets/$remote/faceSetData.txt").readBytes().contentEquals(data))
        assertTrue(main.viewModel.preferences.getBoolean("syncedToServer_$remote", false))
    }

    @Test
    fun menuOpensAnnouncementsAndUserIssuesAndSwitchesTheFrontEnd() {
        val user = TestApp.newUser()
        val main = startMain(user.uid)
        shadowOf(main).clickMenuItem(R.id.goToAnnounceFragment)
        assertEquals(AnnouncementActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        shadowOf(main).clickMenuItem(R.id.goToUserIssueActivity)
        assertEquals(UserIssueActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        // the list started from MainActivity's router hands the main screen's choice back to it
        val router = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val listIntent = Intent(router, V5TaskSelectionActivity::class.java)
        router.signInLauncher.launch(listIntent)
        val list = Robolectric.buildActivity(V5TaskSelectionActivity::class.java, shadowOf(router).nextStartedActivity).setup().get()
        val mainIntent = shadowOf(list).nextStartedActivity
        // alternateMode finishes the main screen with RESULT_OK. After the results are passed
        // along, the list finishes and the router starts StudioMasterActivity.
        shadowOf(main).clickMenuItem(R.id.alternateMode)
        assertTrue(main.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(main).resultCode)
        shadowOf(list).receiveResult(mainIntent, shadowOf(main).resultCode, shadowOf(main).resultIntent)
        assertTrue(list.isFinishing)
        shadowOf(router).receiveResult(listIntent, shadowOf(list).resultCode, shadowOf(list).resultIntent)
        TestApp.waitFor("studio") { shadowOf(router).peekNextStartedActivity() != null }
        assertEquals(StudioMasterActivity::class.java.name, shadowOf(router).nextStartedActivity.component!!.className)
    }

    @Test
    fun modelAndCheckpointDownloadIntoFilesModelsAndAreCheckedBySize() {
        val user = TestApp.newUser()
        // The model file is 3000 bytes of 1 and the checkpoint 1200 bytes of 2, so the two saved
        // files can be told apart by length.
        val fileName = liteModel(ByteArray(3000) { 1 })
        val id = userModel(user.uid, "Downloaded")
        storagePut("users/${user.uid}/faceModels/$id/dfsModel.ckpt", ByteArray(1200) { 2 })
        val main = startMain(user.uid)
        val model = pick(main, "Downloaded")
        val store = main.viewModel.modelStore
        val results = mutableListOf<Any?>()
        // The calls run in order inside one coroutine on the screen's scope, and each answer is
        // appended. The test waits at the line after for all five.
        main.lifecycleScope.launch {
            val modelDetails = main.viewModel.getModelDownloadDetails()!!
            results += modelDetails.downloadRequired
            results += store.downloadFile(modelDetails)
            // After a successful download the same details report that no download is needed,
            // which gives the false in the expected list.
            results += main.viewModel.getModelDownloadDetails()!!.downloadRequired
            val checkpoint = store.getCheckpointDownloadDetails(model, user.uid)!!
            results += store.downloadFile(checkpoint)
            // the object changes between the metadata and the transfer: the size check refuses it
            FirebaseStorage.getInstance().reference.child("users/${user.uid}/faceModels/$id/dfsModel.ckpt").putBytes(ByteArray(100)).await()
            results += store.downloadFile(checkpoint)
        }
        TestApp.waitFor("downloads") { results.size == 5 }
        assertEquals(listOf<Any?>(true, true, false, true, null), results)
        assertEquals(3000L, File(main.filesDir, "models/$fileName.tflite").length())
        // The checkpoint keeps the 1200 bytes of the earlier download after the refused one.
        assertEquals(1200L, File(main.filesDir, "models/$id/dfsModel.ckpt").length())
        assertEquals("Failed to download model. Failed to verify download", store.errorMessage.value)
    }
}
