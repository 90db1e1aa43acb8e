/*
 * Serves as the success callback of a user reload in StudioMasterActivity and ignores the reload's
 * Void result. The variant only chooses between two branches that run the same check.
 */
package com.zalnotor.dfstudio.galberio0

import android.widget.Toast
import com.zalnotor.dfstudio.R
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.auth.FirebaseUser

// Closes the screen for an unverified account, otherwise loads the app settings
class SessionCheckListener(
    private val user: FirebaseUser,
    private val activity: StudioMasterActivity,
    private val variant: Int
) : OnSuccessListener<Void?> {

    override fun onSuccess(result: Void?) {
        // Variant 0 comes from onResume and any other value from onCreate. The branches are
        // identical, so the outcome does not depend on the variant.
        when (variant) {
            0 -> {
                if (!user.isEmailVerified) {
                    Toast.makeText(activity, activity.getString(R.string.prompt_login_required), Toast.LENGTH_SHORT).show()
                    activity.finish()
                } else {
                    activity.loadAppConfig()
                }
            }
            else -> {
                if (!user.isEmailVerified) {
                    Toast.makeText(activity, activity.getString(R.string.prompt_login_required), Toast.LENGTH_SHORT).show()
                    activity.finish()
                } else {
                    activity.loadAppConfig()
                }
            }
        }
    }
}
