package com.zalnotor.dfstudio

import android.view.View
import com.google.firebase.auth.FirebaseAuth
import com.zalnotor.dfstudio.galberio0.StudioMasterActivity
import com.zalnotor.dfstudio.galberio1.v5.V5TaskSelectionActivity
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
        TestApp.setUserFields(user.uid, "signUpVersionCode" to 40L)
        var main = signInThroughTheScreen(user.email!!, "secret123")
        TestApp.waitFor("the studio") { shadowOf(main).peekNextStartedActivity() != null }
        assertEquals(StudioMasterActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        val newer = TestApp.newUser()
        main = signInThroughTheScreen(newer.email!!, "secret123")
        TestApp.waitFor("the V5 list") { shadowOf(main).peekNextStartedActivity() != null }
        assertEquals(V5TaskSelectionActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }
}
