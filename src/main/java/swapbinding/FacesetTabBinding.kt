/*
 * Binding of the video-swap screen (V6SwapMainFragment, layout fragment_v6_swap_main): the root, the
 * video panel, the scroll view and the Online/Device tabs with their pager.
 */
package swapbinding

import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import devicebinding.SwapDeviceBinding

class FacesetTabBinding(
    val root: LinearLayout,
    val deviceBinding: SwapDeviceBinding,
    val v6SwapMainScroll: ScrollView,
    val v6SwapMainTabLayout: TabLayout,
    val v6SwapMainViewpager: ViewPager2,
) {
    // The names SwapMainCallback, ButtonClickListener and ActivityResultSaver use for the video panel.
    val content get() = deviceBinding
    val cropVideoControls get() = deviceBinding
}
