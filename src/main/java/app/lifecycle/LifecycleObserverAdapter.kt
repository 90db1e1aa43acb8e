/*
 * Turns one lifecycle callback, d(source, event), into one of five behaviours chosen at
 * construction by adapterType. Each type gives owner and delegate a different meaning. The
 * secondary constructors set types 2, 4 and 0, and types 1 and 3 come only from the primary
 * constructor. Type 4 and any unknown type fall to the else branch, which dispatches to handler
 * lists looked up for the observer's class.
 */
package app.lifecycle

import L0.e_2
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.o_2
import androidx.lifecycle.q
import androidx.lifecycle.t_2
import c0.l_2
import c0.n_2
import com.zalnotor.dfstudio.galberio0.JobPagerAdapter
import n.r_2

// Lifecycle observer whose behaviour is selected by adapterType.
class LifecycleObserverAdapter(
    val adapterType: Int,
    val owner: Any?,
    val delegate: Any?
) : o_2 {

    /**
     * The wrapped observer becomes owner and the optional observer becomes delegate, so events
     * reach both.
     */
    constructor(defaultLifecycleObserver: l_2, observer: o_2?) : this(ADAPTER_DELEGATING_OBSERVER, defaultLifecycleObserver, observer)

    // Looks up the cached callback info for the observer's class, creating it when missing.
    constructor(observer: Any) : this(
        ADAPTER_OBSERVERS_INFO,
        observer,
        (androidx.lifecycle.d_2.c.a[observer.javaClass] as androidx.lifecycle.b_2?)
            ?: androidx.lifecycle.d_2.c.a(observer.javaClass, null)
    )

    /**
     * The holder is stored as owner and the pager adapter as delegate, which is the reverse of the
     * parameter order.
     */
    constructor(pagerAdapter: JobPagerAdapter, holder: e_2) : this(ADAPTER_JOB_PAGER, holder, pagerAdapter)

    override fun d(source: q, event: Lifecycle.Event) {
        when (adapterType) {
            ADAPTER_SINGLE_GENERATED_ADAPTER -> {
                if (event != Lifecycle.Event.ON_START) return
                (owner as t_2).f(this)
                (delegate as r_2).g()
            }
            ADAPTER_RUNNABLE_HANDLER -> {
                if (event != Lifecycle.Event.ON_DESTROY) return
                (owner as Handler).removeCallbacks(delegate as Runnable)
                source.h().f(this)
            }
            ADAPTER_DELEGATING_OBSERVER -> {
                val wrapper = owner as l_2
                when (event) {
                    Lifecycle.Event.ON_CREATE -> {
                    }
                    Lifecycle.Event.ON_START -> {
                    }
                    Lifecycle.Event.ON_RESUME -> {
                        // Post the delayed task once, then stop observing.
                        (if (Build.VERSION.SDK_INT >= 28) c0.b_2.a(Looper.getMainLooper()) else Handler(Looper.getMainLooper()))
                            .postDelayed(n_2(0), 500L)
                        wrapper.a.f(wrapper)
                    }
                    Lifecycle.Event.ON_PAUSE -> {
                    }
                    Lifecycle.Event.ON_STOP -> {
                    }
                    Lifecycle.Event.ON_DESTROY -> {
                    }
                    Lifecycle.Event.ON_ANY -> {
                        // ON_ANY is rejected by throwing, so the forwarding below never receives
                        // it.
                        throw IllegalArgumentException("ON_ANY must not been send by anybody")
                    }
                }
                (delegate as o_2?)?.d(source, event)
            }
            ADAPTER_JOB_PAGER -> {
                val pagerAdapter = delegate as JobPagerAdapter
                // While pagerAdapter.e.N() is true, nothing happens, so each later event repeats
                // this check.
                if (pagerAdapter.e.N()) return
                source.h().f(this)
                val holder = owner as e_2
                // After passing itself to source.h().f, the adapter calls x only if the holder's
                // view is attached to the window.
                if ((holder.a as FrameLayout).isAttachedToWindow) {
                    pagerAdapter.x(holder)
                }
            }
            else -> {
                val callbackInfo = delegate as androidx.lifecycle.b_2
                val infoHandlers = callbackInfo.a
                // Handlers for the exact event run first and ON_ANY handlers run after them, so an
                // ON_ANY handler sees every event, and a missing entry is passed on as null.
                androidx.lifecycle.b_2.a(infoHandlers[event] as List<*>?, source, event, owner)
                androidx.lifecycle.b_2.a(infoHandlers[Lifecycle.Event.ON_ANY] as List<*>?, source, event, owner)
            }
        }
    }

    private companion object {
        private const val ADAPTER_SINGLE_GENERATED_ADAPTER = 3
        private const val ADAPTER_DELEGATING_OBSERVER = 2
        private const val ADAPTER_JOB_PAGER = 0
        private const val ADAPTER_RUNNABLE_HANDLER = 1
        private const val ADAPTER_OBSERVERS_INFO = 4
    }
}
