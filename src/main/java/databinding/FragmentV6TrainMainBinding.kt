/*
 * View binding of the V6 training page (layout fragment_v6_train_main), built by
 * V6TrainMainFragment.onCreateView: the tab strip and pager of the online and device training
 * pages, and the button row.
 */
package databinding

import android.view.View
import android.widget.Button
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout

class FragmentV6TrainMainBinding(
    @JvmField val root: ConstraintLayout,
    @JvmField val btnComplete2: View,
    @JvmField val layoutButtons: View,
    @JvmField val v3TrainingTabLayout: TabLayout,
    @JvmField val v3TrainingViewPager: ViewPager2,
    @JvmField val startButton: Button
)
