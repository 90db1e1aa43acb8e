/*
 * View binding of the V6 device training page (layout fragment_v6_train_device), built by
 * V6TrainDeviceFragment.onCreateView: the status text, the progress bars, the batch-size spinner,
 * the epochs field, the start and stop buttons and the instruction text.
 */
package databinding

import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import com.google.android.material.floatingactionbutton.FloatingActionButton

class FragmentV6TrainDeviceBinding(
    @JvmField val root: LinearLayout,
    @JvmField val trainingProgress: TextView,
    @JvmField val progressBar: ProgressBar,
    @JvmField val spinner: Spinner,
    @JvmField val inputField: EditText,
    @JvmField val startButton: FloatingActionButton,
    @JvmField val stopButton: FloatingActionButton,
    @JvmField val sliderInstructions: TextView,
    @JvmField val timer: ImageView,
    @JvmField val stopwatch: ImageView,
    @JvmField val layout13: LinearLayout,
    @JvmField val trainingProgressBar: ProgressBar
)
