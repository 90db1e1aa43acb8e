package com.zalnotor.dfstudio.jobs

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.storage.FirebaseStorage
import com.zalnotor.dfstudio.MainActivity
import com.zalnotor.dfstudio.TestApp
import com.zalnotor.dfstudio.galberio0.StudioMasterActivity
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream

/** What the backend and the render farm write for the studio's tests, and the studio opened as the app opens it (or reached by signing in). */
object StudioBackend {
    private val db get() = FirebaseFirestore.getInstance()
    val now get() = System.currentTimeMillis() / 1000

    /** users/{uid}/jobs/{id} with the fields createJob writes, then the farm's changes in fields. */
    fun job(uid: String, id: String, vararg fields: Pair<String, Any?>) {
        val doc = hashMapOf<String, Any?>(
            "jobId" to id, "userId" to uid, "jobType" to "galberio", "uploadType" to "singleImage",
            "createdFromAd" to false, "jobStatus" to "not_started", "createdTime" to now, "queuedTime" to 0L,
            "startedTime" to 0L, "endedTime" to 0L, "errorMsg" to "", "facesetId" to "", "facesetName" to "",
            "multipleImageCount" to 0L, "sourceImageUserDevicePath" to "", "sourceVideoUserDevicePath" to "",
            "sourceMultipleImageUserDevicePath" to ArrayList<String>(), "videoName" to ""
        )
        doc.putAll(fields)
        TestApp.await(db.collection("users/$uid/jobs").document(id).set(doc))
    }

    fun update(path: String, vararg fields: Pair<String, Any?>) {
        TestApp.await(db.document(path).set(mapOf(*fields), SetOptions.merge()))
    }

    fun putFile(path: String, bytes: ByteArray) {
        TestApp.await(FirebaseStorage.getInstance().reference.child(path).putBytes(bytes))
    }

    fun jpeg(width: Int, height: Int, color: Int = Color.BLUE): ByteArray {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(color)
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
    }

    /** Signs the user in through the sign-in screen (an account from before version 44) and follows it to the studio. */
    fun signInToStudio(user: FirebaseUser): StudioMasterActivity {
        TestApp.setUserFields(user.uid, "signUpVersionCode" to 40L)
        FirebaseAuth.getInstance().signOut()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.binding.loginContent.emailInput.setText(user.email)
        main.binding.loginContent.passwordInput.setText("secret123")
        main.binding.loginContent.loginButton.performClick()
        TestApp.waitFor("the studio") { shadowOf(main).peekNextStartedActivity() != null }
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(StudioMasterActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(StudioMasterActivity::class.java, intent).setup().get()
    }

    /** The studio as MainActivity starts it, on the given tab of its pager. */
    fun openStudio(tab: Int): Pair<StudioMasterActivity, Fragment> {
        val app = RuntimeEnvironment.getApplication()
        val studio = Robolectric.buildActivity(StudioMasterActivity::class.java, Intent(app, StudioMasterActivity::class.java)).setup().get()
        (studio.binding.viewPager as ViewPager2).currentItem = tab
        val fragment = studio.adapter.fragments[tab]
        TestApp.waitFor("tab $tab") { fragment.view != null }
        return studio to fragment
    }
}

/**
 * The device's media store as the app's Downloads saves reach it: each insert is a row with its
 * values and a file the app writes through openOutputStream. (Robolectric's own fake media
 * provider refuses a video under Download/, which Android's MediaStore.Downloads accepts.)
 */
class DownloadsStore : android.content.ContentProvider() {
    val rows = mutableListOf<android.content.ContentValues>()
    val files = mutableListOf<java.io.File>()

    override fun onCreate() = true
    override fun insert(uri: android.net.Uri, values: android.content.ContentValues?): android.net.Uri {
        rows += android.content.ContentValues(values)
        files += java.io.File.createTempFile("download", null)
        return android.content.ContentUris.withAppendedId(uri, rows.size.toLong())
    }
    override fun openFile(uri: android.net.Uri, mode: String): android.os.ParcelFileDescriptor =
        android.os.ParcelFileDescriptor.open(files[android.content.ContentUris.parseId(uri).toInt() - 1], android.os.ParcelFileDescriptor.parseMode(mode))
    override fun query(uri: android.net.Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): android.database.Cursor? = null
    override fun getType(uri: android.net.Uri): String? = null
    override fun update(uri: android.net.Uri, v: android.content.ContentValues?, s: String?, a: Array<String>?) = 0
    override fun delete(uri: android.net.Uri, s: String?, a: Array<String>?) = 0

    companion object {
        fun install(): DownloadsStore =
            org.robolectric.Robolectric.buildContentProvider(DownloadsStore::class.java).create(android.provider.MediaStore.AUTHORITY).get()
    }
}
