/*
 * Scroll listener whose kind and untyped owner decide what a scroll does. The owner is cast to the
 * type that the kind expects, so a mismatched pair throws ClassCastException on the first scroll.
 * Kind 0 requests the next page of announcements. Kind 1 hides the fragment's media controller.
 * The remaining kind recomputes a set of fields on the owner from the scroll offsets and ranges.
 */
package com.zalnotor.dfstudio.galberio1.announcementActivity

import android.widget.MediaController
import androidx.recyclerview.widget.RecyclerView
import com.zalnotor.dfstudio.galberio1.swapdevice.V6SwapOnlineFragment
import v0.i

// kind 0: pages announcements at the bottom, 1: hides the media controller, else: updates the fast scroller
class ScrollListener : RecyclerView.OnScrollListener {
    private var kind: Int = 0
    private var owner: Any? = null

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        when (kind) {
            // Fires only while scrolling down (dy > 0) and once the list cannot move further down.
            0 -> if (!recyclerView.canScrollVertically(1) && dy > 0) {
                val sc = owner as AnnouncementActivity
                // hasMore is cleared when a load starts, so repeated scroll events during one
                // request do not start duplicate loads.
                if (sc.hasMore) {
                    sc.loadAnnouncements(true)
                }
            }
            1 -> {
                val sc = owner as V6SwapOnlineFragment
                val mediaController: MediaController = sc.mediaController
                mediaController.hide()
            }
            else -> {

                val computeHorizontalScrollOffset = recyclerView.computeHorizontalScrollOffset()
                val computeVerticalScrollOffset = recyclerView.computeVerticalScrollOffset()


                val scrollbar = owner as i
                val sc =  scrollbar.s
                val r =  scrollbar.r
                val q =  scrollbar.q
                val minimumRange = scrollbar.a
                val computeVerticalScrollRange = sc.computeVerticalScrollRange()


                // True only when the content is longer than r and r is at least a; for example, a
                // range of 2000 with r = 500 qualifies if a is no more than 500.
                scrollbar.t   = computeVerticalScrollRange - r > 0 && r >= minimumRange
                val plugedVertical = scrollbar.t



                val computeHorizontalScrollRange = sc.computeHorizontalScrollRange()
                scrollbar.u =
                    computeHorizontalScrollRange - q > 0 && q >= minimumRange

                val plugedHorizontal = scrollbar.u

                if (plugedVertical || plugedHorizontal) {
                    if (plugedVertical) {
                        // With r = 500, an offset of 300 and a range of 2000, l = (250 + 300) *
                        // 500 / 2000 = 137 after truncation, and k = min(500, 250000 / 2000) =
                        // 125.
                        scrollbar.l = ((r / 2f + computeVerticalScrollOffset) * r / computeVerticalScrollRange).toInt()
                        scrollbar.k = Math.min(r, r * r / computeVerticalScrollRange)
                    }
                    if (scrollbar.u) {
                        scrollbar.o = ((q / 2f + computeHorizontalScrollOffset) * q / computeHorizontalScrollRange).toInt()
                        scrollbar.n = Math.min(q, q * q / computeHorizontalScrollRange)
                    }
                    val state = scrollbar.v
                    // g(1) is called only when v is 0 or 1; in every other state the fields are
                    // updated without that call.
                    if (state == 0 || state == 1) {
                        scrollbar.g(1)
                    }
                } else if (scrollbar.v != 0) {
                    scrollbar.g(0)
                }
            }
        }
    }

    constructor(
        owner: Any,
        kind: Int
    ) {
        this.kind = kind
        this.owner = owner
    }
}
