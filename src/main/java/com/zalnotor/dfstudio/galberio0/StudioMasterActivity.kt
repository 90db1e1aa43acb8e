/*
 * Runs the main tabbed screen. onCreate binds the layout, checks the signed-in account, writes the
 * messaging token and version to the user's document, builds four pager tabs, and starts loading
 * the rewarded ad and the jobs. Reload results go to SessionCheckListener and
 * ActivityFailureListener, which either finish the activity or call back into loadAppConfig and
 * binding. binding must therefore be set before any of those callbacks can fire. The JobHandler
 * view model drives the progress bar and sends its job list to the jobs and home tabs.
 */
package com.zalnotor.dfstudio.galberio0

import android.app.AlertDialog
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.addCallback
import androidx.activity.viewModels
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.viewbinding.ViewBindings
import androidx.viewpager2.widget.ViewPager2
import com.zalnotor.dfstudio.R
import com.zalnotor.dfstudio.galberio0.tabs.Renrara
import com.zalnotor.dfstudio.galberio0.tabs.TabNavigationHome
import com.zalnotor.dfstudio.galberio0.tabs.JobsTabFragment
import com.zalnotor.dfstudio.galberio0.tabs.TabNavigationStore
import com.zalnotor.dfstudio.utils.JobHandler
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.messaging.FirebaseMessaging
import databinding.LayoutBinding
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class StudioMasterActivity : AppCompatActivity() {

    val tag = "StudioMasterActivity"
    lateinit var binding: LayoutBinding
    var rewardedAd: RewardedAd? = null

    var adUnitId: String = ""
    val maxRetries = 5
    val refreshInterval = 43200

    /**
     * Set to true just before RewardedAd.load is called in onCreate.
     */
    var isAdLoading = false
    var adsDisabled = false
    var adRetryCount = 0
    var appConfig: DocumentSnapshot? = null
    var registration: ListenerRegistration? = null
    lateinit var adapter: JobPagerAdapter
    var versionCode: Int? = null

    /**
     * viewModels() scopes this to the activity, so it survives configuration changes.
     */
    val viewModel: JobHandler by viewModels()

    /**
     * Called by SessionCheckListener only after a reloaded account is found verified.
     */
    fun loadAppConfig() {
        val docRef = FirebaseFirestore.getInstance().collection("application").document("dfstudio")
        docRef.get().addOnSuccessListener { StudioActivityAction(this, 0)(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Inflated with no parent so the root can go straight to setContentView below.
        val view = layoutInflater.inflate(R.layout.activity_studio_master, null, false)

        // Binds the layout's views; the first missing required view is reported by its resource name
        fun missingView(id: Int) = NullPointerException(
            "Missing required view with ID: " + view.resources.getResourceName(id)
        )

        // Each view is looked up by id, and a null result ends onCreate with the exception from
        // missingView. Views that are not kept in the binding are still checked for presence.
        val adView = ViewBindings.findChildViewById<View>(view, 2131296336) as AdView?
            ?: throw missingView(2131296336)
        val button = ViewBindings.findChildViewById<View>(view, 2131296418) as Button?
            ?: throw missingView(2131296418)
        val cardView = ViewBindings.findChildViewById<View>(view, 2131296459) as CardView?
            ?: throw missingView(2131296459)
        val layout = view as ConstraintLayout
        ViewBindings.findChildViewById<View>(view, 2131296878) as ImageView?
            ?: throw missingView(2131296878)
        ViewBindings.findChildViewById<View>(view, 2131297045) as ConstraintLayout?
            ?: throw missingView(2131297045)
        val container = ViewBindings.findChildViewById<View>(view, 2131297096) as ConstraintLayout?
            ?: throw missingView(2131297096)
        ViewBindings.findChildViewById<View>(view, 2131297145) as ProgressBar?
            ?: throw missingView(2131297145)
        val progressBar = ViewBindings.findChildViewById<View>(view, 2131297155) as ProgressBar?
            ?: throw missingView(2131297155)
        val tabLayout = ViewBindings.findChildViewById<View>(view, 2131297324) as TabLayout?
            ?: throw missingView(2131297324)
        ViewBindings.findChildViewById<View>(view, 2131297497) as TextView?
            ?: throw missingView(2131297497)
        val viewPager = ViewBindings.findChildViewById<View>(view, 2131297944) as ViewPager2?
            ?: throw missingView(2131297944)

        // Only the views used later are stored. ActivityFailureListener reads binding.adView, so
        // binding must be set before any Firebase callback runs.
        val newBinding = LayoutBinding()
        newBinding.adView = adView
        newBinding.button = button
        newBinding.cardView = cardView
        newBinding.container = container
        newBinding.progressBar = progressBar
        newBinding.tabLayout = tabLayout
        newBinding.viewPager = viewPager
        binding = newBinding
        setContentView(layout)

        // A null value counts as not loading. INVISIBLE keeps the bar's layout space.
        viewModel.isLoading.observe(this) { loading ->
            (binding.progressBar as ProgressBar).visibility =
                if (loading == true) View.VISIBLE else View.INVISIBLE
        }

        // Back from any tab other than the first returns to the first tab; back on the first tab
        // closes the Swap tab's open popup, or moves the task to the back when none is open.
        onBackPressedDispatcher.addCallback(this) {
            val pager = binding.viewPager as ViewPager2
            if (pager.currentItem != 0) {
                pager.currentItem = 0
            } else {
                StudioActivityAction(this@StudioMasterActivity, 2)(this)
            }
        }

        val user = FirebaseAuth.getInstance().currentUser
        val db = FirebaseFirestore.getInstance()

        // finish() does not stop onCreate, so the code below still runs after the error toast, and
        // later steps check user again.
        if (user != null) {
            // If the reload succeeds, SessionCheckListener with variant 1 checks verification. If
            // it fails, variant 2 of ActivityFailureListener shows Logged out and finishes.
            user.reload()
                .addOnSuccessListener(SessionCheckListener(user, this, 1))
                .addOnFailureListener(ActivityFailureListener(this, 2))
        } else {
            Toast.makeText(this, "Connection Error", Toast.LENGTH_SHORT).show()
            finish()
        }

        if (user != null) {
            val userDocRef = db.collection("users").document(user.uid)

            // Stores the messaging token and the app version on the user's document
            lifecycleScope.launch {
                // A failed token fetch becomes null instead of throwing out of the coroutine.
                val currentToken = try {
                    FirebaseMessaging.getInstance().token.await()
                } catch (e: Exception) {
                    null
                }
                // A null or empty token returns early, so neither field is written.
                if (currentToken.isNullOrEmpty()) return@launch
                getString(R.string.msg_token_fmt, currentToken)

                // await suspends until this write completes, so the version write below starts
                // only afterwards.
                try {
                userDocRef.update("fcmToken", currentToken)
                    .addOnFailureListener { }
                    .addOnSuccessListener { }
                    .await()

                userDocRef.update("currentVersionCode", 68)
                    .addOnFailureListener { }
                    .addOnSuccessListener { }
                    .await()
                } catch (e: Exception) {
                }
            }
        }

        MobileAds.initialize(this)

        // A failed purchase lookup falls back to loading the banner ad
        db.collection("users/${user?.uid}/purchases")
            .limit(1L)
            .get()
            .addOnSuccessListener { StudioActivityAction(this, 3)(it) }
            .addOnFailureListener(ActivityFailureListener(this, 0))

        // adUnitId must be set before RewardAd.load below uses it.
        adUnitId = getString(R.string.admob_dfs_unit)

        // Fragments are appended in tab order. Positions 0 to 3 must match the TabMediator labels
        // and the index casts further down.
        adapter = JobPagerAdapter(supportFragmentManager, lifecycle, 0)
        adapter.fragments = ArrayList()
        adapter.fragments.add(adapter.fragments.size, Renrara())
        adapter.fragments.add(adapter.fragments.size, JobsTabFragment())
        adapter.fragments.add(adapter.fragments.size, TabNavigationHome())
        adapter.fragments.add(adapter.fragments.size, TabNavigationStore())
        (binding.viewPager as ViewPager2).adapter = adapter
        (binding.tabLayout as TabLayout).visibility = View.VISIBLE
        (binding.progressBar as ProgressBar).visibility = View.INVISIBLE

        // Each position gets a label and an icon; a position outside 0 to 3 would get neither.
        TabLayoutMediator(binding.tabLayout as TabLayout, binding.viewPager as ViewPager2) { tab, position ->
            when (position) {
                0 -> {
                    tab.text = "Swap"
                    tab.icon = ResourcesCompat.getDrawable(
                        resources,
                        R.drawable.dfstudio_logo_f,
                        theme
                    )
                }

                1 -> {
                    tab.text = "Jobs"

                    tab.icon = ResourcesCompat.getDrawable(
                        resources,
                        R.drawable.ic_activity_cloud_24,
                        theme
                    )
                }

                2 -> {
                    tab.text = "Hub"

                    tab.icon = ResourcesCompat.getDrawable(
                        resources,
                        R.drawable.discord,
                        theme
                    )
                }

                3 -> {
                    tab.text = "Store"

                    tab.icon =
                        ResourcesCompat.getDrawable(resources, R.drawable.ic_wallet_24, theme)
                }
            }
        }.attach()

        (binding.tabLayout as TabLayout).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {}

            override fun onTabSelected(tab: TabLayout.Tab?) {}

            override fun onTabUnselected(tab: TabLayout.Tab?) {}
        })

        // These casts depend on the insertion order above; reordering the list makes them throw
        // ClassCastException.
        val store = adapter.fragments[3] as TabNavigationStore
        val homeTab = adapter.fragments[2] as TabNavigationHome
        val jobsTab = adapter.fragments[1] as JobsTabFragment
        val renrara = adapter.fragments[0] as Renrara

        isAdLoading = true
        // The Renrara tab is passed to the load callback.
        RewardedAd.load(this, adUnitId, AdRequest.Builder().build(), RewardAdLoadCallback(this, renrara))

        // loadJobs starts the fetch. Every active job the view model selects afterwards is tracked
        // by StudioJobCallback, which keeps the home, jobs and Renrara tabs up to date.
        viewModel.loadJobs()
        viewModel.getSelectedJob().observe(this) { job ->
            StudioJobCallback(this, homeTab, jobsTab, renrara, 0)(job)
        }

        // Announces the 2.0 release on every start
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Version 2.0 Update")
        builder.setMessage(getString(R.string.version_update_message))
        builder.setPositiveButton("Go 2.0", LaunchResultClickListener(this))
        builder.setNegativeButton(2131886133) { dialogInterface, _ -> dialogInterface.dismiss() }
        val dialog = builder.create()
        dialog.show()
        // window is nullable here; with no window, the dialog keeps its default background.
        dialog.window?.setBackgroundDrawableResource(2131099708)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Logout signs out, finishes the activity and returns true to mark the item handled.
        // Other items fall through to the default handling.
        if (item.itemId == R.id.action_logout) {
            val auth = FirebaseAuth.getInstance()
            auth.signOut(); finish(); return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()

        // Rechecked on every resume. A successful reload uses variant 0, and a failed reload uses
        // variant 1, which shows Logged out and finishes.
        val user = FirebaseAuth.getInstance().currentUser
        if (user != null) {
            user.reload()
                .addOnSuccessListener(SessionCheckListener(user, this, 0))
                .addOnFailureListener(ActivityFailureListener(this, 1))
        } else {
            Toast.makeText(this, "Logged out", Toast.LENGTH_SHORT).show()
            finish()
        }
    }
}
