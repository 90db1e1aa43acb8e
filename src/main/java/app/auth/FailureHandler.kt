/*
 * Reacts to a failed Task by mode, and casts activity to the type that mode expects. Mode 0 hides
 * the loading layout and shows a short toast. Mode 1 passes the exception to a Glide data callback, and mode 2
 * updates the AnnouncementViewModel signals. Any other mode fails a TaskCompletionSource with the
 * same exception, so whoever waits on its task sees this error.
 */
package app.auth

import android.view.View
import android.widget.Toast
import com.bumptech.glide.load.data.DataFetcher
import com.zalnotor.dfstudio.MainActivity
import com.zalnotor.dfstudio.R
import com.zalnotor.dfstudio.galberio1.announcementActivity.AnnouncementViewModel
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.TaskCompletionSource

class FailureHandler(val activity: Any?, val mode: Int) :
    OnFailureListener {

    override fun onFailure(exception: Exception) {
        when (mode) {
            0 -> {
                val mainActivity = activity as MainActivity
                mainActivity.binding.loginContent.progressLayout.visibility = View.INVISIBLE
                Toast.makeText(
                    mainActivity.baseContext,
                    mainActivity.getString(R.string.login_failed),
                    Toast.LENGTH_SHORT
                ).show()
            }

            1 -> {
                (activity as DataFetcher.DataCallback<*>).onLoadFailed(exception)
            }

            2 -> {
                (activity as AnnouncementViewModel).newItemsSignal.setValue(true)
                // newItemsSignal is always set to true; if isEmpty holds no value yet, emptySignal
                // is set to false, otherwise loadErrorSignal is.
                if ((activity as AnnouncementViewModel).isEmpty.getValue() == null) {
                    (activity as AnnouncementViewModel).emptySignal.setValue(false)
                } else {
                    (activity as AnnouncementViewModel).loadErrorSignal.setValue(false)
                }
            }

            else -> {
                (activity as TaskCompletionSource<*>).setException(exception)
            }
        }
    }
}
