/*
 * One class implements many unrelated callback interfaces, and each instance serves only the ones
 * that match its constructor. Each constructor picks the object stored in wrapped and a kind code.
 * Each callback casts wrapped to the type it needs, so calling a callback meant for another kind
 * fails with ClassCastException. The callbacks cover selection-adapter events, video-processing
 * results, analytics session timing, billing dialog results, WebView message delivery, ContentInfo
 * building, AdMob extras, request dispatch and stream headers. Only cancel, onFailure,
 * onStatistics and onSuccess read kind; all the other callbacks depend on the cast alone.
 */
package app.wrapper

import android.app.ActivityManager
import android.content.ClipData
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Parcel
import android.os.SystemClock
import android.text.TextUtils
import android.view.ContentInfo
import android.view.MenuItem
import android.view.View
import android.view.WindowInsetsController
import android.webkit.WebView
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.x_2
import androidx.datastore.core.CorruptionException
import app.video.VideoProcessor.Companion.setLoading
import app.ffmpeg.BackgroundObserver
import app.ffmpeg.LogMessage
import app.ffmpeg.Statistics
import app.selection.SelectionAdapter
import app.selection.SelectionListener
import app.video.VideoProcessor
import com.android.billingclient.api.ProxyBillingActivityV2
import com.zalnotor.dfstudio.galberio1.FaceSetEditor
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.nonagon.signalgeneration.q
import com.google.android.gms.common.api.internal.t_2
import com.google.android.gms.common.internal.Q_2
import com.google.android.gms.common.internal.e_2
import com.google.android.gms.common.internal.v_2
import com.google.android.gms.internal.ads.zzdff
import com.google.android.gms.internal.ads.zzgcf
import com.google.android.gms.internal.base.zac
import com.google.android.gms.tasks.TaskCompletionSource
import f3.V_2
import f3.Y0_2
import f3.g0_2
import f3.r1_2
import java.lang.reflect.InvocationHandler
import java.util.concurrent.Executor
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.atomic.AtomicReference
import K5.Z_2
import k2.F0_2
import l4.m_2
import m.j
import m.w_2
import org.chromium.support_lib_boundary.IsomorphicObjectBoundaryInterface
import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface
import org.chromium.support_lib_boundary.WebMessageBoundaryInterface
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface
import org.chromium.support_lib_boundary.WebMessagePayloadBoundaryInterface
import org.chromium.support_lib_boundary.WebMessagePortBoundaryInterface
import androidx.recyclerview.widget.RecyclerView.ViewHolder as T_2

/**
 * Shared callback holder: [kind] selects which object [wrapped] holds and
 * which of the implemented callbacks this instance serves.
 */
class TaggedWrapper(
    @JvmField var wrapped: Any?,
    @JvmField val kind: Int
) : SelectionListener, BackgroundObserver, t_2<M2.c_2, Void>, WebMessageListenerBoundaryInterface,
    androidx.core.view.c_2, androidx.datastore.core.a_2<Any?>, zzgcf<Any?>, e_2, e.b_2<Any?>, r1_2,
    w_2, j {

    companion object {
        @JvmField
        @Volatile
        var sInstance: TaggedWrapper? = null
    }

    /**
     * Stores no object, only the kind; the Boolean argument only keeps this signature apart from
     * the single-Int constructor.
     */
    constructor(kind: Int, unused: Boolean) : this(null, kind)

    /**
     * The measurement object goes to Q_2.i before it is stored under kind 23.
     */
    constructor(measurement: V_2) : this(
        kotlin.run {
            Q_2.i(measurement)
            measurement
        },
        23
    )

    /**
     * Only the behavior is kept, under kind 6; the layout is not stored.
     */
    constructor(layout: CoordinatorLayout, behavior: w4.c_2) : this(behavior, 6)

    /**
     * Kind 1 gets an ArrayList and any other kind a HashSet, except kind 15. That kind gets an
     * F0_2 builder whose d set starts with one fixed string, which addAdMobExtras can remove
     * later.
     */
    constructor(kind: Int) : this(
        when (kind) {
            1 -> ArrayList<Any?>()
            15 -> F0_2().also { it.d.add("B3EEABB8EE11C2BE770B684D95219ECB") }
            else -> HashSet<Any?>()
        },
        kind
    )

    /**
     * The handler is wrapped in an N.g_2 executor under kind 22; postResponse later runs its work
     * on it.
     */
    constructor(handler: Handler) : this(N.g_2(handler, 2), 22)

    /**
     * wrapped starts as an empty AtomicReference; a C4.a_2 callback bound to this instance is
     * registered on the deferred value.
     */
    constructor(deferred: m_2) : this(AtomicReference<Any?>(), 3) {
        deferred.a(C4.a_2(this, 1))
    }

    /**
     * Stores the recovery function under kind 14; c applies it to each CorruptionException.
     */
    constructor(produceNewData: (CorruptionException) -> Any?) : this(produceNewData, 14)

    /**
     * On API 30 and above, an x_2 with the view kept in its d field is used. Older releases use
     * H2.i instead. Both are stored as kind 13.
     */
    constructor(view: View) : this(
        if (Build.VERSION.SDK_INT >= 30) x_2(view, 17).also { it.d = view } else H2.i(view, 17),
        13
    )

    constructor(app: g4.b_2, executor: Executor, scheduledExecutorService: ScheduledExecutorService) : this(
        kotlin.run {
            Q_2.i(app)
            executor
        },
        27
    )

    /**
     * Same kind 13 as the View constructor, but the x_2 gets the controller in e and no view.
     */
    constructor(controller: WindowInsetsController) : this(x_2(null, 17).also { it.e = controller }, 13)

    /**
     * Requires a non-null TextView and stores the e0.g_2 built from it under kind 21.
     */
    constructor(view: TextView) : this(
        kotlin.run {
            p6.b_2.l(view, "textView cannot be null")
            e0.g_2(view)
        },
        21
    )

    /**
     * Stores the ContentInfo builder made from the clip and flags; d, i, r and t then operate on
     * it.
     */
    constructor(data: ClipData, flags: Int) : this(F3.e_2.j(data, flags), 12)

    /**
     * These private handlers have empty bodies, so such events are dropped.
     */
    private fun discardEvent(event: LogMessage) {}
    private fun discardLegacyEvent(event: LogMessage) {}
    private fun discardFrameEvent(event: Statistics) {}

    /**
     * If the stored preferences report a timeout for the current time, the A flag is set. A
     * session is started right away only when the process importance equals
     * ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND (100). Otherwise the flag stays
     * set, so a later checkForNewSession starts the session.
     */
    fun startSessionIfTimedOut() {
        val controller = wrapped as Y0_2
        controller.o()
        val prefs = controller.m()
        if (prefs.u(System.currentTimeMillis())) {
            controller.m().A.a(true)
            val info = ActivityManager.RunningAppProcessInfo()
            ActivityManager.getMyMemoryState(info)
            if (info.importance == 100) {
                controller.zzj().B.b("Detected application was in foreground")
                startSession(System.currentTimeMillis())
            }
        }
    }

    /**
     * On a timeout the A flag is set and x is called on the g0_2's j(). The timestamp is recorded
     * in E in every case. A session then starts whenever A is set, including when an earlier call
     * set it and no session has cleared it since.
     */
    fun checkForNewSession(timestamp: Long, flag: Boolean) {
        val controller = wrapped as Y0_2
        controller.o()
        controller.v()
        if (controller.m().u(timestamp)) {
            controller.m().A.a(true)
            (controller.b as g0_2).j().x()
        }
        controller.m().E.b(timestamp)
        if (controller.m().A.b()) {
            startSession(timestamp)
        }
    }

    /**
     * True only when service.b is empty and the service's logger answers true to w(3); a non-empty
     * b always gives false.
     */
    fun shouldLogDebug(): Boolean {
        val service = wrapped as g0_2
        if (TextUtils.isEmpty(service.b)) {
            val logger = service.v
            g0_2.d(logger)
            if (logger.w(3)) {
                return true
            }
        }
        return false
    }

    /**
     * Does nothing unless the service reports e() as true. The session id is the timestamp in
     * whole seconds: 5_432_100 ms gives 5432. Clearing A here stops checkForNewSession from
     * starting another session until the next timeout sets A again.
     */
    fun startSession(timestamp: Long) {
        val controller = wrapped as Y0_2
        controller.o()
        val service = controller.b as g0_2
        if (!service.e()) {
            return
        }
        controller.m().E.b(timestamp)
        val elapsedRealtime = SystemClock.elapsedRealtime()
        controller.zzj().B.c("Session started, time", elapsedRealtime)
        val sessionId = timestamp / 1000L
        controller.p().v(timestamp, sessionId, "auto", "_sid")
        controller.m().F.b(sessionId)
        controller.m().A.a(false)
        val bundle = Bundle()
        bundle.putLong("_sid", sessionId)
        controller.p().G("auto", "_s", bundle, timestamp)
        // A session-start referrer event is logged only when the stored referrer K is non-empty.
        val referrer = controller.m().K.k()
        if (!TextUtils.isEmpty(referrer)) {
            val referrerBundle = Bundle()
            referrerBundle.putString("_ffr", referrer)
            controller.p().G("auto", "_ssr", referrerBundle, timestamp)
        }
    }

    /**
     * Forwards only the menu to h.B_2.r; the closing flag is ignored.
     */
    override fun a(menu: m.l_2?, allMenusAreClosing: Boolean) {
        (wrapped as h.B_2).r(menu)
    }

    /**
     * Writes the wrapped v_2 into a parcel and sends it as transaction 1. The task completes with
     * null only after zad returns; if zad throws, source is never completed.
     */
    override fun accept(client: M2.c_2, source: TaskCompletionSource<Void>) {
        val service = client.service as M2.a_2
        val parcel: Parcel = service.zaa()
        zac.zac(parcel, wrapped as v_2)
        service.zad(1, parcel)
        source.setResult(null)
    }

    /**
     * With an empty appId the event is not logged. A warning is written only if service.y is
     * non-null; if y is null the call returns without any output. A non-empty appId queues the
     * logging as a Z0.o_2 task on zzl().
     */
    override fun b(appId: String?, name: String?, params: Bundle?) {
        val empty = TextUtils.isEmpty(appId)
        val service = wrapped as com.google.android.gms.measurement.internal.b_2
        if (empty) {
            val measurement = service.y
            if (measurement != null) {
                val logger = measurement.v
                g0_2.d(logger)
                logger.t.c("AppId not known when logging event", name)
                return
            }
        } else {
            service.zzl().x(Z0.o_2(this, appId, name, params, 9))
        }
    }

    override fun c(ex: CorruptionException): Any? {
        @Suppress("UNCHECKED_CAST")
        return (wrapped as (CorruptionException) -> Any?).invoke(ex)
    }

    /**
     * Kind 7 clears the VideoProcessor loading state with status -1. Every other kind is treated
     * as a FaceSetEditor: it reports the batch error and sets its phase to 0.
     */
    override fun cancel() {
        when (kind) {
            7 -> {
                (wrapped as VideoProcessor).setLoading(false, -1)
                return
            }

            else -> {
                val faceSetEditor = wrapped as FaceSetEditor
                faceSetEditor.processStatus = "Error: failed to process video for batch 0"
                faceSetEditor.faceModelManager.currentPhase.postValue(0)
                return
            }
        }
    }

    /**
     * Builds the ContentInfo from the builder and wraps it for the caller.
     */
    override fun d(): androidx.core.view.f_2 {
        return androidx.core.view.f_2(C3.d_2((wrapped as ContentInfo.Builder).build()))
    }

    /**
     * Declines every menu item, so the menu handles nothing here.
     */
    override fun e(menu: m.l_2?, item: MenuItem?): Boolean {
        return false
    }

    /**
     * Same handling as cancel, by kind.
     */
    override fun onFailure() {
        when (kind) {
            7 -> {
                (wrapped as VideoProcessor).setLoading(false, -1)
                return
            }

            else -> {
                val faceSetEditor = wrapped as FaceSetEditor
                faceSetEditor.processStatus = "Error: failed to process video for batch 0"
                faceSetEditor.faceModelManager.currentPhase.postValue(0)
                return
            }
        }
    }

    /**
     * The billing response code is read from the result's data and sent with the data's extras to
     * receiver J when present; extras are null if data is null. Anything other than
     * Activity.RESULT_OK (-1) with response 0 is logged. The activity always finishes.
     */
    override fun g(obj: Any?) {
        val activityResult = obj as e.a_2
        val activity = wrapped as ProxyBillingActivityV2
        val data = activityResult.b
        val responseCode =
            com.google.android.gms.internal.play_billing.zzb.zze(data, "ProxyBillingActivityV2").responseCode
        val receiver = activity.J
        if (receiver != null) {
            receiver.send(responseCode, data?.extras)
        }
        val resultCode = activityResult.a
        if (resultCode != -1 || responseCode != 0) {
            com.google.android.gms.internal.play_billing.zzb.zzk(
                "ProxyBillingActivityV2",
                "External offer dialog finished with resultCode: " + resultCode + " and billing's responseCode: " + responseCode
            )
        }
        activity.finish()
    }

    /**
     * Advertises string and ArrayBuffer payloads, which onPostMessage tells apart.
     */
    override fun getSupportedFeatures(): Array<String> {
        return arrayOf("WEB_MESSAGE_LISTENER", "WEB_MESSAGE_ARRAY_BUFFER")
    }

    override fun onLog(log: LogMessage) {}

    override fun i(bundle: Bundle?) {
        F3.e_2.v(wrapped as ContentInfo.Builder, bundle)
    }

    /**
     * In single-selection mode the limit event is not passed on.
     */
    override fun onMaxSelectionReached() {
        val adapter = wrapped as SelectionAdapter
        if (!adapter.singleSelection) {
            adapter.listener?.onMaxSelectionReached()
        }
    }

    /**
     * The adapter clears its own selection before the listener is told.
     */
    override fun onItemDeselected(position: Int, holder: Any?) {
        val viewHolder = holder as T_2?
        val adapter = wrapped as SelectionAdapter
        adapter.setItemSelected(position, false)
        adapter.listener?.onItemDeselected(position, viewHolder)
    }

    /**
     * If p() reports the menu as showing, the panel is closed. Otherwise it is opened only when
     * onPreparePanel accepts the menu.
     */
    override fun l(menu: m.l_2?) {
        val actionBar = wrapped as h.H_2
        val menuShowing = actionBar.b.a.p()
        val callback = actionBar.c
        if (menuShowing) {
            callback.onPanelClosed(108, menu)
        } else if (callback.onPreparePanel(0, null, menu)) {
            callback.onMenuOpened(108, menu)
        }
    }

    /**
     * selectionActive is set in both modes, but only multi-selection listeners are notified.
     */
    override fun onSelectionStarted() {
        val adapter = wrapped as SelectionAdapter
        adapter.selectionActive = true
        if (!adapter.singleSelection) {
            adapter.listener?.onSelectionStarted()
        }
    }

    /**
     * With index 2 and headerCount 1, the adapter is notified at position 3. If the removal
     * empties selectedItems, the drag selection ends.
     */
    override fun onItemSelected(position: Int, holder: Any?) {
        val viewHolder = holder as T_2?
        val adapter = wrapped as SelectionAdapter
        // In single-selection mode the previously selected item is deselected first
        if (adapter.singleSelection && adapter.selectedItems.size > 0) {
            val previous = adapter.selectedItems[0]
            val items = adapter.items
            val indexOf = items.indexOf(previous)
            if (indexOf >= 0) {
                if (adapter.selectedItems.remove(items[indexOf]) && adapter.selectedItems.isEmpty()) {
                    adapter.dragSelectHelper.endSelection()
                }
                val itemPosition = indexOf + adapter.headerCount
                adapter.a.c(itemPosition)
            }
        }
        // A maxSelection of 0 or less means no limit. With a limit of 3 and 3 items chosen, the
        // new item is refused and the limit event fires instead. In single-selection mode the
        // earlier removal keeps the count below the limit.
        if (adapter.maxSelection > 0 && adapter.selectedItems.size >= adapter.maxSelection) {
            onMaxSelectionReached()
        } else {
            adapter.setItemSelected(position, true)
            adapter.listener?.onItemSelected(position, viewHolder)
        }
    }

    /**
     * Reports the submenu to the window callback when one is set and always claims the event.
     */
    override fun o(subMenu: m.l_2?): Boolean {
        val callback = (wrapped as h.B_2).y.callback
        callback?.onMenuOpened(108, subMenu)
        return true
    }

    override fun onPostMessage(
        view: WebView?,
        messageHandler: InvocationHandler?,
        sourceOrigin: Uri?,
        isMainFrame: Boolean,
        replyProxyHandler: InvocationHandler?
    ) {
        // Each boundary handler is converted to its interface, and every message port is wrapped
        // in a C3.d_2.
        val message = p6.b_2.i(WebMessageBoundaryInterface::class.java, messageHandler) as WebMessageBoundaryInterface
        val ports = message.ports
        val messagePorts = arrayOfNulls<C3.d_2>(ports.size)
        for (index in ports.indices) {
            val port = C3.d_2(9, false)
            port.b = p6.b_2.i(WebMessagePortBoundaryInterface::class.java, ports[index]) as WebMessagePortBoundaryInterface
            messagePorts[index] = port
        }
        val webMessage: N0.c_2?
        if (O0.m_2.a.b()) {
            val payload = p6.b_2.i(
                WebMessagePayloadBoundaryInterface::class.java,
                message.messagePayload
            ) as WebMessagePayloadBoundaryInterface
            webMessage = when (payload.type) {
                0 -> N0.c_2(payload.asString, messagePorts)
                1 -> N0.c_2(payload.asArrayBuffer, messagePorts)
                else -> null
            }
        } else {
            webMessage = N0.c_2(message.data, messagePorts)
        }
        if (webMessage != null) {
            val replyProxy: IsomorphicObjectBoundaryInterface =
                p6.b_2.i(JsReplyProxyBoundaryInterface::class.java, replyProxyHandler) as JsReplyProxyBoundaryInterface
            // The reply proxy's peer is created on first use and reused after that; it goes to the
            // listener with the message.
            val peer = replyProxy.getOrCreatePeer(O0.h_2(replyProxy, 0)) as O0.i
            (wrapped as N0.d_2).onPostMessage(view, webMessage, sourceOrigin, isMainFrame, peer)
        }
    }

    /**
     * Kind 7 ignores statistics. Other kinds publish the current video frame number to the face
     * count.
     */
    override fun onStatistics(statistics: Statistics) {
        when (kind) {
            7 -> return
            else -> {
                val faceModelManager = (wrapped as FaceSetEditor).faceModelManager
                faceModelManager.faceCount.postValue(statistics.videoFrameNumber)
                return
            }
        }
    }

    override fun onSelectionEnded() {
        val adapter = wrapped as SelectionAdapter
        adapter.selectionActive = false
        if (!adapter.singleSelection) {
            adapter.listener?.onSelectionEnded()
        }
    }

    override fun r(uri: Uri?) {
        F3.e_2.u(wrapped as ContentInfo.Builder, uri)
    }

    /**
     * Kind 7 clears loading with status 2 and resets progress to 0; other kinds set the
     * FaceSetEditor phase to 2.
     */
    override fun onSuccess() {
        when (kind) {
            7 -> {
                val processor = wrapped as VideoProcessor
                processor.setLoading(false, 2)
                processor.progress.value = 0
                return
            }

            else -> {
                val faceSetEditor = wrapped as FaceSetEditor
                faceSetEditor.faceModelManager.currentPhase.postValue(2)
                return
            }
        }
    }

    override fun t(flags: Int) {
        F3.e_2.t(wrapped as ContentInfo.Builder, flags)
    }

    /**
     * The bundle is stored under the adapter's class name. If the bundle's _emulatorLiveAds flag
     * is true, the fixed string placed in d by the kind 15 constructor is removed.
     */
    fun addAdMobExtras(bundle: Bundle) {
        val builder = wrapped as F0_2
        val name = AdMobAdapter::class.java.name
        builder.b.putBundle(name, bundle)
        if (AdMobAdapter::class.java == AdMobAdapter::class.java && bundle.getBoolean("_emulatorLiveAds")) {
            builder.d.remove("B3EEABB8EE11C2BE770B684D95219ECB")
        }
    }

    /**
     * The request's w flag is set while holding the lock on request.e, before anything is posted.
     * The response is then delivered through a J2.k_2 task on the wrapped executor.
     */
    fun postResponse(request: g1.d_2, response: A0.b_2, runnable: F.d_2) {
        synchronized(request.e) {
            request.w = true
        }
        request.a("post-response")
        (wrapped as N.g_2).execute(J2.k_2(request, response, runnable, 20))
    }

    /**
     * The path is "/" followed by sink.j.b. When there is a payload, q is set and the encoded
     * payload is appended.
     */
    fun writeHeaders(metadata: Z_2, payload: ByteArray?) {
        S5.b_2.c()
        val sink = wrapped as M5.j
        var path = "/" + sink.j.b
        if (payload != null) {
            sink.q = true
            // Payload is appended to the path as base64 for GET-style requests
            path = path + "?" + W3.d_2.c.c(payload)
        }
        // Headers are written while holding the lock on sink.n.K, so concurrent writes to the same
        // stream do not interleave.
        synchronized(sink.n.K) {
            M5.i.l(sink.n, metadata, path)
        }
    }

    /**
     * Only the throwable's message is passed on, which may be null.
     */
    override fun zza(throwable: Throwable) {
        (wrapped as zzdff).zzb(throwable.message)
    }

    /**
     * The result is cast to q and may be null.
     */
    override fun zzb(result: Any?) {
        (wrapped as zzdff).zza(result as q?)
    }
}
