/*
 * Serves as the success callback of a user reload in StudioMasterActivity and ignores the reload's
 * Void result. The variant only chooses between two branches that run the same check.
 */
package com.zalnotor.dfstudio.galberio0

import android.widget.Toast
import session.AuthSession
import user.UserSession

// Closes the screen for an unverified account, otherwise loads the app settings
class SessionCheckListener(
    private val user: UserSession,
    private val activity: StudioMasterActivity,
    private val variant: Int
) : (Void?) -> Unit {

    override fun invoke(result: Void?) {
        // Variant 0 comes from onResume and any other value from onCreate. The branches are
        // identical, so the outcome does not depend on the variant.
        when (variant) {
            0 -> {
                if (!(user as AuthSession).info.verified) {
                    Toast.makeText(activity, activity.getString(R.string.prompt_login_required), Toast.LENGTH_SHORT).show()
                    activity.finish()
                } else {
                    activity.loadAppConfig()
                }
            }
            else -> {
                if (!(user as AuthSession).info.verified) {
                    Toast.makeText(activity, activity.getString(R.string.prompt_login_required), Toast.LENGTH_SHORT).show()
                    activity.finish()
                } else {
                    activity.loadAppConfig()
                }
            }
        }
    }
}
