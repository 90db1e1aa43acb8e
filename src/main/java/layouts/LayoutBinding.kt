package layouts

import android.widget.Button
import android.widget.EditText
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.gms.common.SignInButton

/**
 * View binding of the sign-in content (content_login, included in activity_main), built by
 * MainActivity.onCreate with ViewBindings.findChildViewById.
 */
class LayoutBinding(
    @JvmField val registerButton: Button,
    @JvmField val verifyButton: Button,
    @JvmField val loginButton: Button,
    @JvmField val emailInput: EditText,
    @JvmField val passwordInput: EditText,
    @JvmField val progressLayout: ConstraintLayout,
    @JvmField val googleSignInButton: SignInButton
)
