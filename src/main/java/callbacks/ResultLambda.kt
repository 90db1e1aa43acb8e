/*
 * Result of an activity that V5TaskSelectionActivity started (kind 13: the V6 main screen). A
 * RESULT_OK result carries the front end to open next (launchVersion); the task list hands it
 * on to its own caller and closes. Any other result leaves the task list open.
 */
package callbacks

import android.app.Activity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import com.zalnotor.dfstudio.galberio1.v5.V5TaskSelectionActivity

class ResultLambda(val activity: V5TaskSelectionActivity, val kind: Int) : ActivityResultCallback<ActivityResult> {
    override fun onActivityResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            activity.setResult(Activity.RESULT_OK, result.data)
            activity.finish()
        }
    }
}
