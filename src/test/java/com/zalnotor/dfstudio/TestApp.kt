package com.zalnotor.dfstudio

import android.app.Activity
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthBackend
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import functions.FunctionsServer
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files
import java.util.UUID

/** Runs the stand-ins for the tests and the start, and waits on the app's asynchronous work. */
object TestApp {

    /** A photo with one face: astronaut.png from Debian's python3-skimage, which .ci/run unpacks there. */
    val faceImage: File get() = File(System.getProperty("dfstudio.test.face") ?: "/usr/share/dfstudio-test/astronaut.png")

    /** Starts the cloud-functions stand-in; Storage goes to a new folder unless dfstudio.storage.dir names one. */
    fun startBackend() {
        // AndroidX keeps the first Application in a static, and Robolectric gives each test a new one
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        if (System.getProperty("dfstudio.storage.dir") == null) {
            System.setProperty("dfstudio.storage.dir", Files.createTempDirectory("dfstudio-storage").toString())
        }
        FunctionsServer.start()
    }

    /** Runs the main looper until the condition holds (background work lands there), failing after the timeout. */
    fun waitFor(what: String = "condition", timeoutMs: Long = 15_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    fun <T> await(task: Task<T>): T {
        waitFor("task") { task.isComplete }
        return task.result
    }

    /** Makes an account through the Auth stand-in, verified unless told otherwise, and leaves it signed in. */
    fun newUser(verified: Boolean = true, password: String = "secret123"): FirebaseUser {
        startBackend()
        val email = "user-${UUID.randomUUID().toString().take(8)}@example.com"
        val auth = FirebaseAuth.getInstance()
        val user = await(auth.createUserWithEmailAndPassword(email, password)).user!!
        if (verified) {
            await(user.sendEmailVerification())
            await(auth.applyActionCode(AuthBackend.lastVerificationCode(email)!!))
            await(user.reload())
        }
        return user
    }

    /** Sets fields of users/{uid}, as the backend would. */
    fun setUserFields(uid: String, vararg fields: Pair<String, Any?>) {
        await(FirebaseFirestore.getInstance().collection("users").document(uid).update(mapOf(*fields)))
    }

    /** Follows the activities that this one starts, as the system would, and returns the one on top. */
    fun followStarted(first: Activity, timeoutMs: Long = 5_000): Activity {
        var top = first
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            val next = shadowOf(top).nextStartedActivity
            if (next != null) {
                val cls = Class.forName(next.component!!.className).asSubclass(Activity::class.java)
                top = Robolectric.buildActivity(cls, next).setup().get()
                continue
            }
            Thread.sleep(20)
        }
        return top
    }
}
