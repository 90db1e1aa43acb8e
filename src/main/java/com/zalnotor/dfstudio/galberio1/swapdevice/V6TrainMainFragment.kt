/*
 * Builds a training screen that shows one or two child fragments in a ViewPager2, with a TabLayout
 * kept in step by a TabLayoutMediator. onCreateView inflates the layout, looks up each required
 * child view by ID and throws if any is missing, then stores the views in a binding that later
 * methods read. onViewCreated checks when the signed-in account was created and calls setupTabs
 * with or without the device page. setupTabs fills the pager adapter's fragment list, attaches it
 * to the pager and labels the tabs. The lifecycle runs onCreateView before onViewCreated and
 * onResume, so binding is always assigned before they use it.
 */
package com.zalnotor.dfstudio.galberio1.swapdevice

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.viewbinding.ViewBindings
import androidx.viewpager2.widget.ViewPager2
import com.zalnotor.dfstudio.R
import com.zalnotor.dfstudio.galberio0.JobPagerAdapter
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.google.firebase.auth.FirebaseAuth
import databinding.FragmentV6TrainMainBinding
import java.time.LocalDate
import java.time.ZoneId

class V6TrainMainFragment : Fragment() {

    /**
     * Scoped to the host activity, so other fragments of that activity get the same
     * V6DeepfakeStudio instance.
     */
    val viewModel: V6DeepfakeStudio by activityViewModels()
    /**
     * Assigned only in setupTabs; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var adapter: JobPagerAdapter
    lateinit var binding: FragmentV6TrainMainBinding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val view = inflater.inflate(R.layout.fragment_v6_train_main, container, false)
        val btnComplete2 = ViewBindings.findChildViewById<View>(view, R.id.btnComplete2)
            ?: throw NullPointerException("Missing required view with ID: ${view.resources.getResourceName(R.id.btnComplete2)}")
        val layoutButtons = ViewBindings.findChildViewById<View>(view, R.id.layoutButtons)
            ?: throw NullPointerException("Missing required view with ID: ${view.resources.getResourceName(R.id.layoutButtons)}")
        // The layout's root must be a ConstraintLayout; any other root type makes this cast throw
        // ClassCastException.
        val root = view as ConstraintLayout
        val scrollView = ViewBindings.findChildViewById<ScrollView>(view, R.id.scrollView)
            ?: throw NullPointerException("Missing required view with ID: ${view.resources.getResourceName(R.id.scrollView)}")
        val subtitleTitle = ViewBindings.findChildViewById<TextView>(view, R.id.subtitleTitle)
            ?: throw NullPointerException("Missing required view with ID: ${view.resources.getResourceName(R.id.subtitleTitle)}")
        val trainingTabs = ViewBindings.findChildViewById<TabLayout>(view, R.id.trainingTabs)
            ?: throw NullPointerException("Missing required view with ID: ${view.resources.getResourceName(R.id.trainingTabs)}")
        val trainingViewPager = ViewBindings.findChildViewById<ViewPager2>(view, R.id.trainingViewPager)
            ?: throw NullPointerException("Missing required view with ID: ${view.resources.getResourceName(R.id.trainingViewPager)}")
        val btnComplete = ViewBindings.findChildViewById<Button>(view, R.id.btnComplete)
            ?: throw NullPointerException("Missing required view with ID: ${view.resources.getResourceName(R.id.btnComplete)}")
        val relativeLayout = ViewBindings.findChildViewById<LinearLayout>(view, R.id.relativeLayout)
            ?: throw NullPointerException("Missing required view with ID: ${view.resources.getResourceName(R.id.relativeLayout)}")
        // Arguments are positional, so their order must match the binding constructor's
        // parameters.
        binding = FragmentV6TrainMainBinding(root, btnComplete2, layoutButtons, trainingTabs, trainingViewPager, btnComplete)
        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // Forces a new layout pass each time the fragment comes back to the foreground.
        binding.root.requestLayout()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Tying the observer to viewLifecycleOwner removes it when the view is destroyed, not when
        // the fragment is.
        viewModel.v6ModelTrainer.isTraining.observe(viewLifecycleOwner) {
        }

        // The device tab is only shown for accounts created on or after 2024-08-31
        FirebaseAuth.getInstance().currentUser?.let {
            // If metadata or the timestamp is null, this let yields null, so the run block below
            // still calls setupTabs(false).
            it.metadata?.creationTimestamp?.let {
                // The cutoff is the start of that day in the device's default time zone, so the
                // boundary moves with the device's zone setting. The creation time is in
                // milliseconds, the cutoff in seconds.
                if (it / 1000 < LocalDate.parse("2024-08-31").atStartOfDay(ZoneId.systemDefault()).toEpochSecond()) {
                    setupTabs(false)
                }
                else {
                    setupTabs(true)
                }
            }
        } ?: run {
            // Runs when no user is signed in, giving the online-only layout.
            setupTabs(false)
        }
    }

    fun setupTabs(include_device_tab: Boolean)
    {
        // Each call builds a new adapter and fragment list, replacing whatever the pager held
        // before.
        adapter = JobPagerAdapter(childFragmentManager, lifecycle, 5)
        adapter.fragments = ArrayList()

        val v6TrainOnlineFragment = V6TrainOnlineFragment().apply {
            arguments = Bundle().apply {
                putBoolean("param1", false)
            }
        }
        // Inserting at the current size appends, so the online fragment is always at position 0
        // and the device fragment, when added, at position 1.
        adapter.fragments.add(adapter.fragments.size, v6TrainOnlineFragment)

        val trainingTabs = binding.v3TrainingTabLayout

        if(include_device_tab) {
            val v6TrainDeviceFragment = V6TrainDeviceFragment().apply {
                arguments = Bundle().apply {
                    putBoolean("param1", false)
                }
            }
            adapter.fragments.add(adapter.fragments.size, v6TrainDeviceFragment)
        }
        else {
            // With a single page the tab strip is hidden, but the mediator below is still attached
            // to it.
            trainingTabs.visibility = View.GONE
        }

        val trainingViewPager = binding.v3TrainingViewPager
        // The adapter has to be set before attach(), which throws IllegalStateException when the
        // ViewPager2 has no adapter.
        trainingViewPager.adapter = adapter

        // Set up the TabLayoutMediator to handle tab selections
        TabLayoutMediator(trainingTabs, trainingViewPager) { tab, position ->
            if(include_device_tab) {
                // Positions follow the insertion order above: 0 is online, 1 is device.
                when (position) {
                    0 -> tab.text = getString(R.string.v6_online_mode_tab_name)
                    1 -> tab.text = getString(R.string.v6_device_mode_tab_name)
                    else -> tab.text = getString(R.string.v6_online_mode_tab_name)
                }
            }
            else {
                when (position) {
                    0 -> tab.text = getString(R.string.v6_online_mode_tab_name)
                    else -> tab.text = getString(R.string.v6_online_mode_tab_name)
                }
            }
        }.attach()

        // Places each tab's icon beside its text instead of above it.
        trainingTabs.isInlineLabel = true

        trainingTabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
            }
        })
    }
}
