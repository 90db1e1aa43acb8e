/*
 * Handles results of activities launched from MainActivity, and the kind given to the constructor
 * picks one of four branches. Kind 0 reads an update status from the result. Kind 1 exchanges a
 * Google sign-in for a Firebase sign-in. Kind 2 refills the login fields once a Firebase user
 * exists, and any other kind handles the outcome of an app update. Every branch works only through
 * the activity's public state: updateStatus, updatePending and the login views in binding.
 */
package app.auth

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import com.zalnotor.dfstudio.MainActivity
import com.zalnotor.dfstudio.R
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.common.api.ApiException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider

class ActivityResultHandler(
    private val activity: MainActivity,
    private val kind: Int
) : ActivityResultCallback<ActivityResult> {

    override fun onActivityResult(result: ActivityResult) {
        when (kind) {
            // Only RESULT_OK results are read here. A result with data but no extra posts -1,
            // while a result with no data intent posts nothing.
            0 -> if (result.resultCode == Activity.RESULT_OK) {
                result.data?.getIntExtra("launchVersion", -1)?.let {
                    activity.updateStatus.value = it
                }
            }

            1 -> {
                // The returned task is read straight away with isSuccessful, with no completion
                // listener.
                val signInSuccessful = GoogleSignIn.getSignedInAccountFromIntent(result.data)

                if (signInSuccessful.isSuccessful) {
                    val account =
                        signInSuccessful.getResult(ApiException::class.java)!!
                    // The Google account's ID token becomes a Firebase credential, and
                    // TaskCompleteHandler with kind 0 receives the Firebase sign-in outcome.
                    val credential = GoogleAuthProvider.getCredential(account.idToken, null)

                    val mAuth = FirebaseAuth.getInstance()
                    mAuth.signInWithCredential(credential)
                        .addOnCompleteListener(TaskCompleteHandler(activity, 0))
                } else {
                    // Google sign-in failed: restore the login controls and report it
                    activity.binding.loginContent.loginButton.isEnabled = true
                    activity.binding.loginContent.googleSignInButton.isEnabled = true
                    activity.binding.loginContent.progressLayout.visibility = View.INVISIBLE
                    signInSuccessful.exception
                    Toast.makeText(
                        activity,
                        activity.getString(R.string.authentication_failed),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }

            2 -> {
                // Stored credentials fill the fields only when a Firebase user is signed in, with
                // empty strings for absent keys, and then the verify button is shown.
                if (FirebaseAuth.getInstance().currentUser != null) {
                    val preferences =
                        activity.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE)
                    activity.binding.loginContent.passwordInput
                        .setText(preferences.getString("password", ""), TextView.BufferType.EDITABLE)
                    activity.binding.loginContent.emailInput
                        .setText(preferences.getString("email", ""), TextView.BufferType.EDITABLE)
                    activity.binding.loginContent.verifyButton.visibility = View.VISIBLE
                }
            }

            else -> {
                // Any kind other than 0, 1 and 2 ends here. updatePending is cleared only on
                // RESULT_OK, so a failed update leaves it set.
                if (result.resultCode != Activity.RESULT_OK) {
                    Toast.makeText(activity, "App Update failed, please try again on the next app launch.", Toast.LENGTH_SHORT).show()
                } else {
                    activity.updatePending = false
                }
            }
        }
    }

}
