/*
 * Drives the mirror page through show, attach, retry, collapse and dismiss. show adds an overlay
 * window and, unless deferred, starts an attach. prepareWindowThenAttach passes a Surface from the
 * texture to the mirror client on a single background executor, and onAttachResult applies the
 * outcome on the main thread, retrying a non-aborted failure twice before marking the page failed.
 * stopMirrorLocked bumps the generation that both attach results and touch injection check, so
 * anything from an older mirror is dropped. Touches are scaled by the source-to-view ratio, moves
 * are coalesced, and events are injected on a second executor.
 */
package com.fenvevia.qiangu.launcher.instrumentnav

import android.content.Context
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.PixelFormat
import android.os.Binder
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.MotionEvent
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import app.boot.LanguageManager
import app.dock.pip.TouchListener
import app.launcher.nav.NavClickListener
import app.launcher.task.NamedThreadFactory
import app.launcher.ui.CastCenterTask
import app.log.Logger
import app.rentalor.TaskRunnable
import com.fenvevia.qiangu.launcher.R
import com.fenvevia.qiangu.launcher.gearbox.GearboxTaskRunner
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * 中控上的仪表投屏中心页：悬浮窗里的 TextureView 显示仪表照屏（[InstrumentCastMirrorClient] 贴到它的
 * Surface），右上角有收起与全屏；收起后只留入口气泡（记着包名），点它展开或重投。
 * 贴附在后台线程做，[attachGen] 变了的贴附结果一律作废。窗口与视图只在主线程动。
 */
object InstrumentCastCenterHost {

    private const val TAG = "InstrumentCast"
    private const val RETRY_DELAY_MS = 1_500L
    /**
     * Because retries starts at 0 and is checked with a post-increment, two delayed retries run
     * before a failure is marked.
     */
    private const val MAX_RETRIES = 2

    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    @JvmField val attachDebounce: Runnable = GearboxTaskRunner(11)
    @JvmField val delayedRebind: Runnable = GearboxTaskRunner(13)
    private val retryAttach: Runnable = GearboxTaskRunner(12)

    /**
     * Each single-thread executor keeps its work in order: attach and stop calls on one, injected
     * touches on the other, so touches never wait behind a slow attach.
     */
    private val attachIo: ExecutorService = Executors.newSingleThreadExecutor(NamedThreadFactory(22))
    private val injectIo: ExecutorService = Executors.newSingleThreadExecutor(NamedThreadFactory(23))
    /** 交给 core 的停止令牌：本进程死掉时 core 自行撤屏。 */
    private val stopToken = Binder()

    /** 本代次以后的贴附结果才算数。 */
    @Volatile @JvmField var attachGen = 0
    /**
     * Set while an attach runs in the background; a request that arrives meanwhile only sets
     * pendingAttach, which is replayed when the result comes back.
     */
    @Volatile @JvmField var attachBusy = false
    @Volatile @JvmField var pendingAttach = false
    @Volatile @JvmField var mirrorLive = false
    /** 页面已显示但还不能贴（投屏任务尚未被 core 接受）。 */
    @Volatile @JvmField var attachDeferred = true
    /**
     * Size of the last attach; a repeat request at the same size while live is skipped, and
     * zeroing these forces the next attach.
     */
    @JvmField var lastViewW = 0
    @JvmField var lastViewH = 0

    private var appContext: Context? = null
    private var page: FrameLayout? = null
    private var texture: TextureView? = null
    private var frost: TextView? = null
    private var bubble: TextView? = null
    private var pagePkg = ""
    private var entryPkg = ""
    private var failed = false
    private var fullscreen = false
    private var retries = 0
    /**
     * Source size used for the window aspect ratio and for touch scaling until a successful attach
     * reports the real size.
     */
    private var srcW = 1920
    private var srcH = 720
    /**
     * Latest unsent move event; moves overwrite this slot until the main thread drains it.
     */
    private var pendingMove: MotionEvent? = null

    @JvmStatic
    fun createThread(runnable: Runnable): Thread = Thread(runnable, "InstCastAttach").apply { isDaemon = true }

    @JvmStatic
    fun createSecondaryThread(runnable: Runnable): Thread = Thread(runnable, "InstCastInject").apply { isDaemon = true }

    fun isShowing(): Boolean = page != null

    fun showingPackage(): String = if (page != null) pagePkg else ""

    fun entryPackage(): String = entryPkg

    /** 显示中心页；[attach] 为 false 时只占位，等 [beginAttachIfShowing]。 */
    @JvmOverloads
    fun show(context: Context, pkg: String, attach: Boolean = true) {
        val ctx = context.applicationContext
        appContext = ctx
        // Switching to another package tears down the old mirror and invalidates its pending
        // attach before the page is reused.
        if (page != null && pagePkg != pkg) stopMirrorLocked()
        pagePkg = pkg
        entryPkg = pkg
        failed = false
        retries = 0
        removeBubble()
        if (page == null) addPage(ctx)
        refreshFrostOnMain()
        // When attach is false, runAttachDebounce and runDelayedRebind do nothing until
        // beginAttachOnMain clears the flag.
        attachDeferred = !attach
        if (attach) beginAttachOnMain()
    }

    /** 中心页显示失败态：撤掉照屏，留页面与入口。 */
    fun showFailed(context: Context, pkg: String) {
        show(context, pkg, false)
        // show with attach false starts nothing, but this stop still bumps the generation, so an
        // attach already in flight for the page is discarded.
        stopMirrorLocked()
        failed = true
        refreshFrostOnMain()
    }

    /** 中心页与气泡都不在时，显示记着 [pkg] 的入口气泡。 */
    fun showEntryIfHidden(context: Context, pkg: String) {
        if (pkg.isEmpty() || page != null) return
        appContext = context.applicationContext
        entryPkg = pkg
        if (bubble == null) addBubble(context.applicationContext) else bubble?.text = labelOf(context, pkg)
    }

    fun dismiss() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(GearboxTaskRunner(6))
            return
        }
        dismissOnMain()
    }

    fun dismissOnMain() {
        // Pending debounce, rebind and retry callbacks are cancelled first, so none of them runs
        // after the page is removed.
        mainHandler.removeCallbacks(attachDebounce)
        mainHandler.removeCallbacks(delayedRebind)
        mainHandler.removeCallbacks(retryAttach)
        stopMirrorLocked()
        removePage()
        removeBubble()
        pagePkg = ""
        entryPkg = ""
    }

    /** 中心页在时收成气泡，返回是否收了。 */
    fun collapseIfShowing(): Boolean {
        if (page == null) return false
        // Returns true as soon as the page exists, even when the collapse is only posted and
        // happens later.
        if (Looper.myLooper() == Looper.getMainLooper()) collapseIfShowingOnMain() else mainHandler.post(GearboxTaskRunner(7))
        return true
    }

    fun collapseIfShowingOnMain() {
        if (page != null) collapseToBubbleOnMain()
    }

    fun collapseToBubbleOnMain() {
        val ctx = appContext ?: return
        stopMirrorLocked()
        removePage()
        if (entryPkg.isNotEmpty()) addBubble(ctx)
    }

    @JvmStatic
    fun onCollapseClick(v: View) {
        collapseToBubbleOnMain()
    }

    /** 在窗口与全屏之间切换；尺寸变化后由 TextureView 回调重贴，另补一次延后重绑。 */
    @JvmStatic
    fun onFullscreenClick(v: View) {
        fullscreen = !fullscreen
        applyWindowSize()
        // Toggling and resizing happen now. Removing any earlier rebind before posting keeps rapid
        // toggles to a single rebind, which 300 ms later forces a fresh attach even if the size
        // looks unchanged.
        mainHandler.removeCallbacks(delayedRebind)
        mainHandler.postDelayed(delayedRebind, 300L)
    }

    fun refreshFrostOnMain() {
        val f = frost ?: return
        val ctx = appContext ?: return
        // The frost label covers the texture whenever no mirror is live, and shows either the
        // failure text or the app label.
        f.visibility = if (mirrorLive) View.GONE else View.VISIBLE
        f.text = if (failed) {
            LanguageManager.localizedResources(ctx, false).getString(R.string.overview_toast_instrument_cast_failed)
        } else {
            labelOf(ctx, pagePkg)
        }
    }

    fun refreshForLanguageChange() {
        mainHandler.post {
            refreshFrostOnMain()
            val ctx = appContext
            if (ctx != null) bubble?.text = labelOf(ctx, entryPkg)
        }
    }

    fun refreshAfterDisplayChange(context: Context) {
        appContext = context.applicationContext
        mainHandler.post { applyWindowSize() }
    }

    fun beginAttachIfShowing() {
        if (page != null) mainHandler.post(GearboxTaskRunner(10))
    }

    fun beginAttachOnMain() {
        attachDeferred = false
        val t = texture ?: return
        if (t.isAvailable) prepareWindowThenAttach(t)
    }

    fun runAttachDebounce() {
        val t = texture ?: return
        if (!attachDeferred && t.isAvailable) prepareWindowThenAttach(t)
    }

    fun runRetryAttach() {
        // A retry is dropped if some other attach has already made the mirror live.
        if (!mirrorLive) runAttachDebounce()
    }

    fun runDelayedRebind() {
        val t = texture ?: return
        if (attachDeferred || !t.isAvailable) return
        // Zeroing the recorded size means a request queued behind a busy attach is not later
        // skipped as unchanged.
        lastViewW = 0
        lastViewH = 0
        prepareWindowThenAttach(t, forceRelayout = true)
    }

    fun sizeUnchanged(width: Int, height: Int): Boolean = width == lastViewW && height == lastViewH

    /** 按当前视图尺寸把照屏贴到 [texture]；正在贴时只记下 [pendingAttach]。 */
    fun prepareWindowThenAttach(
        texture: TextureView,
        width: Int = texture.width,
        height: Int = texture.height,
        forceRelayout: Boolean = false,
    ) {
        val ctx = appContext ?: return
        val st = texture.surfaceTexture ?: return
        if (width <= 0 || height <= 0) return
        // Skipped when already live at the same size; for example, a second 1152×432 request while
        // live at 1152×432 starts nothing unless forceRelayout is set.
        if (!forceRelayout && mirrorLive && sizeUnchanged(width, height)) return
        if (attachBusy) {
            pendingAttach = true
            return
        }
        lastViewW = width
        lastViewH = height
        // Each attach takes a new generation, and stopMirrorLocked also bumps it. A result for gen
        // is applied only if nothing newer has started or stopped since.
        val gen = ++attachGen
        attachBusy = true
        val surface = Surface(st)
        val wasLive = mirrorLive
        attachIo.execute {
            if (wasLive) InstrumentCastMirrorClient.stop()
            // Any exception is logged and turned into a failed result, so the main thread always
            // gets an answer and attachBusy is cleared.
            val r = runCatching {
                InstrumentCastMirrorClient.start(ctx, surface, 1, width, height, stopToken, AttachResultCheck(gen, surface))
            }.getOrElse {
                Logger.w(TAG, "中心页贴附抛异常", it)
                InstrumentCastMirrorClient.Result(false)
            }
            mainHandler.post { onAttachResult(gen, r) }
        }
    }

    private fun onAttachResult(gen: Int, r: InstrumentCastMirrorClient.Result) {
        // Cleared for every result, stale or not, so the queued request below can proceed.
        attachBusy = false
        if (gen == attachGen && page != null) {
            mirrorLive = r.ok
            if (r.ok) {
                retries = 0
                srcW = r.srcW
                srcH = r.srcH
            } else if (!r.aborted && retries++ < MAX_RETRIES) {
                mainHandler.postDelayed(retryAttach, RETRY_DELAY_MS)
            } else if (!r.aborted) {
                failed = true
            }
            refreshFrostOnMain()
        }
        // A request that arrived while busy is replayed once, as a single post, however many came
        // in.
        if (pendingAttach) {
            pendingAttach = false
            mainHandler.post(attachDebounce)
        }
    }

    /** 撤掉照屏并让进行中的贴附作废。 */
    @Synchronized
    fun stopMirrorLocked() {
        // Bumping the generation invalidates any attach in flight and any queued touch event that
        // carries the old value.
        attachGen++
        lastViewW = 0
        lastViewH = 0
        if (mirrorLive) {
            mirrorLive = false
            // The client stop runs on the attach executor, so it is ordered after any start
            // already queued there.
            attachIo.execute { InstrumentCastMirrorClient.stop() }
        }
        pendingMove?.recycle()
        pendingMove = null
    }

    /** 把中心页上的触摸换算到仪表坐标后转发；移动事件合并，只送最新一个。 */
    fun onSurfaceTouch(v: View, event: MotionEvent): Boolean {
        if (!mirrorLive || v.width <= 0 || v.height <= 0) return false
        val ev = MotionEvent.obtain(event)
        // Maps view coordinates to source coordinates. With a 1920×720 source in a 960×360 view, a
        // touch at (100, 50) becomes (200, 100).
        ev.transform(Matrix().apply { setScale(srcW.toFloat() / v.width, srcH.toFloat() / v.height) })
        val gen = attachGen
        if (event.actionMasked == MotionEvent.ACTION_MOVE) {
            // Only the first move of a burst posts a task; later moves replace the slot, recycling
            // the copy they overwrite, so only the newest position waits.
            val hadPending = pendingMove != null
            pendingMove?.recycle()
            pendingMove = ev
            if (!hadPending) mainHandler.post(TaskRunnable(gen, 6))
        } else {
            // A waiting move is flushed before any non-move event, so injection keeps the events
            // in order.
            drainPendingMoveOnMain(gen)
            injectIo.execute(CastCenterTask(true, gen, ev))
        }
        return true
    }

    fun drainPendingMoveOnMain(gen: Int) {
        val ev = pendingMove ?: return
        pendingMove = null
        injectIo.execute(CastCenterTask(true, gen, ev))
    }

    /** 注入线程：仍是同一代次才转发；[recycle] 为 true 时用完回收。 */
    fun injectTapEvent(recycle: Boolean, gen: Int, ev: MotionEvent) {
        try {
            // finally recycles the copy even when injection throws or is skipped because the
            // generation is stale.
            if (gen == attachGen && mirrorLive) InstrumentCastMirrorClient.inject(ev)
        } finally {
            if (recycle) ev.recycle()
        }
    }

    /** 投屏请求：[open] 为 true 投到仪表，否则收回中控。 */
    fun handleCastRequest(context: Context?, pkg: String, open: Boolean) {
        val ctx = context ?: appContext ?: return
        if (open) InstrumentCastController.projectApp(ctx, pkg) else InstrumentCastController.returnToCenter(ctx, pkg)
    }

    private fun windowManager(ctx: Context) = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager

    private fun overlayParams(w: Int, h: Int, gravity: Int) = WindowManager.LayoutParams(
        w, h,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
        PixelFormat.TRANSLUCENT,
    ).apply { this.gravity = gravity }

    private fun addPage(ctx: Context) {
        val density = ctx.resources.displayMetrics.density
        val root = FrameLayout(ctx).apply { setBackgroundColor(Color.BLACK) }
        val tv = TextureView(ctx).apply {
            surfaceTextureListener = CastTextureListener(this)
            setOnTouchListener(TouchListener(2))
        }
        root.addView(tv, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        val frostView = TextView(ctx).apply {
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            setBackgroundColor(0xCC202020.toInt())
        }
        root.addView(frostView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        val size = (40 * density).toInt()
        fun button(text: String, action: Int, rightMargin: Int) = TextView(ctx).apply {
            this.text = text
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            setOnClickListener(NavClickListener(action))
            root.addView(this, FrameLayout.LayoutParams(size, size, Gravity.TOP or Gravity.END).apply { this.rightMargin = rightMargin })
        }
        button("\u2013", NavClickListener.ACTION_COLLAPSE_DASHBOARD, size)
        button("\u25A2", NavClickListener.ACTION_FULLSCREEN_DASHBOARD, 0)
        // The window starts at 1×1 and gets its real size from applyWindowSize once it has been
        // added.
        val params = overlayParams(1, 1, Gravity.CENTER)
        try {
            windowManager(ctx).addView(root, params)
        } catch (t: Throwable) {
            Logger.w(TAG, "中心页加窗失败", t)
            // If adding the window fails, page stays null, so the host reports that it is not
            // showing and later attach calls find no texture.
            return
        }
        page = root
        texture = tv
        frost = frostView
        applyWindowSize()
    }

    private fun removePage() {
        val p = page ?: return
        page = null
        texture = null
        frost = null
        attachDeferred = true
        appContext?.let { runCatching { windowManager(it).removeViewImmediate(p) } }
    }

    /** 窗口态按仪表比例占屏宽六成，全屏态铺满。 */
    private fun applyWindowSize() {
        val p = page ?: return
        val ctx = appContext ?: return
        val lp = p.layoutParams as? WindowManager.LayoutParams ?: return
        val dm = ctx.resources.displayMetrics
        if (fullscreen) {
            lp.width = dm.widthPixels
            lp.height = dm.heightPixels
        } else {
            // Example: a 1920-pixel-wide screen gives a width of 1152; with a 1920×720 source the
            // height is 1152×720/1920 = 432, capped at the screen height.
            lp.width = dm.widthPixels * 6 / 10
            lp.height = (lp.width.toLong() * srcH / srcW).toInt().coerceAtMost(dm.heightPixels)
        }
        runCatching { windowManager(ctx).updateViewLayout(p, lp) }
    }

    private fun addBubble(ctx: Context) {
        if (bubble != null) {
            bubble?.text = labelOf(ctx, entryPkg)
            return
        }
        val density = ctx.resources.displayMetrics.density
        val view = TextView(ctx).apply {
            text = labelOf(ctx, entryPkg)
            setTextColor(Color.WHITE)
            setBackgroundColor(0xCC202020.toInt())
            val pad = (10 * density).toInt()
            setPadding(pad, pad / 2, pad, pad / 2)
            setOnClickListener { InstrumentCastController.onCollapsedEntryClick(ctx, entryPkg) }
        }
        val params = overlayParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.TOP or Gravity.END,
        ).apply { y = (56 * density).toInt() }
        try {
            windowManager(ctx).addView(view, params)
            bubble = view
        } catch (t: Throwable) {
            Logger.w(TAG, "入口气泡加窗失败", t)
        }
    }

    private fun removeBubble() {
        val b = bubble ?: return
        bubble = null
        appContext?.let { runCatching { windowManager(it).removeViewImmediate(b) } }
    }

    private fun labelOf(ctx: Context, pkg: String): String = runCatching {
        ctx.packageManager.getApplicationLabel(ctx.packageManager.getApplicationInfo(pkg, 0)).toString()
    }.getOrDefault(pkg)
}
