/*
 * Checks start-up routing after a normal sign-in. signInThroughTheScreen signs out, builds
 * MainActivity, confirms the login button is shown and submits the credentials, and the test then
 * reads which activity MainActivity starts.
 */
package com.zalnotor.dfstudio

import android.view.View
import com.google.firebase.auth.FirebaseAuth
import com.zalnotor.dfstudio.galberio0.StudioMasterActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {

    private fun signInThroughTheScreen(email: String, password: String): MainActivity {
        FirebaseAuth.getInstance().signOut()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, main.binding.loginContent.loginButton.visibility)
        main.binding.loginContent.emailInput.setText(email)
        main.binding.loginContent.passwordInput.setText(password)
        main.binding.loginContent.loginButton.performClick()
        return main
    }

    @Test
    fun verifiedUserGoesOnToTheScreenThatTheVersionCodeChooses() {
        val user = TestApp.newUser()
        // A signUpVersionCode of 40, with no stored front-end choice, sends the user to
        // StudioMasterActivity.
        TestApp.setUserFields(user.uid, "signUpVersionCode" to 40L)
        val main = signInThroughTheScreen(user.email!!, "secret123")
        // The start follows the asynchronous sign-in answer, so the test waits for it before
        // taking the intent.
        TestApp.waitFor("the studio") { shadowOf(main).peekNextStartedActivity() != null }
        assertEquals(StudioMasterActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }
}
