/*
 * Handles the end of a user-profile reload after email sign-in. A verified user has the email
 * saved and any stored password removed before MainActivity refreshes the token; an unverified
 * user or a failed reload gets a prompt to verify and a visible verify button.
 */
package app.auth

import android.content.Context
import android.content.SharedPreferences
import android.widget.Button
import android.widget.Toast
import com.zalnotor.dfstudio.MainActivity
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseUser
import com.zalnotor.dfstudio.R

class SaveCredentialsListener(user: FirebaseUser, val prefs: SharedPreferences, val email: String, val password: String, val activity: MainActivity) : OnCompleteListener<Void> {
    val user: FirebaseUser = user

    override fun onComplete(task: Task<Void>) {
        val savedEmail = email
        val savedPassword = password
        val host = activity
        // The reload refreshes isEmailVerified from the server, so verifying after sign-in is
        // detected on the next attempt.
        if (task.isSuccessful) {
            if (user.isEmailVerified) {
                val editorPrefs = prefs
                editorPrefs.edit().putString("email", savedEmail).apply()
                editorPrefs.edit().remove("password").apply()
                host.refreshUserToken()
            } else {
                val message = host.getString(R.string.login_verify_email)
                Toast.makeText((host as Context), message, Toast.LENGTH_SHORT).show()
                host.binding.loginContent.verifyButton.setVisibility(Button.VISIBLE)
            }
        } else {
            val message = host.getString(R.string.login_verify_email)
            Toast.makeText((host as Context), message, Toast.LENGTH_SHORT).show()
            host.binding.loginContent.verifyButton.setVisibility(Button.VISIBLE)
        }
    }
}
