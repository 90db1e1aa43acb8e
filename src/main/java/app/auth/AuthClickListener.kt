/*
 * Handles four login-screen buttons on MainActivity, and the kind value fixed at construction
 * picks the action: 0 opens registration, 1 resends the verification email, 2 starts Google
 * sign-in and any other value signs in anonymously. Each branch reads the activity's binding,
 * launchers or sign-in client, so these must exist before a click arrives. Results come back
 * through the launchers or through listener objects attached to Firebase tasks.
 */
package app.auth

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import com.zalnotor.dfstudio.MainActivity
import com.zalnotor.dfstudio.UserRegister
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth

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
                val currentUser = instance.currentUser
                if (currentUser != null) {
                    // CompletionListener receives mode 0 plus the activity and this user, so the
                    // outcome of the send is handled there, not here.
                    currentUser.sendEmailVerification().addOnCompleteListener(CompletionListener(0, activity, currentUser))
                } else {
                    // With no signed-in user there is nobody to verify, so the verify button is
                    // hidden before the toast explains why.
                    activity.binding.loginContent.verifyButton.setVisibility(Button.GONE)
                    val message = "Please login first"
                    // 1 is the value of Toast.LENGTH_LONG.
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
                // Clearing focus and disabling both sign-in buttons keeps a second sign-in from
                // starting while the Google flow runs.
                activity.binding.loginContent.emailInput.clearFocus()
                activity.binding.loginContent.passwordInput.clearFocus()
                activity.binding.loginContent.loginButton.isEnabled = false
                activity.binding.loginContent.googleSignInButton.isEnabled = false
                activity.binding.loginContent.progressLayout.visibility = ConstraintLayout.VISIBLE
                activity.binding.loginContent.verifyButton.setVisibility(Button.GONE)

                val client = activity.signInClient
                val intent = client.signInIntent
                activity.secondLauncher.launch(intent)
            }
            else -> {
                val instance3 = FirebaseAuth.getInstance()
                activity.binding.loginContent.progressLayout.visibility = ConstraintLayout.VISIBLE
                val currentUser = instance3.currentUser
                val k = 0
                // Reuse the current session if it qualifies, otherwise sign in anew
                val task = if (currentUser != null && currentUser.isAnonymous) {
                    // The outer condition has already shown currentUser to be non-null and
                    // anonymous.
                    val f1 = instance3.currentUser!!
                    // An existing anonymous user is wrapped in an already-completed task so both
                    // paths reach the same listeners; a missing or non-anonymous user leads to a
                    // fresh anonymous sign-in.
                    Tasks.forResult<AuthResult>(AuthResult { f1 })
                } else {
                    instance3.signInAnonymously()
                }
                // StartupRouter with mode 1 goes to SuccessForwarder, which receives the task's
                // result; failures go to FailureHandler with the same index 0 held in k.
                val successCallback = StartupRouter(activity, 1)
                task.addOnSuccessListener(SuccessForwarder(k, (successCallback))).addOnFailureListener(FailureHandler(activity, k))
            }
        }
    }
}
