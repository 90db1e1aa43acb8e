package com.zalnotor.dfstudio.galberio0

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.viewpager2.widget.ViewPager2
import com.google.android.gms.ads.AdView
import com.google.android.material.tabs.TabLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.zalnotor.dfstudio.R
import com.zalnotor.dfstudio.TestApp
import com.zalnotor.dfstudio.jobs.StudioBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The studio screen itself: its tabs, the user document, the update card, the banner, the menu and back. */
@RunWith(RobolectricTestRunner::class)
class StudioTest {

    private val db get() = FirebaseFirestore.getInstance()

    @Test
    fun opensOnFourTabsWritesTheUserDocumentAndShowsTheBannerToAUserWithoutPurchases() {
        val studio = StudioBackend.signInToStudio(TestApp.newUser())
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        val tabs = studio.binding.tabLayout as TabLayout
        assertEquals(listOf("Swap", "Jobs", "Hub", "Store"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        val userDoc = db.collection("users").document(uid)
        TestApp.waitFor("the version written") { TestApp.await(userDoc.get()).get("currentVersionCode") != null }
        val doc = TestApp.await(userDoc.get())
        assertEquals(68L, doc.getLong("currentVersionCode"))
        assertTrue(doc.getString("fcmToken")!!.isNotEmpty())
        val banner = studio.binding.adView as AdView
        TestApp.waitFor("the banner") { banner.childCount > 0 }
        assertEquals(View.VISIBLE, banner.visibility)
        // application/dfstudio holds versionCode 68: no update card
        assertEquals(View.INVISIBLE, studio.binding.cardView.visibility)
    }

    @Test
    fun showsTheUpdateCardForANewerVersionAndNoBannerToAPayingUser() {
        val user = TestApp.newUser()
        TestApp.await(db.collection("users/${user.uid}/purchases").document("token1").set(mapOf("processed" to true)))
        val config = db.collection("application").document("dfstudio")
        TestApp.await(config.update(mapOf<String, Any>("versionCode" to 69L)))
        try {
            val studio = Robolectric.buildActivity(StudioMasterActivity::class.java,
                Intent(org.robolectric.RuntimeEnvironment.getApplication(), StudioMasterActivity::class.java)).setup().get()
            TestApp.waitFor("the update card") { studio.binding.cardView.visibility == View.VISIBLE }
            assertEquals(View.VISIBLE, studio.binding.container.visibility)
            studio.binding.button.performClick()
            val market = shadowOf(studio).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, market.action)
            assertTrue(market.data.toString().endsWith("details?id=" + studio.packageName))
            TestApp.waitFor("the banner hidden") { studio.binding.adView.visibility == View.GONE }
            assertEquals(0, (studio.binding.adView as ViewGroup).childCount)
        } finally {
            TestApp.await(config.update(mapOf<String, Any>("versionCode" to 68L)))
        }
    }

    @Test
    fun backGoesThroughTheTabsAndTheMenuLogsOut() {
        TestApp.newUser()
        val studio = Robolectric.buildActivity(StudioMasterActivity::class.java,
            Intent(org.robolectric.RuntimeEnvironment.getApplication(), StudioMasterActivity::class.java)).setup().get()
        val pager = studio.binding.viewPager as ViewPager2
        pager.currentItem = 2
        TestApp.waitFor("the Hub tab") { studio.adapter.fragments[2].view != null }
        studio.onBackPressedDispatcher.onBackPressed()
        assertEquals(0, pager.currentItem)
        // on the Swap tab, back first closes its open panel
        TestApp.waitFor("the Swap tab") { studio.adapter.fragments[0].view != null }
        val popup = studio.adapter.fragments[0].requireView().findViewById<View>(R.id.jobTypesPopup)
        popup.visibility = View.VISIBLE
        studio.onBackPressedDispatcher.onBackPressed()
        assertEquals(View.INVISIBLE, popup.visibility)
        assertTrue(!studio.isFinishing)

        shadowOf(studio).clickMenuItem(R.id.action_logout)
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertTrue(studio.isFinishing)
    }
}
