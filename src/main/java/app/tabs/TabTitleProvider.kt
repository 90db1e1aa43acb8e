package app.tabs

import android.widget.Toast
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.google.firebase.storage.StreamDownloadTask
import com.zalnotor.dfstudio.galberio0.tabs.TabNavigationHome
import com.zalnotor.dfstudio.utils.JobHandler
import java.io.InputStream
import java.io.OutputStream

/**
 * One class for several small callbacks, chosen by kind: 7 titles the job setup tabs by job type
 * (first = jobType); 8, 9 and 11 copy a Storage download stream into the OutputStream in second
 * (first is the adapter, popup or fragment that started it); 10 is the Hub tab's pull to refresh
 * (first = TabNavigationHome).
 */
class TabTitleProvider(
    private val kind: Int,
    private val first: Any?,
    private val second: Any?
) : StreamDownloadTask.StreamProcessor, SwipeRefreshLayout.OnRefreshListener,
    TabLayoutMediator.TabConfigurationStrategy {

    override fun doInBackground(state: StreamDownloadTask.TaskSnapshot, stream: InputStream) {
        val outputStream = second as OutputStream
        try {
            outputStream.use { out ->
                val buffer = ByteArray(4096)
                while (true) {
                    val read = stream.read(buffer)
                    if (read == -1) break
                    out.write(buffer, 0, read)
                }
                out.flush()
            }
        } finally {
            stream.close()
        }
    }

    override fun onRefresh() {
        val home = first as TabNavigationHome
        home.viewModel.value.loadJobs()
        home.initData()
        Toast.makeText(home.requireContext(), "Refreshed", Toast.LENGTH_SHORT).show()
        home.binding.swipeRefreshLayout.isRefreshing = false
    }

    override fun onConfigureTab(tab: TabLayout.Tab, position: Int) {
        val jobType = first as String?
        tab.text = when (jobType) {
            "galberio" -> when (position) {
                0 -> "Upload"
                1 -> "Faceset"
                2 -> "Submit"
                else -> "Tab ${position + 1}"
            }
            "upscale" -> when (position) {
                0 -> "Upload"
                1 -> "Upscale Options"
                2 -> "Submit"
                else -> "Tab ${position + 1}"
            }
            else -> ""
        }
    }
}
