package forms

import android.widget.Button
import android.widget.EditText
import androidx.constraintlayout.widget.ConstraintLayout

/**
 * View binding of activity_register, built by UserRegister.onCreate with
 * ViewBindings.findChildViewById.
 */
class RegisterBinding(
    @JvmField val root: ConstraintLayout,
    @JvmField val signUpButton: Button,
    @JvmField val emailInput: EditText,
    @JvmField val passwordInput: EditText,
    @JvmField val progressLayout: ConstraintLayout
)
