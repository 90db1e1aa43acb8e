/*
 * The views of the studio screen (activity_studio_master) that StudioMasterActivity keeps after
 * checking each id: the banner ad, the update card with its button and overlay, the loading bar,
 * the tabs and the pager.
 */
package databinding

import android.view.View

class LayoutBinding {
    lateinit var adView: View
    lateinit var button: View
    lateinit var cardView: View
    lateinit var container: View
    lateinit var progressBar: View
    lateinit var tabLayout: View
    lateinit var viewPager: View
}
