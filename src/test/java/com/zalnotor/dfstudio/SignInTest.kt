/*
 * Drives the sign-in screen of MainActivity under Robolectric: it types into the bound fields,
 * taps the buttons, and checks which screen starts next, what is toasted and what stays in shared
 * preferences. Each test either signs out through startSignedOut or builds the activity while a
 * user from TestApp is signed in. It then reads the started intent through nextScreen. Results
 * from started screens are handed back with receiveResult, which drives the register flow, Google
 * sign-in and launchVersion switching. storedChoice reads the front-end choice kept under
 * startUpVersion2, and returns null when none is stored.
 */
package com.zalnotor.dfstudio

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.preference.PreferenceManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.firebase.auth.AuthBackend
import com.google.firebase.auth.FirebaseAuth
import com.zalnotor.dfstudio.galberio0.StudioMasterActivity
import com.zalnotor.dfstudio.galberio1.v5.V5TaskSelectionActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class SignInTest {

    /**
     * Read on each access, so it is the application Robolectric set up for the running test.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()

    private fun startSignedOut(): MainActivity {
        // Signing out first makes MainActivity show its login form instead of routing a user that
        // TestApp.newUser or an earlier step left signed in.
        FirebaseAuth.getInstance().signOut()
        // setup() takes the activity through create, start and resume, so the login views are
        // bound and any start-up routing has run before the test reads them.
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun signIn(main: MainActivity, email: String, password: String) {
        main.binding.loginContent.emailInput.setText(email)
        main.binding.loginContent.passwordInput.setText(password)
        // This only fills the fields and clicks, and the sign-in answer arrives later, so callers
        // wait on a toast or on nextScreen.
        main.binding.loginContent.loginButton.performClick()
    }

    private fun nextScreen(activity: Activity, what: String): Intent {
        // peek leaves the intent in place, so the condition holds once MainActivity has started
        // any activity.
        TestApp.waitFor(what) { shadowOf(activity).peekNextStartedActivity() != null }
        // nextStartedActivity removes the intent it returns, so a second call waits for a later
        // start instead of returning the same one.
        return shadowOf(activity).nextStartedActivity
    }

    /** The stand-in's SignInButton takes taps on its inner button, as the real one does. */
    private fun tapGoogleButton(main: MainActivity) {
        // Child 0 of the Google button's group is tapped. Asserting that it is enabled makes a
        // disabled button fail here instead of as a missing next screen.
        val button = (main.binding.loginContent.googleSignInButton as ViewGroup).getChildAt(0)
        assertTrue(button.isEnabled)
        button.performClick()
    }

    private fun storedChoice(): Boolean? {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // Returns null when the key was never written, so a test can tell no choice apart from a
        // stored false.
        return if (prefs.contains("startUpVersion2")) prefs.getBoolean("startUpVersion2", false) else null
    }

    @Test
    fun signInScreenFillsTheSavedEmailAndPassword() {
        // commit writes synchronously, so both values are in place before MainActivity reads them
        // while it is being built.
        context.getSharedPreferences("sharedPreferences", 0).edit()
            .putString("email", "saved@example.com").putString("password", "saved-secret").commit()
        val main = startSignedOut()
        assertEquals("saved@example.com", main.binding.loginContent.emailInput.text.toString())
        assertEquals("saved-secret", main.binding.loginContent.passwordInput.text.toString())
    }

    @Test
    fun aStoredFrontEndChoiceWinsOverTheSignUpVersion() {
        val old = TestApp.newUser()
        // Version code 40 on its own routes to the studio, as StartTest shows, so reaching the V5
        // list proves the stored true choice was used instead.
        TestApp.setUserFields(old.uid, "signUpVersionCode" to 40L)
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("startUpVersion2", true).commit()
        var main = startSignedOut()
        signIn(main, old.email!!, "secret123")
        assertEquals(V5TaskSelectionActivity::class.java.name, nextScreen(main, "the V5 list").component!!.className)
        // the email is kept for the next start, the password is not
        val saved = context.getSharedPreferences("sharedPreferences", 0)
        assertEquals(old.email, saved.getString("email", ""))
        assertFalse(saved.contains("password"))

        // a verified user still signed in is routed at start, without a click
        TestApp.newUser()
        // With the stored choice now false, start-up routing for the still signed-in new user goes
        // to the studio.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("startUpVersion2", false).commit()
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(StudioMasterActivity::class.java.name, nextScreen(main, "the studio").component!!.className)
    }

    @Test
    fun wrongPasswordUnverifiedEmailAndEmptyFieldsAreRefused() {
        val user = TestApp.newUser()
        var main = startSignedOut()
        signIn(main, user.email!!, "wrong-password")
        // A wrong password shows login_failed, leaves the login button usable and signs nobody in.
        TestApp.waitFor("the failure message") { ShadowToast.getTextOfLatestToast() == main.getString(R.string.login_failed) }
        assertTrue(main.binding.loginContent.loginButton.isEnabled)
        assertNull(FirebaseAuth.getInstance().currentUser)

        val unverified = TestApp.newUser(verified = false)
        main = startSignedOut()
        signIn(main, unverified.email!!, "secret123")
        TestApp.waitFor("the verify message") { ShadowToast.getTextOfLatestToast() == main.getString(R.string.login_verify_email) }
        // An unverified sign-in is refused with login_verify_email but shows the verify button, so
        // the mail can be resent.
        assertEquals(View.VISIBLE, main.binding.loginContent.verifyButton.visibility)
        assertNull(shadowOf(main).peekNextStartedActivity())
        // The unverified address must not become the remembered email, unlike after a successful
        // sign-in.
        assertNotEquals(unverified.email, context.getSharedPreferences("sharedPreferences", 0).getString("email", ""))

        main = startSignedOut()
        signIn(main, user.email!!, "")
        // The empty password is refused with literal toast text rather than a string resource, and
        // nothing is signed in or started.
        TestApp.waitFor("the empty-field message") { ShadowToast.getTextOfLatestToast() == "Please enter Email and Password" }
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertNull(shadowOf(main).peekNextStartedActivity())
    }

    @Test
    fun registeringMakesTheAccountMailsTheVerificationAndReturnsToSignIn() {
        // The backend is started before MainActivity is built, as in the other tests that create
        // accounts through the app rather than through newUser.
        TestApp.startBackend()
        val main = startSignedOut()
        main.binding.loginContent.registerButton.performClick()
        val registerIntent = nextScreen(main, "the register screen")
        assertEquals(UserRegister::class.java.name, registerIntent.component!!.className)

        val register = Robolectric.buildActivity(UserRegister::class.java, registerIntent).setup().get()
        val email = "new-${UUID.randomUUID().toString().take(8)}@example.com"
        register.binding.emailInput.setText(email)
        // A three-character password is refused with "Authentication failed.", and the sign-up
        // button and the register screen stay usable for a second try on the same screen.
        register.binding.passwordInput.setText("123")
        register.binding.signUpButton.performClick()
        TestApp.waitFor("the refusal") { ShadowToast.getTextOfLatestToast() == "Authentication failed." }
        assertTrue(register.binding.signUpButton.isEnabled)
        assertFalse(register.isFinishing)
        register.binding.passwordInput.setText("fresh-secret")
        register.binding.signUpButton.performClick()
        TestApp.waitFor("the register screen to close") { register.isFinishing }

        assertEquals(email, FirebaseAuth.getInstance().currentUser!!.email)
        // A non-null code shows that registration asked the backend to send a verification mail.
        assertNotNull(AuthBackend.lastVerificationCode(email))
        assertEquals(register.getString(R.string.registered), ShadowToast.getTextOfLatestToast())

        // Robolectric does not deliver the result on its own, so the register screen's result code
        // and intent are passed to MainActivity by hand.
        shadowOf(main).receiveResult(registerIntent, shadowOf(register).resultCode, shadowOf(register).resultIntent)
        // MainActivity fills in the new email from the result, leaves the password empty and
        // stores none, and shows the verify button because the account is unverified.
        TestApp.waitFor("the sign-in screen") { main.binding.loginContent.emailInput.text.toString() == email }
        assertEquals("", main.binding.loginContent.passwordInput.text.toString())
        assertFalse(context.getSharedPreferences("sharedPreferences", 0).contains("password"))
        assertEquals(View.VISIBLE, main.binding.loginContent.verifyButton.visibility)
    }

    @Test
    fun resendingTheVerificationMailSendsANewCode() {
        val user = TestApp.newUser(verified = false)
        // Built without signing out, so the unverified user from newUser is current and the verify
        // button shows at start.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, main.binding.loginContent.verifyButton.visibility)
        val before = AuthBackend.lastVerificationCode(user.email)
        main.binding.loginContent.verifyButton.performClick()
        TestApp.waitFor("the emailed message") { ShadowToast.getTextOfLatestToast() == "Emailed to " + user.email }
        // Each resend issues a fresh code, so the latest code differs from the one read before the
        // click.
        assertNotEquals(before, AuthBackend.lastVerificationCode(user.email))

        FirebaseAuth.getInstance().signOut()
        // With nobody signed in, the click toasts at once with no wait and hides the verify
        // button.
        main.binding.loginContent.verifyButton.performClick()
        assertEquals("Please login first", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, main.binding.loginContent.verifyButton.visibility)
    }

    @Test
    fun googleSignInRoutesTheGoogleAccount() {
        TestApp.startBackend()
        val main = startSignedOut()
        tapGoogleButton(main)
        val signInIntent = nextScreen(main, "the Google sign-in")
        // A cancelled result with no data is treated as a failure: authentication_failed is
        // toasted and the login button is usable again.
        shadowOf(main).receiveResult(signInIntent, Activity.RESULT_CANCELED, null)
        TestApp.waitFor("the failure message") { ShadowToast.getTextOfLatestToast() == main.getString(R.string.authentication_failed) }
        assertTrue(main.binding.loginContent.loginButton.isEnabled)

        val email = "google-${UUID.randomUUID().toString().take(8)}@example.com"
        tapGoogleButton(main)
        val again = nextScreen(main, "the Google sign-in")
        // The result carries only GoogleSignIn.EXTRA_EMAIL, and the account made from it is signed
        // in and routed to the V5 list.
        shadowOf(main).receiveResult(again, Activity.RESULT_OK, Intent().putExtra(GoogleSignIn.EXTRA_EMAIL, email))
        assertEquals(V5TaskSelectionActivity::class.java.name, nextScreen(main, "the V5 list").component!!.className)
        assertEquals(email, FirebaseAuth.getInstance().currentUser!!.email)
    }

    @Test
    fun theGuestButtonSignsInAnonymously() {
        TestApp.startBackend()
        val main = startSignedOut()
        // The view with id signOutButton is the one this test taps as the guest entry.
        main.findViewById<Button>(R.id.signOutButton).performClick()
        assertEquals(V5TaskSelectionActivity::class.java.name, nextScreen(main, "the V5 list").component!!.className)
        assertTrue(FirebaseAuth.getInstance().currentUser!!.isAnonymous)
    }

    @Test
    fun aReturnedLaunchVersionSwitchesTheFrontEnd() {
        val user = TestApp.newUser()
        val main = startSignedOut()
        signIn(main, user.email!!, "secret123")
        val v5 = nextScreen(main, "the V5 list")
        assertEquals(V5TaskSelectionActivity::class.java.name, v5.component!!.className)

        // launchVersion 1 returned from the V5 list starts the studio and stores false.
        shadowOf(main).receiveResult(v5, Activity.RESULT_OK, Intent().putExtra("launchVersion", 1))
        val studio = nextScreen(main, "the studio")
        assertEquals(StudioMasterActivity::class.java.name, studio.component!!.className)
        assertEquals(false, storedChoice())

        shadowOf(main).receiveResult(studio, Activity.RESULT_OK, Intent().putExtra("launchVersion", 2))
        assertEquals(V5TaskSelectionActivity::class.java.name, nextScreen(main, "the V5 list").component!!.className)
        assertEquals(true, storedChoice())

        // launchVersion 0 starts nothing and leaves the stored true choice unchanged, and
        // MainActivity stays open.
        shadowOf(main).receiveResult(v5, Activity.RESULT_OK, Intent().putExtra("launchVersion", 0))
        TestApp.waitFor { true }
        assertNull(shadowOf(main).peekNextStartedActivity())
        assertEquals(true, storedChoice())
        assertFalse(main.isFinishing)
    }
}
