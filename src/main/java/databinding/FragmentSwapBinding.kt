/*
 * View binding of the image-swap screens. V6SwapImageMainFragment.onCreateView fills the first
 * group from layout fragment_v6_swap_image_main (the picked image's options and preview, the tab
 * strip and pager of the online and device pages); V6SwapImageDeviceFragment builds the second
 * with bind from layout fragment_v6_swap_image_device (the picked and swapped images, the swap and
 * save buttons).
 */
package databinding

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewbinding.ViewBindings
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.zalnotor.dfstudio.R

class FragmentSwapBinding {

    // fragment_v6_swap_image_main
    lateinit var mainLayout: LinearLayout
    lateinit var loadingLayout: FrameLayout
    lateinit var loadingText: TextView
    lateinit var loadingImage: ImageView
    lateinit var addButton: FloatingActionButton
    lateinit var deleteButton: FloatingActionButton
    lateinit var tabLayout: TabLayout
    lateinit var viewPager: ViewPager2

    // fragment_v6_swap_image_device
    lateinit var root: View
    lateinit var imagePreview: ImageView
    lateinit var swapImage: ImageView
    lateinit var fabFirst: ExtendedFloatingActionButton
    lateinit var fabSecond: ExtendedFloatingActionButton

    companion object {
        @JvmStatic
        fun bind(view: View): FragmentSwapBinding {
            fun <T : View> find(id: Int): T = ViewBindings.findChildViewById<T>(view, id)
                ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))
            val binding = FragmentSwapBinding()
            binding.root = view
            binding.imagePreview = find(R.id.swap_image_device_input)
            binding.swapImage = find(R.id.swap_image_device_result)
            binding.fabFirst = find(R.id.swap_image_device_swap)
            binding.fabSecond = find(R.id.swap_image_device_save)
            return binding
        }
    }
}
