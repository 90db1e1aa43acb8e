/*
 * Plays two roles chosen by the constructor. Built with a g4.b_2, it is mode 3 and serves then, a
 * Continuation that returns a finished task carrying either the cached App Check token or a fixed
 * placeholder with an error. Built with a fragment and mode 0 to 2, it serves b, which picks a
 * drawable and a title for each tab position. Each method casts target to the type it needs, so it
 * must be called only on instances built for that role.
 */
package com.zalnotor.dfstudio.galberio1.swapdevice

import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.zalnotor.dfstudio.R
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException

class TabAndTokenHandler : TabLayoutMediator.TabConfigurationStrategy, Continuation<Any?, Any?> {

    /**
     * Either a g4.b_2 or, passed as h0.v_2, one of the three fragments cast in b.
     */
    val target: Any
    // 0..2: tab setup for the owning fragment, 3: App Check token continuation
    val mode: Int
    /**
     * In then, true bypasses the cached token; in b, true adds the icon and title of the second
     * tab.
     */
    val flag: Boolean

    constructor(target: g4.b_2, flag: Boolean) {
        this.mode = 3
        this.flag = flag
        this.target = target
    }

    /**
     * mode is stored as given: 0 picks the image swap fragment branch in b, 1 the video swap
     * branch, and any other value the training branch.
     */
    constructor(flag: Boolean, target: Fragment, mode: Int) {
        this.mode = mode
        this.flag = flag
        this.target = target
    }

    /**
     * The result depends on flag, on appCheck.j and on the current time.
     */
    override fun then(task: Task<Any?>): Any? {
        val appCheck = target as g4.b_2
        val cachedToken = appCheck.j
        val a_token: String?

        // reuse the cached token while it stays valid for more than five minutes
        if (!flag && cachedToken != null && ((cachedToken.a + cachedToken.b) - System.currentTimeMillis() > 300000)) {
            com.google.android.gms.common.internal.Q_2.i(cachedToken)
            // For example, when cachedToken.a + cachedToken.b exceeds the current time by 400000
            // ms, c is returned with a null error. At 200000 ms, or whenever flag is true, control
            // falls through.
            a_token = cachedToken.c as String?
            return Tasks.forResult(g4.a_2(a_token, null))
        }

        // Every path that does not reuse the cache returns a completed, successful task whose
        // value pairs the fixed string below with this exception, so the error travels inside the
        // value rather than as a failed task.
        val exception = FirebaseException("No AppCheckProvider installed.")
        a_token = "eyJlcnJvciI6IlVOS05PV05fRVJST1IifQ=="
        return Tasks.forResult(g4.a_2(a_token, exception))
    }

    /**
     * Titles come from the fragment's string resources for positions 0 and 1; otherwise they read
     * "Tab " plus position + 1, so position 2 gives "Tab 3".
     */
    override fun onConfigureTab(tab: TabLayout.Tab, position: Int) {
        when (mode) {
            0 -> {
                val context = target as V6SwapImageMainFragment
                // With flag true, position 0 gets ic_loadimage with slotImage and position 1 gets
                // ic_library with myFaceSets; higher positions get a null drawable.
                if (flag) {
                    var drawable: Drawable? = null
                    when (position) {
                        0 -> {
                            drawable = ContextCompat.getDrawable(context.R(), R.drawable.ic_loadimage)
                        }
                        1 -> {
                            drawable = ContextCompat.getDrawable(context.R(), R.drawable.ic_library)
                        }
                    }
                    tab.a(drawable)
                    tab.b(
                        when (position) {
                            0 -> context.r(R.string.slotImage)
                            1 -> context.r(R.string.myFaceSets)
                            else -> "Tab ${(position + 1)}"
                        }
                    )
                } else {
                    // With flag false, only position 0 gets a drawable and the slotImage title, so
                    // position 1 becomes "Tab 2" with no drawable.
                    val icon = if (position == 0) {
                        ContextCompat.getDrawable(context.R(), R.drawable.ic_loadimage)
                    } else {
                        null
                    }
                    val title = if (position == 0) {
                        context.r(R.string.slotImage)
                    } else {
                        "Tab ${(position + 1)}"
                    }
                    tab.a(icon)
                    tab.b(title)
                }
            }
            // Applies the same rules as mode 0 to a V6SwapMainFragment.
            1 -> {
                val context = target as V6SwapMainFragment
                if (flag) {
                    var drawable: Drawable? = null
                    when (position) {
                        0 -> {
                            drawable = ContextCompat.getDrawable(context.R(), R.drawable.ic_loadimage)
                        }
                        1 -> {
                            drawable = ContextCompat.getDrawable(context.R(), R.drawable.ic_library)
                        }
                    }
                    tab.a(drawable)
                    tab.b(
                        when (position) {
                            0 -> context.r(R.string.slotImage)
                            1 -> context.r(R.string.myFaceSets)
                            else -> "Tab ${(position + 1)}"
                        }
                    )
                } else {
                    val icon = if (position == 0) {
                        ContextCompat.getDrawable(context.R(), R.drawable.ic_loadimage)
                    } else {
                        null
                    }
                    val title = if (position == 0) {
                        context.r(R.string.slotImage)
                    } else {
                        "Tab ${(position + 1)}"
                    }
                    tab.a(icon)
                    tab.b(title)
                }
            }
            else -> {
                // Any mode other than 0 or 1, mode 3 included, reaches this branch and needs
                // target to be a V6TrainMainFragment.
                val context = target as V6TrainMainFragment
                if (flag) {
                    var drawable: Drawable? = null
                    when (position) {
                        0 -> {
                            drawable = ContextCompat.getDrawable(context.R(), R.drawable.ic_loadimage)
                        }
                        1 -> {
                            drawable = ContextCompat.getDrawable(context.R(), R.drawable.ic_library)
                        }
                    }
                    tab.a(drawable)
                    tab.b(
                        when (position) {
                            0 -> context.r(R.string.slotImage)
                            1 -> context.r(R.string.myFaceSets)
                            else -> "Tab ${(position + 1)}"
                        }
                    )
                } else {
                    val icon = if (position == 0) {
                        ContextCompat.getDrawable(context.R(), R.drawable.ic_loadimage)
                    } else {
                        null
                    }
                    val title = if (position == 0) {
                        context.r(R.string.slotImage)
                    } else {
                        "Tab ${(position + 1)}"
                    }
                    tab.a(icon)
                    tab.b(title)
                }
            }
        }
    }

    // The tab's icon and text, and the fragment's context and strings, as this class calls them.
    private fun TabLayout.Tab.a(drawable: Drawable?) {
        setIcon(drawable)
    }

    private fun TabLayout.Tab.b(title: CharSequence) {
        setText(title)
    }

    private fun Fragment.R() = requireContext()

    private fun Fragment.r(id: Int) = getString(id)
}
