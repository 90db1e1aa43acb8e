/*
 * Decides which screen to open after startup or sign-in, and the mode field picks what kind of
 * callback value it handles. Mode 0 takes an Int choice, stores it in the startUpVersion2 flag and
 * navigates. Mode 1 refreshes the user token. Any other mode reads signUpVersionCode from its
 * value, re-enables the buttons and hides the loading layout. Every route starts through
 * activity.signInLauncher, and a flag written by mode 0 takes priority over the version code in
 * later default-mode calls.
 */
package app.auth

import android.content.Intent
import android.view.View
import androidx.preference.PreferenceManager
import com.google.firebase.auth.AuthResult
import com.google.firebase.firestore.DocumentSnapshot
import com.zalnotor.dfstudio.MainActivity

class StartupRouter(
    val activity: MainActivity,
    val mode: Int
) : Function1<Any?, Unit> {

    override fun invoke(p1: Any?) {
        when (mode) {
            0 -> {
                // A null, or any value other than 1 or 2, leaves the flag unchanged and starts no
                // navigation.
                val isLatestData = p1 as Int?
                val intent = activity.signInLauncher

                if (isLatestData != null) {
                    // A value of 1 stores false and opens studioActivityClass, which is the same
                    // screen the default branch opens when the flag reads false.
                    if (isLatestData == 1) {
                        PreferenceManager.getDefaultSharedPreferences(activity)
                            .edit().putBoolean("startUpVersion2", false).apply()
                        val intent1 = Intent(activity, activity.studioActivityClass)
                        intent1.toString()
                        intent.launch(intent1)
                    } else if (isLatestData == 2) {
                        PreferenceManager.getDefaultSharedPreferences(activity)
                            .edit().putBoolean("startUpVersion2", true).apply()
                        val intent2 = Intent(activity, activity.otherActivityClass)
                        intent2.toString()
                        intent.launch(intent2)
                    }
                }
            }

            1 -> {
                val result = p1 as AuthResult
                activity.refreshUserToken()
            }

            else -> {
                val document = p1 as DocumentSnapshot
                val versionCodeFromFirebase = document.get("signUpVersionCode")

                val intent = activity.signInLauncher
                val otherIntent = Intent(activity, activity.otherActivityClass)

                // With no signUpVersionCode, only the loading layout is hidden; the buttons keep
                // their current state and otherActivityClass opens.
                if (versionCodeFromFirebase == null) {
                    activity.binding.loginContent.progressLayout.visibility = View.INVISIBLE
                    intent.launch(otherIntent)
                } else {
                    // The value goes through toString and then toInt, so any non-integer text
                    // throws NumberFormatException here.
                    val versionCode = versionCodeFromFirebase.toString().toInt()
                    val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
                    // Calling contains keeps "never stored" (null) apart from a stored false,
                    // because getBoolean alone would return the false default in both cases.
                    val isOldVersion = if (prefs.contains("startUpVersion2")) {
                        prefs.getBoolean("startUpVersion2", false)
                    } else null
                    activity.binding.loginContent.loginButton.isEnabled = true
                    activity.binding.loginContent.googleSignInButton.isEnabled = true
                    activity.binding.loginContent.progressLayout.visibility = View.INVISIBLE
                    val studioIntent = Intent(activity, activity.studioActivityClass)
                    if (isOldVersion == null) {
                        // No stored choice: a non-zero sign-up version code up to 43 opens the studio screen
                        if (versionCode != 0 && versionCode <= 43) {
                            // For example, a version code of 43 opens the studio screen, while 0
                            // or 44 falls through to otherActivityClass.
                            intent.launch(studioIntent)
                        } else {
                            intent.launch(otherIntent)
                        }
                    } else {
                        // A stored flag overrides the version code: true opens otherActivityClass
                        // and false opens the studio screen.
                        if (isOldVersion) {
                            intent.launch(otherIntent)
                        } else {
                            intent.launch(studioIntent)
                        }
                    }
                }
            }
        }
    }
}
