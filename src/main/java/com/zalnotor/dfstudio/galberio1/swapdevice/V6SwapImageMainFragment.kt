/*
 * Builds the face-swap screen. The fragment inflates its layout, checks that every required child
 * view exists, and keeps the views it uses in a binding that later steps read. Once the view
 * exists, it shows the main layout, wires the add and delete buttons, and observes the user and
 * public face model lists of the view model shared with the activity. It then reads the user's
 * stored document asynchronously and uses the sign-up version to build a pager with one or two
 * child pages. An image picked through the result launcher is copied into the app's files by
 * ActivityResultSaver 2.
 */
package com.zalnotor.dfstudio.galberio1.swapdevice

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.viewbinding.ViewBindings
import androidx.viewpager2.widget.ViewPager2
import com.zalnotor.dfstudio.R
import com.zalnotor.dfstudio.galberio0.JobPagerAdapter
import com.zalnotor.dfstudio.galberio0.TabSelectedListener
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult as ResultContract
import app.auth.LiveDataObserver
import com.zalnotor.dfstudio.galberio1.FaceModel
import databinding.FragmentSwapBinding
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class V6SwapImageMainFragment : Fragment() {

    // viewModel
    val viewModel: V6DeepfakeStudio by activityViewModels()
    /**
     * Created only in setupViewPager, which runs after the user document has been read, so it
     * stays uninitialized until that read completes.
     */
    private lateinit var adapter: JobPagerAdapter
    /**
     * Assigned only by onCreateView, which runs before onViewCreated. Because it is lateinit,
     * reading it before then throws.
     */
    lateinit var binding: FragmentSwapBinding

    /**
     * Registered while the fragment is constructed, because a launcher must exist before the
     * fragment starts. A result with no Intent or no URI does nothing. Otherwise ActivityResultSaver
     * 2 copies the picked image into the app's files and publishes it.
     */
    val resultLauncher = registerForActivityResult(ResultContract()) { it ->
        it.data?.data?.let { uri ->
            ActivityResultSaver(2, this).onActivityResult(it)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_v6_swap_image_main, container, false)
        // id of the first required view that could not be found
        var missingId = 2131297245
        // Each lookup first updates missingId, so the exception below names the first view that is
        // absent. For example, if the first three views are found and the fourth is not, missingId
        // still holds the fourth id.
        val mainLayout = ViewBindings.findChildViewById<LinearLayout>(view, 2131297245)
        if (mainLayout != null) {
            missingId = 2131297247
            val loadingLayout = ViewBindings.findChildViewById<FrameLayout>(view, 2131297247)
            if (loadingLayout != null) {
                missingId = 2131297248
                val loadingText = ViewBindings.findChildViewById<TextView>(view, 2131297248)
                if (loadingText != null) {
                    missingId = 2131297249
                    val loadingImage = ViewBindings.findChildViewById<ImageView>(view, 2131297249)
                    if (loadingImage != null) {
                        missingId = 2131297313
                        val addButton = ViewBindings.findChildViewById<FloatingActionButton>(view, 2131297313)
                        if (addButton != null) {
                            missingId = 2131297550
                            // These three TextViews and the ScrollView below are only checked for
                            // presence and are never stored in the binding.
                            if (ViewBindings.findChildViewById<TextView>(view, 2131297550) != null) {
                                missingId = 2131297570
                                if (ViewBindings.findChildViewById<TextView>(view, 2131297570) != null) {
                                    missingId = 2131297587
                                    if (ViewBindings.findChildViewById<TextView>(view, 2131297587) != null) {
                                        missingId = 2131297875
                                        val deleteButton = ViewBindings.findChildViewById<FloatingActionButton>(view, 2131297875)
                                        if (deleteButton != null) {
                                            missingId = 2131297878
                                            if (ViewBindings.findChildViewById<ScrollView>(view, 2131297878) != null) {
                                                missingId = 2131297879
                                                val tabLayout = ViewBindings.findChildViewById<TabLayout>(view, 2131297879)
                                                if (tabLayout != null) {
                                                    missingId = 2131297880
                                                    val viewPager = ViewBindings.findChildViewById<ViewPager2>(view, 2131297880)
                                                    if (viewPager != null) {
                                                        // The inflated root itself is returned, cast to
                                                        // LinearLayout. The binding holds only the eight
                                                        // views used later.
                                                        val root = view as LinearLayout
                                                        val newBinding = FragmentSwapBinding()
                                                        newBinding.mainLayout = mainLayout
                                                        newBinding.loadingLayout = loadingLayout
                                                        newBinding.loadingText = loadingText
                                                        newBinding.loadingImage = loadingImage
                                                        newBinding.addButton = addButton
                                                        newBinding.deleteButton = deleteButton
                                                        newBinding.tabLayout = tabLayout
                                                        newBinding.viewPager = viewPager
                                                        binding = newBinding
                                                        return root
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when some lookup returned null. getResourceName turns the numeric id into a
        // readable resource name for the message.
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
    }

    //初始化视图
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The main content is shown and the loading overlay hidden before any data arrives.
        binding.mainLayout.visibility = View.VISIBLE
        binding.loadingLayout.visibility = View.GONE
        binding.deleteButton.setOnClickListener(V6SwapImageClickListener(this, 1))
        binding.addButton.setOnClickListener(V6SwapImageClickListener(this, 0))
        // The picked image (mode 0) and whether one is loaded (mode 1).
        viewModel.faceSetManager.downloadResult.observe(
            viewLifecycleOwner, Observer { it?.let { bitmap -> V6SwapImageObserver(this, 0).invoke(bitmap) } }
        )
        viewModel.faceSetManager.pendingJob.observe(viewLifecycleOwner, LiveDataObserver(V6SwapImageObserver(this, 1)))
        // Both lists feed the same handler, and null emissions are skipped. Observing with
        // viewLifecycleOwner detaches both observers when the view is destroyed.
        viewModel.userFaceModels.observe(
            viewLifecycleOwner, Observer {
                it?.let { nnIt ->
                    processFaceModelsChange(nnIt)
                }
            }
        )
        viewModel.publicFaceModels.observe(
            viewLifecycleOwner, Observer {
                it?.let { nnIt ->
                    processFaceModelsChange(nnIt)
                }
            }
        )
        // The pager is built only after this await returns, so no pages appear until the document
        // read finishes. If the read fails, await throws and setupViewPager is never called.
        lifecycleScope.launch {
            val userDoc = try {
                viewModel.userDocument.get().await()
            } catch (e: Exception) {
                return@launch
            }
            if (userDoc.exists()) {
                // a missing or unparsable value counts as an old sign-up version
                var signUpVersionCode = 0
                try {
                    signUpVersionCode = userDoc.get("signUpVersionCode").toString().toDouble().toInt()
                } catch (e: Exception) {
                }
                // A version of 65 or more, or a missing document, gets the single-page pager. An
                // older or unreadable version gets two pages; for example, 64 takes the else
                // branch and passes true.
                if (signUpVersionCode >= 65) {
                    setupViewPager(false)
                } else {
                    setupViewPager(true)
                }
            } else setupViewPager(false)
        }
    }

    //加载fragment
    private fun setupViewPager(hasLocalFaceDetector: Boolean) {
        adapter = JobPagerAdapter(childFragmentManager, lifecycle, 3)
        // The list starts empty on each call. Adding at the current size appends, so the online
        // page is always at index 0 and the device page, when present, at index 1. Both pages
        // receive param1 set to false.
        adapter.fragments = ArrayList()

        //联网人脸识别
        adapter.fragments.add(adapter.fragments.size, V6SwapImageOnlineFragment().apply {
            arguments = Bundle().apply { putBoolean("param1", false) }
        })

        if (hasLocalFaceDetector) {
            //本地人脸识别
            adapter.fragments.add(adapter.fragments.size, V6SwapImageDeviceFragment().apply {
                arguments = Bundle().apply { putBoolean("param1", false) }
            })
        } else {
            // With only one page, the tab strip is hidden, although the mediator below is still
            // attached to it.
            binding.tabLayout.visibility = View.GONE
        }

        binding.viewPager.adapter = adapter
        // attach runs after the adapter is set because TabLayoutMediator requires the pager to
        // already have an adapter when it attaches. setInlineLabel below places each tab's icon
        // beside its label rather than above it.
        TabLayoutMediator(binding.tabLayout, binding.viewPager, TabAndTokenHandler(hasLocalFaceDetector, this, 0)).attach()

        //设置选项卡样式
        binding.tabLayout.setInlineLabel(true)
        binding.tabLayout.addOnTabSelectedListener(TabSelectedListener(this, 3))
    }

    /**
     * The image pages read the selected face model when they act, so a changed model list needs
     * no redraw here.
     */
    private fun processFaceModelsChange(faceModels: List<FaceModel>) {
    }
}
