package app.auth

import android.content.Context
import android.content.SharedPreferences
import android.widget.Button
import android.widget.Toast
import authcore.UserSession
import authuser.AuthSession
import com.zalnotor.dfstudio.MainActivity
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

class SaveCredentialsListener(user: AuthSession, val prefs: SharedPreferences, val email: String, val password: String, val activity: MainActivity) : OnCompleteListener<Any> {
    val user: UserSession = user

    override fun onComplete(task: Task<Any>) {
        val savedEmail = email
        val savedPassword = password
        val host = activity
        if (task.isSuccessful) {
            if ((user as AuthSession).profile.verified) {
                val editorPrefs = prefs
                editorPrefs.edit().putString("email", savedEmail).apply()
                editorPrefs.edit().putString("password", savedPassword).apply()
                host.refreshUserToken()
            } else {
                val message = host.getString(2131886236)
                Toast.makeText((host as Context), message, Toast.LENGTH_SHORT).show()
                host.binding.loginContent.verificationButton.setVisibility(Button.VISIBLE)
            }
        } else {
            val message = host.getString(2131886236)
            Toast.makeText((host as Context), message, Toast.LENGTH_SHORT).show()
            host.binding.loginContent.verificationButton.setVisibility(Button.VISIBLE)
        }
    }
}
