/*
 * Chains the steps after an email sign-up. Kind 0 receives the account-creation result and, on
 * success, sends a verification mail whose result comes back to a new RegisterCallback with kind
 * 1. Kind 1 stores the email, removes any stored password, reports success and finishes the
 * register screen. On either failure, the progress layout is hidden and the sign-up button is
 * enabled again so the form can be sent again.
 */
package app.auth

import android.content.Context
import android.view.View
import android.widget.Toast
import com.zalnotor.dfstudio.R
import com.zalnotor.dfstudio.UserRegister
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult

class RegisterCallback<T>(
    private val register: UserRegister,
    private val enteredEmail: String,
    private val enteredPassword: String,
    private val kind: Int
) : OnCompleteListener<T> {

    override fun onComplete(task: Task<T>) {
        when (kind) {
            0 -> if (task.isSuccessful) {
                // Here the task result is cast to AuthResult, so kind 0 must only be attached to
                // an AuthResult task.
                val user = (task.result!! as AuthResult).user!!
                // Account created: send the verification mail
                user.sendEmailVerification()
                    .addOnCompleteListener(RegisterCallback(register, enteredEmail, enteredPassword, 1))
            } else {
                // If registration fails, display a message to the user.
                task.exception
                Toast.makeText(register, "Authentication failed.",
                    Toast.LENGTH_SHORT).show()

                register.binding.run {
                    progressLayout.visibility = View.INVISIBLE
                    signUpButton.isEnabled = true
                }
            }

            else -> if (task.isSuccessful) {
                val preferences =
                    register.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE)
                preferences.edit().putString("email", enteredEmail).apply()
                preferences.edit().remove("password").apply()

                Toast.makeText(register, register.getString(R.string.registered), Toast.LENGTH_SHORT).show()

                register.finish()
            } else {
                register.binding.run {
                    progressLayout.visibility = View.INVISIBLE
                    signUpButton.isEnabled = true
                }
            }
        }
    }
}
