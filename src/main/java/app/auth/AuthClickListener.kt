package app.auth

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import appcore.AppHandle
import authcore.SignInCallback
import authcore.UserTaskContinuation
import authuser.AuthSession
import authuser.SignInResult
import com.zalnotor.dfstudio.MainActivity
import com.zalnotor.dfstudio.UserRegister
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import signin.SignInIntents

class AuthClickListener(val activity: MainActivity, val kind: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        val activity = this.activity
        when (kind) {
            0 -> {
                val intent = Intent(activity, UserRegister::class.java)
                activity.thirdLauncher.launch(intent)
            }
            1 -> {
                val instance = FirebaseAuth.getInstance()
                val currentUser = instance.f
                if (currentUser != null) {
                    val app = AppHandle.byName((currentUser as AuthSession).appName)
                    val instance2 = FirebaseAuth.getInstance(app)
                    val continuation = UserTaskContinuation(currentUser, 0)
                    instance2.e(currentUser, false).continueWithTask(continuation).addOnCompleteListener(CreditsWatcher(0, activity, currentUser))
                } else {
                    activity.binding.loginContent.verificationButton.setVisibility(Button.GONE)
                    val message = "Please login first"
                    val length = 1
                    Toast.makeText((activity as Context), message, length).show()
                }
            }
            2 -> {
                val currentFocus = activity.currentFocus
                if (currentFocus != null) {
                    val systemService = (activity as Context).getSystemService("input_method")
                    (systemService as? InputMethodManager)?.hideSoftInputFromWindow(currentFocus.windowToken, 0)
                }
                activity.binding.loginContent.emailInput.clearFocus()
                activity.binding.loginContent.passwordInput.clearFocus()
                activity.binding.loginContent.loginButton.isEnabled = false
                activity.binding.loginContent.googleSignInButton.isEnabled = false
                activity.binding.loginContent.progressLayout.visibility = ConstraintLayout.VISIBLE
                activity.binding.loginContent.verificationButton.setVisibility(Button.GONE)

                val client = activity.signInClient!!
                val applicationContext = client.getApplicationContext()
                val ordinal = client.signInMode()
                val mode = ordinal - 1
                val intent = if (ordinal == 0) throw NullPointerException()
                else if (mode == 2) {
                    val apiOptions = client.apiOptions as GoogleSignInOptions
                    val os = arrayOf<Any>()
                    SignInIntents.logger.log("getFallbackSignInIntent()", *os)
                    val intent1 = SignInIntents.create(applicationContext, apiOptions)
                    val action = "com.google.android.gms.auth.APPAUTH_SIGN_IN"
                    intent1.action = action
                    intent1
                } else if (mode == 3) {
                    SignInIntents.create(applicationContext, client.apiOptions as GoogleSignInOptions)
                } else {
                    val apiOptions = client.apiOptions as GoogleSignInOptions
                    val os = arrayOf<Any>()
                    SignInIntents.logger.log("getNoImplementationSignInIntent()", *os)
                    val intent0 = SignInIntents.create(applicationContext, apiOptions)
                    val action = "com.google.android.gms.auth.NO_IMPL"
                    intent0.action = action
                    intent0
                }
                activity.secondLauncher.launch(intent)
            }
            else -> {
                val instance3 = FirebaseAuth.getInstance()
                activity.binding.loginContent.progressLayout.visibility = ConstraintLayout.VISIBLE
                val currentUser = instance3.f
                val k = 0
                // Reuse the current session if it qualifies, otherwise sign in anew
                val task = if (currentUser != null && currentUser.isGuest()) {
                    val f1 = (instance3.f as AuthSession).also { it.isNew = false }
                    Tasks.forResult<SignInResult>(SignInResult(f1))
                } else {
                    val callback = SignInCallback(instance3)
                    val authId = instance3.i
                    instance3.e.zza(instance3.a, callback, authId)
                }
                val successCallback = SuccessCallback(activity, 1)
                task.addOnSuccessListener(TaskFailureHandler(k, (successCallback))).addOnFailureListener(BackgroundObserver(activity, k))
            }
        }
    }
}
