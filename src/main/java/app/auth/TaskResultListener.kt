/*
 * Completes Play services tasks in one of two modes chosen by kind. Mode 0 finishes email sign-in:
 * on success it reloads the user and hands off to SaveCredentialsListener, and on any outcome it
 * re-enables the sign-in buttons and hides the progress overlay. Every other mode bridges a
 * finished storage task to a TaskCompletionSource. It runs a continuation on that task and ties
 * the returned task's success, failure and cancellation back to the source and a cancellation
 * token.
 */
package app.auth

import android.content.Context
import android.content.SharedPreferences
import android.widget.Button
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import com.zalnotor.dfstudio.MainActivity
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.RuntimeExecutionException
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.storage.StorageTask
import com.zalnotor.dfstudio.R
import relay.SuccessRelay

class TaskResultListener<T>(val owner: Any, val payload: Any, val extra: Any, val secret: Any, val kind: Int) : OnCompleteListener<T> {
    override fun onComplete(task: Task<T>) {
        when (kind) {
            0 -> {
                val activity = owner as MainActivity
                val email = extra as String
                val password = secret as String
                if (task.isSuccessful) {
                    // A successful task with a null result or null user falls through to the
                    // verify prompt instead of throwing.
                    val user: FirebaseUser? = (task.result as AuthResult?)?.user
                    if (user != null) {
                        user.reload().addOnCompleteListener(SaveCredentialsListener(user, payload as SharedPreferences, email, password, activity))
                    } else {
                        val message = activity.getString(R.string.login_verify_email)
                        Toast.makeText((activity as Context), message, Toast.LENGTH_SHORT).show()
                        activity.binding.loginContent.verifyButton.setVisibility(Button.VISIBLE)
                    }
                    // These lines run right after the reload starts, not when it ends, so the
                    // buttons are usable again while SaveCredentialsListener is still pending.
                    activity.binding.loginContent.loginButton.isEnabled = true
                    activity.binding.loginContent.googleSignInButton.isEnabled = true
                    activity.binding.loginContent.progressLayout.visibility = ConstraintLayout.INVISIBLE
                } else {
                    val failMessage = activity.getString(R.string.login_failed)
                    Toast.makeText((activity as Context), failMessage, Toast.LENGTH_SHORT).show()
                    // A failed sign-in hides the verify button, while the null-user case above
                    // shows it.
                    activity.binding.loginContent.verifyButton.setVisibility(Button.GONE)
                    activity.binding.loginContent.loginButton.isEnabled = true
                    activity.binding.loginContent.googleSignInButton.isEnabled = true
                    activity.binding.loginContent.progressLayout.visibility = ConstraintLayout.INVISIBLE
                }
            }
            else -> {
                // Runs the continuation on the finished storage task and forwards the outcome of its task
                val continuation = payload as Continuation<Any?, Any?>
                val result = extra as TaskCompletionSource<Any?>
                val storageTask = owner as StorageTask<*>
                val resolvedTask = try {
                    continuation.then(storageTask as Task<Any?>) as Task<Any?>?
                } catch (e: RuntimeExecutionException) {
                    val cause = e.cause
                    if (cause is Exception) {
                        result.setException(cause)
                    } else {
                        result.setException(e)
                    }
                    return
                } catch (e: Exception) {
                    result.setException(e)
                    return
                }
                // If the source has already finished, nothing more is attached, since a second
                // setException would throw IllegalStateException.
                if (!result.task.isComplete) {
                    // A continuation that returns null instead of a task fails the source with a
                    // NullPointerException.
                    if (resolvedTask == null) {
                        val cause = NullPointerException("Continuation returned null")
                        result.setException(cause)
                    } else {
                        val success = SuccessRelay(result, 2)
                        resolvedTask.addOnSuccessListener(success)

                        val failure = FailureHandler(result, 3)
                        resolvedTask.addOnFailureListener(failure)

                        val cancelToken = secret as CancellationTokenSource
                        // Cancelling the returned task cancels the token source, and with it any
                        // work that holds its token.
                        resolvedTask.addOnCanceledListener(cancelToken::cancel)
                    }
                }
            }
        }
    }
}
