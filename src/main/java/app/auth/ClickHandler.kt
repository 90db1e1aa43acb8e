/*
 * Dispatches clicks for several screens through one listener type. The type given to the
 * constructor picks the branch, and target is cast to the class that branch expects, so a
 * mismatched pair throws ClassCastException when clicked. Type 0 checks and submits the
 * registration form and hands the Firebase result to RegisterCallback with kind 0. Type 4 opens
 * the app's store page, type 5 flags a face selection, and the remaining types call members on
 * their targets.
 */
package app.auth

import N3.d_2
import N3.j
import N3.w_2
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import com.zalnotor.dfstudio.UserRegister
import com.zalnotor.dfstudio.galberio0.StudioMasterActivity
import com.zalnotor.dfstudio.galberio1.FaceAdapter
import com.zalnotor.dfstudio.galberio1.v5.V5TaskSelectionActivity
import com.google.android.material.datepicker.l_2
import com.google.firebase.auth.FirebaseAuth

class ClickHandler(private val target: Any, private val type: Int) : View.OnClickListener {

    override fun onClick(view: View?) {
        when (type) {
            0 -> (target as UserRegister).run {
                val email: String = binding.emailInput.text.toString()
                val password: String = binding.passwordInput.text.toString()

                // Both fields must be non-empty. Otherwise only a toast is shown and no account
                // request is sent.
                if (email != "" && password != "") {
                    // The keyboard is hidden through whichever view holds focus, and this step is
                    // skipped when no view is focused.
                    val focusedView = currentFocus
                    if (focusedView != null) {
                        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager

                        imm?.hideSoftInputFromWindow(
                            focusedView.windowToken, 0)
                    }

                    binding.emailInput.clearFocus()
                    binding.passwordInput.clearFocus()

                    // The progress layout and the disabled button stay as they are until
                    // RegisterCallback restores them after a failure.
                    binding.progressLayout.visibility = View.VISIBLE
                    binding.signUpButton.isEnabled = false

                    val auth = FirebaseAuth.getInstance()

                    // With the activity-scoped overload, the listener is removed when the activity
                    // stops.
                    auth.createUserWithEmailAndPassword(email, password)
                        .addOnCompleteListener(
                            this,
                            RegisterCallback(this, email, password, 0)
                        )
                } else
                    Toast.makeText(this,
                        "Please enter Email and Password",
                        Toast.LENGTH_SHORT).show()
            }

            1 -> (target as d_2).run {
                val editText = i
                if (editText != null) {
                    editText.text?.clear()
                    q()
                }
            }

            2 -> (target as j).u()

            3 -> (target as w_2).run {
                val editText = f
                if (editText != null) {
                    // The cursor position is saved before the transformation is swapped so it can
                    // be put back afterwards. It is restored only when non-negative, and the
                    // field's text switches between masked and shown on each click.
                    val selectionEnd = editText.selectionEnd
                    if (f != null && f.transformationMethod is PasswordTransformationMethod) {
                        f.transformationMethod = null
                    } else {
                        f.transformationMethod =
                            PasswordTransformationMethod.getInstance()
                    }
                    if (selectionEnd >= 0) {
                        f.setSelection(selectionEnd)
                    }
                    q()
                }
            }

            // The market URI targets the Play Store app. If no activity handles it, the
            // ActivityNotFoundException branch opens the web page for the same package name
            // instead.
            4 -> (target as StudioMasterActivity).run {
                packageName.let {
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$it")))
                    } catch (anfe: ActivityNotFoundException) {
                        startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$it"))
                        )
                    }
                }
            }

            // This only sets faceSelected on the adapter's activity, which must be a
            // V5TaskSelectionActivity.
            5 -> (target as FaceAdapter).run {
                (activity as V5TaskSelectionActivity).faceSelected.value = true
            }

            else -> (target as l_2).Y()
        }
    }
}
