/*
 * Shows a paged list of announcements from the Firestore "announcements" collection, ten at a time
 * and newest first, with pull-to-refresh and loading of more items when the list is scrolled to
 * the bottom. loadAnnouncements builds the query and passes the result to ActionCallback, which
 * fills the view model's list and sets its LiveData signals. The observers registered in onCreate
 * then call showList or stop the spinner with an error toast. hasMore is cleared at the start of
 * every load and set again only by the newItems observer, so no further page is requested until a
 * load has added items.
 */
package com.zalnotor.dfstudio.galberio1.announcementActivity

import android.os.Bundle
import android.view.View
import androidx.activity.viewModels
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.auth.LiveDataObserver
import com.zalnotor.dfstudio.R
import com.zalnotor.dfstudio.galberio1.userIssue.OnSuccessForwarder
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import androidx.appcompat.app.AppCompatActivity

class AnnouncementActivity : AppCompatActivity(), SwipeRefreshLayout.OnRefreshListener {
    private val vm: AnnouncementViewModel by viewModels()

    lateinit var swipeRefreshLayout: SwipeRefreshLayout

    /**
     * Read by the kind-0 ScrollListener; while false, reaching the bottom of the list starts no
     * request.
     */
    var hasMore = false

    fun loadAnnouncements(loadMore: Boolean) {
        hasMore = false
        swipeRefreshLayout.setRefreshing(true)

        val firebaseFirestore = FirebaseFirestore.getInstance()
        val announcements = firebaseFirestore.collection("announcements")

        var query = announcements.limit(10).orderBy("published", Query.Direction.DESCENDING)
        // When more items are requested and the list already holds some, the query continues after
        // the last one; otherwise the list is emptied so the load restarts from the newest item.
        val last = vm.announcements.value?.lastOrNull() as Announcement?
        if (loadMore && last != null) {
            query = query.startAfter(last.published)
        } else {
            vm.announcements.value?.clear()
            findViewById<RecyclerView>(R.id.message_list).adapter?.notifyDataSetChanged()
        }
        query.get().addOnSuccessListener(OnSuccessForwarder(ActionCallback(vm, 0))).addOnFailureListener {
            // The first outcome is reported through isEmpty and later ones through loadError; both
            // observers treat false as a connection error.
            if (vm.isEmpty.value == null) {
                vm.emptySignal.value = false
            } else {
                vm.loadErrorSignal.value = false
            }
        }
    }

    fun showList() {
        val recyclerView = findViewById<RecyclerView>(R.id.message_list)
        // The adapter and layout manager come from the view model, so after recreation the same
        // instances are attached again and no existing one is replaced.
        if (recyclerView.adapter == null) {
            recyclerView.adapter = vm.adapter
        }
        if (recyclerView.layoutManager == null) {
            recyclerView.layoutManager = vm.layoutManager
        }
        recyclerView.adapter?.notifyDataSetChanged()
        swipeRefreshLayout.setRefreshing(false)
    }

    override fun onRefresh() {
        // isEmpty is set by the first load's outcome (success or failure); until then that first
        // load is still running and shows the spinner itself.
        if (vm.isEmpty.value != null) {
            loadAnnouncements(false)
        }
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_announcement)
        setRequestedOrientation(1)
        setSupportActionBar(findViewById<View>(R.id.toolbar) as Toolbar)
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        swipeRefreshLayout = findViewById(R.id.swipe_container)
        swipeRefreshLayout.setOnRefreshListener(this)
        (findViewById<RecyclerView>(R.id.message_list)).addOnScrollListener(ScrollListener(this, 0))
        // The kinds 0, 1 and 2 select the isEmpty, loadError and newItems behaviour in
        // LoadResultCallback.
        vm.isEmpty.observe(this, LiveDataObserver(LoadResultCallback(this, 0)))
        vm.loadError.observe(this, LiveDataObserver(LoadResultCallback(this, 1)))
        vm.newItems.observe(this, LiveDataObserver(LoadResultCallback(this, 2)))
        loadAnnouncements(false)
    }

    override fun onDestroy() {
        // The layout manager lives in the view model; it is detached here so that the next
        // activity instance can attach it to its own list view.
        findViewById<RecyclerView>(R.id.message_list).layoutManager = null
        super.onDestroy()
    }
}
