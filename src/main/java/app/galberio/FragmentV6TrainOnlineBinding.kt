/*
 * View binding of the V6 online training page (layout fragment_v6_train_online, 2131493091), built
 * by V6TrainOnlineFragment.onCreateView. The constructor takes the views in the order the fragment
 * passes them: the root, the credits text, the tier block with its six radios, the busy spinner,
 * the send button, the status text, the time-lapse header and image, the cancel button, the job's
 * progress bar and its log text.
 */
package app.galberio

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.TextView

class FragmentV6TrainOnlineBinding(
    @JvmField val root: LinearLayout,
    @JvmField val creditsText: TextView,
    @JvmField val trainingLayout: View,
    @JvmField val fs1TrainingRadioT0: RadioButton,
    @JvmField val fs1TrainingRadioT1: RadioButton,
    @JvmField val fs1TrainingRadioT2: RadioButton,
    @JvmField val fs1TrainingRadioT3: RadioButton,
    @JvmField val fs1TrainingRadioT4: RadioButton,
    @JvmField val fs1TrainingRadioT5: RadioButton,
    @JvmField val progressBar11: ProgressBar,
    @JvmField val sendTrainingRequest: Button,
    @JvmField val dfTrainingStatus: TextView,
    @JvmField val timeLapseHeader: TextView,
    @JvmField val timeLapsePlayer: ImageView,
    @JvmField val cancelButton: Button,
    @JvmField val trainingProgress: ProgressBar,
    @JvmField val trainingLog: TextView
)
