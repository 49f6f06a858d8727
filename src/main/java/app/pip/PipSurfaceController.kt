/*
 * Runs one picture-in-picture card. The TextureView's SurfaceTexture is wrapped in a Surface that
 * backs a VirtualDisplay, the slot's package is started on that display from a single background
 * thread, and touches on the texture are copied and sent through AcCoreServiceClient to the same
 * display. Control goes from attachTo (inflate and listeners) to the surface callbacks, which call
 * createPipDisplay; that calls startLaunch, which either waits for an auto-launch delay or calls
 * launchApp. launchApp runs the start on the executor and posts the result back to the main
 * thread, where MultiTaskRunnable handles it and isStale decides whether an error is shown.
 * requestId, revision and destroyed are the shared guards: bumping requestId or revision makes
 * queued callbacks drop their work, and destroyed stops every path once release has run.
 */
package app.pip

import android.annotation.SuppressLint
import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.graphics.SurfaceTexture
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import app.boot.LauncherHelper
import app.boot.LauncherPrefs
import app.launcher.nav.NavPopupFunction
import app.launcher.ui.MultiTaskRunnable
import app.launcher.ui.RoundOutline
import app.launcher.ui.ToastHelper
import app.log.Logger
import com.fenvevia.qiangu.launcher.R
import com.fenvevia.qiangu.launcher.ac.AcCoreServiceClient

import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * 一个画中画槽位：把假屏幕（VirtualDisplay）画到 TextureView 上，
 * 把配置的应用启动到假屏幕里，并把触摸注入到假屏幕。
 */
class PipSurfaceController(
    val slot: Slot,
    val slotResolver: NavPopupFunction,
    val onOpen: (Slot) -> Unit,
    val onFallback: (Slot) -> Unit
) : TextureView.SurfaceTextureListener, View.OnTouchListener {
    /** 启动进行中时收到的最后一个包名，启动结束后再处理。 */
    var pendingPackage: String? = null
    /**
     * Display id stored next to pendingPackage when launchApp is called while another launch is
     * still running.
     */
    private var pendingDisplayId = -1

    /** The display a queued launch asked for; a launch result without a display falls back to it. */
    val savedDisplayId: Int get() = pendingDisplayId

    /** Set once a launch on this slot's display reported success. */
    var launched = false
    var ready = false

    /** Told of each launch outcome while its package is still this slot's. */
    var onOutcome: (LaunchResult) -> Unit = {}

    /**
     * Application context set by attachTo and startPip and cleared by release; launchRunnable,
     * startLaunch and createPipDisplay return early while it is null.
     */
    var appContext: Context? = null

    /** true=用户刚手动启动了本槽位的应用，跳过自动启动判断。 */
    private var hasTarget = false

    /**
     * Used with hasTarget in startLaunch: if either is true the launch is immediate, and the
     * isActive check and the auto-launch delay are skipped.
     */
    private var forceLaunch = false


    // ========= 视图层级 =========
    /** 卡片根视图，按圆角轮廓裁剪。 */
    private var rootView: View? = null

    /**
     * Gives the SurfaceTexture that backs the VirtualDisplay and receives all touch input; this
     * controller is both its surface listener and its touch listener.
     */
    private var textureView: TextureView? = null
    /**
     * Its visibility decides the mode: while VISIBLE, onTouch treats input as taps on the card and
     * the action button is kept shown; while hidden, touches are injected into the virtual
     * display.
     */
    var titleView: TextView? = null
    /**
     * Loading layer shown by showOverlay after errors and by centerTexture, and hidden by
     * hideOverlay; showOverlay does not show it while the title is visible.
     */
    private var overlayView: View? = null

    /** 操作按钮。点击画面后显示，超时后隐藏；淡入只作用在它身上。 */
    var actionView: View? = null

    // ========= 尺寸追踪 =========
    /** centerTexture 锁定的 TextureView 尺寸，Surface 尺寸变化时用来重设 buffer。 */
    private var bufferWidth = 0
    private var bufferHeight = 0
    /**
     * True only between centerTexture and resetTextureLayout or release; while true,
     * onSurfaceTextureSizeChanged forces the texture buffer back to bufferWidth x bufferHeight.
     */
    var hasBufferSize = false

    /** TextureView 的最小可用尺寸（不小于 16 才记录）。 */
    private var minWidth = 0
    private var minHeight = 0

    /** 假屏幕当前的宽、高、dpi。 */
    private var currentWidth = 0
    private var currentHeight = 0
    private var currentDpi = 0

    /** 切换任务时用 revision/requestId 丢弃排队中的旧回调。 */
    var revision = 0
    /**
     * Incremented by reset, startPip and release; launchApp captures its value and isStale
     * compares it, so any launch result from before the increment counts as stale.
     */
    val requestId = AtomicInteger(0)

    /** TextureView 提供给 VirtualDisplay 的真实 Surface。 */
    private var surface: Surface? = null

    // ========= 假屏幕生命周期 =========
    private var virtualDisplay: VirtualDisplay? = null

    /** 当前假屏 id。<0 表示还没有可用显示上下文。 */
    var displayId = -1

    /**
     * All UI work and delayed runnables go through this main-looper handler; removeCallbacks
     * matches by instance, so the runnables below must always be posted as the same objects.
     */
    val mainHandler = Handler(Looper.getMainLooper())

    // ========= 任务状态 =========
    /** 单线程后台队列，启动请求按顺序执行，不阻塞主线程。 */
    private val executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "qg-system-pip").apply { isDaemon = true; priority = Thread.MAX_PRIORITY }
    }

    /**
     * launchApp sets it with compareAndSet so only one start runs at a time; on the normal path
     * this controller and the result go to MultiTaskRunnable, and launchApp's own catch clears it
     * when the executor refuses the task.
     */
    val launching = AtomicBoolean(false)

    /** 触摸注入走不通时只提示一次，避免点一次 toast 一次。 */
    private val injectWarned = AtomicBoolean(false)

    /**
     * Set only by release and never cleared; posted lambdas and most methods check it first so
     * late callbacks leave the views alone.
     */
    val destroyed = AtomicBoolean(false)

    /** 自动启动的延迟任务。 */
    private val launchRunnable = Runnable {
        // Reads appContext, packageName and displayId when it runs, not when it is posted, so a
        // later startPip or releaseDisplay changes what it does; a displayId below 0 means there
        // is no display and nothing is launched.
        val context = appContext ?: return@Runnable
        val target = packageName ?: return@Runnable
        if (destroyed.get()) return@Runnable
        val launchDisplayId = displayId
        if (launchDisplayId >= 0) launchApp(launchDisplayId, context, target)
    }

    /**
     * Running it hides the overlay; scheduleReshow posts it with a 220 ms delay, and showOverlay
     * and cancelReshow remove it.
     */
    val reshowRunnable = Runnable { hideOverlay() }

    /**
     * Posted by scheduleHintHide with a 3000 ms delay; hideActionView can still keep the button
     * visible when it runs.
     */
    private val hideHintRunnable = Runnable { actionView?.let { hideActionView(it) } }

    /**
     * The package this slot targets now; null until startLaunch loads it from
     * MotionInjector.slotLink or startPip sets it. isStale compares a finished launch's package
     * with it, so changing it discards that result.
     */
    @Volatile var packageName: String? = null

    // ========= 触摸 =========
    var touchBlocked = false
    /**
     * Tap detection for onTouch: a tap counts only when ACTION_UP lands within the scaled touch
     * slop of the ACTION_DOWN point.
     */
    private var pressed = false
    private var downX = 0f
    private var downY = 0f

    /** 超时后隐藏操作按钮；提示层或弹窗显示时保持可见。 */
    fun hideActionView(view: View) {
        if (destroyed.get()) return
        // The button goes INVISIBLE only when the title is hidden and no
        // MotionInjector.activePopup is showing; in every other case it is made fully opaque and
        // visible, so a scheduled hide cannot remove it from under a popup or the hint.
        if (titleView?.visibility != View.VISIBLE) {
            val popup = MotionInjector.activePopup
            if (popup == null || !popup.isShowing) {
                view.visibility = View.INVISIBLE
                return
            }
        }
        view.alpha = 1f
        view.visibility = View.VISIBLE
    }

    // ========= View 生命周期 =========
    fun attachTo(parent: FrameLayout) {
        val context = parent.context
        appContext = context.applicationContext
        val root = LayoutInflater.from(context).inflate(R.layout.view_system_pip, parent, false)
        rootView = root
        textureView = root.findViewById(R.id.pip_texture)
        titleView = root.findViewById(R.id.pip_title)
        overlayView = root.findViewById(R.id.pip_overlay)
        root.findViewById<ImageView>(R.id.pip_off)
        val action = root.findViewById<View>(R.id.pip_action)
        actionView = action
        titleView?.setOnClickListener { onOpen.invoke(slot) }
        // An empty click listener makes the root clickable, so taps on the card are consumed
        // instead of reaching views behind it.
        root.setOnClickListener {}
        val radiusPx = LauncherHelper.scaleDp(root.context, 8f)
        (root as? ViewGroup)?.apply {
            clipChildren = true
            clipToPadding = true
        }
        // Outline clipping rounds the card corners by 8 dp, scaled through LauncherHelper.scaleDp.
        root.outlineProvider = RoundOutline(2, radiusPx)
        root.clipToOutline = true
        textureView?.apply {
            setLayerType(View.LAYER_TYPE_HARDWARE, null)
            isClickable = true
            setOnTouchListener(this@PipSurfaceController)
            surfaceTextureListener = this@PipSurfaceController
        }
        val currentTarget = MotionInjector.slotLink(context, slot)
        // 有已保存目标时显示应用名，除非不自动启动；没有目标就显示提示。
        if (!currentTarget.isNullOrBlank()) {
            // On a new controller hasTarget is false, so a saved target shows the app label only
            // when MotionInjector.isActive reports the slot as active; otherwise the hint is
            // shown.
            if (!hasTarget && !MotionInjector.isActive(context, slot)) {
                setHintShown(true)
            } else {
                showAppLabel()
            }
        } else {
            setHintShown(true)
        }
        parent.addView(root, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        action.setOnClickListener { onFallback.invoke(slot) }
    }

    /**
     * Re-applies the layout and the display size. Each call bumps revision, so a texture post left
     * by an earlier call sees the mismatch and does nothing. There are three paths: if the texture
     * is not available yet, resetTextureLayout is posted; if a display exists, it is resized;
     * otherwise a display is created.
     */
    fun refresh() {
        if (destroyed.get()) return
        val currentRevision = revision + 1
        revision = currentRevision
        hideOverlay()
        val currentTextureView = textureView ?: return
        if (!currentTextureView.isAvailable) {
            currentTextureView.post {
                if (!destroyed.get() && currentRevision == revision) resetTextureLayout()
            }
            return
        }
        val texture = currentTextureView.surfaceTexture ?: return
        if (virtualDisplay != null && displayId >= 0) {
            if (currentRevision != revision) return
            // Setting the cached size and dpi to -1 makes resizeDisplay's equality check fail, so
            // it always calls VirtualDisplay.resize once with the latest minWidth and minHeight.
            currentWidth = -1
            currentHeight = -1
            currentDpi = -1
            resizeDisplay()
            currentTextureView.invalidate()
        } else {
            if (currentRevision != revision) return
            createPipDisplay(texture)
        }
    }

    // ========= 配置生命周期 =========
    fun isCurrentPackage(packageName: String): Boolean {
        val target = packageName.trim()
        if (target.isEmpty()) return false
        if (this.packageName?.trim() == target) return true
        val context = appContext ?: return false
        return MotionInjector.slotLink(context, slot) == target
    }

    /** 清除本槽位的配置并回到初始状态。 */
    fun reset() {
        val context = appContext
        // Makes any launch still running report stale in isStale, so its result shows no error.
        requestId.incrementAndGet()
        pendingPackage = null
        hasTarget = false
        forceLaunch = false
        packageName = null
        pendingPackage = null
        touchBlocked = false
        mainHandler.removeCallbacks(launchRunnable)
        context?.let { MotionInjector.setSlotLink(it, slot, null) }
        // Runs after the current main-thread work. With packageName now null, startLaunch re-reads
        // the slot link and shows the hint if the link is blank.
        mainHandler.post {
            if (destroyed.get()) return@post
            centerTexture()
            startLaunch(appContext ?: rootView?.context ?: return@post)
        }
    }

    /** 取消延迟隐藏加载层并立即隐藏。 */
    fun cancelReshow() {
        if (destroyed.get()) return
        mainHandler.removeCallbacks(reshowRunnable)
        hideOverlay()
    }

    // ========= 创建假屏 =========
    /** 按 TextureView 尺寸和保存的 dpi 创建假屏幕，成功后启动配置的应用。 */
    fun createPipDisplay(texture: SurfaceTexture) {
        // Returns if a display already exists, so the available, size-changed and refresh paths
        // can all call it and only one VirtualDisplay is made.
        if (destroyed.get() || virtualDisplay != null) return
        val view = textureView
        // Uses the view's current size, but never less than the last size recorded by updateSize.
        // Example: a 0x0 view before layout with minWidth 400 and minHeight 300 gives 400x300.
        // Below 32 px on either side it waits for a later callback.
        val width = (view?.width ?: minWidth).coerceAtLeast(minWidth)
        val height = (view?.height ?: minHeight).coerceAtLeast(minHeight)
        if (width < 32 || height < 32) return
        updateSize(width, height)
        if (destroyed.get() || virtualDisplay != null) return
        val context = appContext ?: return
        val safeWidth = width.coerceAtLeast(16)
        val safeHeight = height.coerceAtLeast(16)
        // The dpi is stored per slot under "pip_dpi_" plus the lower-case slot name, with a
        // default of 160. A stored value that is not in MotionInjector.DPI_OPTIONS is replaced by
        // 160.
        val savedDpi = LauncherPrefs.of(context)
            .getInt("pip_dpi_" + slot.name.lowercase(Locale.ROOT), 160)
        val dpi = if (savedDpi in MotionInjector.DPI_OPTIONS) savedDpi else 160
        // "display" is the value of Context.DISPLAY_SERVICE.
        val displayManager = context.getSystemService("display") as? DisplayManager
        if (displayManager == null) {
            showError(context, "没有显示服务")
            return
        }
        val startTime = SystemClock.elapsedRealtime()
        try {
            // Each slot ordinal gets its own display name; an ordinal above 2 throws, and the
            // catch below turns that into showError.
            val name = when (slot.ordinal) {
                0 -> "qg-pip-single"
                1 -> "qg-pip-left"
                2 -> "qg-pip-right"
                else -> throw NoWhenBranchMatchedException()
            }
            // Kept in surface so that releaseDisplay frees it together with the display.
            val firstSurface = Surface(texture)
            surface = firstSurface
            var display = displayManager.createVirtualDisplay(
                name, safeWidth, safeHeight, dpi, firstSurface,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION
            )
            var newDisplayId = display.display?.displayId ?: -1
            if (newDisplayId < 0) {
                // 没拿到屏幕号时换一个新的 Surface 再建一次
                runCatching { display.release() }
                surface = null
                runCatching { firstSurface.release() }
                val retrySurface = Surface(texture)
                surface = retrySurface
                display = displayManager.createVirtualDisplay(
                    name, safeWidth, safeHeight, dpi, retrySurface,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION
                )
                newDisplayId = display.display?.displayId ?: -1
            }
            // The display is kept even without an id; showError then frees it through
            // releaseDisplay.
            virtualDisplay = display
            displayId = newDisplayId
            currentWidth = safeWidth
            currentHeight = safeHeight
            currentDpi = dpi
            // Logs only when creating the display took more than 80 ms.
            Logger.logIfSlow(SystemClock.elapsedRealtime() - startTime, 80L, "pip", "建假屏幕")
            if (newDisplayId < 0) {
                showError(context, "假屏幕没有屏幕号")
            } else {
                // Launching starts only with a valid display id, because launches target
                // displayId.
                startLaunch(context)
            }
        } catch (e: Throwable) {
            // Any failure, including createVirtualDisplay throwing, ends in showError, which frees
            // whatever was created and shows the overlay.
            showError(context, e.message)
        }
    }

    // ========= VirtualDisplay 渲染 =========
    fun resizeDisplay() {
        val currentVirtualDisplay = virtualDisplay ?: return
        val safeWidth = minWidth.coerceAtLeast(16)
        val safeHeight = minHeight.coerceAtLeast(16)
        val context = appContext
        var dpi = 160
        if (context != null) {
            val savedDpi = LauncherPrefs.of(context)
                .getInt("pip_dpi_" + slot.name.lowercase(Locale.ROOT), 160)
            if (savedDpi in MotionInjector.DPI_OPTIONS) dpi = savedDpi
        }
        if (safeWidth == currentWidth && safeHeight == currentHeight && dpi == currentDpi) return
        // The cache is updated only if resize does not throw, so a failed resize is tried again on
        // the next call.
        runCatching {
            currentVirtualDisplay.resize(safeWidth, safeHeight, dpi)
            currentWidth = safeWidth
            currentHeight = safeHeight
            currentDpi = dpi
        }
    }

    /**
     * Resets displayId and all size caches first, so launch paths that check displayId >= 0 stop
     * at once. The display is released before its surface. A second call only resets the fields
     * again, because both references are null.
     */
    fun releaseDisplay() {
        displayId = -1
        minWidth = 0
        minHeight = 0
        currentWidth = 0
        currentHeight = 0
        currentDpi = 0
        runCatching { virtualDisplay?.release() }
        virtualDisplay = null
        runCatching { surface?.release() }
        surface = null
    }

    /**
     * Tears the display down at once, then posts showOverlay so the overlay appears after the
     * current main-thread work; destroyed is checked both before and inside the post.
     */
    fun showError(context: Context, message: String?) {
        releaseDisplay()
        if (destroyed.get()) return
        mainHandler.post {
            if (!destroyed.get()) showOverlay()
        }
    }

    /**
     * Chooses between an immediate and a delayed launch. packageName is loaded from the slot link
     * only when it is null. If neither hasTarget nor forceLaunch is set, isActive must be true and
     * the delay is getCount × 1000 ms. Example: a count of 3 posts launchRunnable 3000 ms later,
     * and a count of 0 launches now with the same checks.
     */
    fun startLaunch(context: Context) {
        val currentPackage = packageName ?: MotionInjector.slotLink(context, slot).also { packageName = it }
        if (currentPackage.isNullOrBlank()) {
            setHintShown(true)
            return
        }
        if (!hasTarget && !forceLaunch) {
            if (!MotionInjector.isActive(context, slot)) {
                setHintShown(true)
                return
            }
            showAppLabel()
            val delayMs = MotionInjector.getCount(context, slot) * 1000L
            // Drops any earlier auto-launch so only one stays queued.
            mainHandler.removeCallbacks(launchRunnable)
            if (delayMs <= 0L) {
                val launchContext = appContext ?: return
                val launchPackage = packageName ?: return
                if (destroyed.get()) return
                val launchDisplayId = displayId
                if (launchDisplayId >= 0) launchApp(launchDisplayId, launchContext, launchPackage)
            } else {
                mainHandler.postDelayed(launchRunnable, delayMs)
            }
            return
        }
        showAppLabel()
        launchApp(displayId, context, currentPackage)
    }

    /** 处理启动期间记下的请求，仅当它仍是当前包名时才启动。 */
    fun resumePending(context: Context, fallbackPackage: String?) {
        // The queued package wins over fallbackPackage, and pendingPackage is cleared either way,
        // so a request is resumed at most once; it launches on the current displayId.
        val target = pendingPackage ?: fallbackPackage
        pendingPackage = null
        if (target.isNullOrBlank() || target != packageName) return
        val disId = displayId
        if (disId >= 0) launchApp(disId, context, target)
    }

    /** 在后台线程把应用启动到假屏幕上；已有启动进行中时只记下最后一次请求。 */
    fun launchApp(id: Int, context: Context, pkgName: String) {
        if (destroyed.get() || executor.isShutdown) return
        // Only one start runs at a time. A call made during a launch just overwrites
        // pendingPackage and pendingDisplayId, so after three quick calls only the last one is
        // kept for resumePending.
        if (!launching.compareAndSet(false, true)) {
            pendingPackage = pkgName
            pendingDisplayId = id
            return
        }
        pendingPackage = null
        showAppLabel()
        val safeContext = context.applicationContext
        // The requestId at call time travels with the request; if startPip, reset or release bumps
        // it, isStale is true for this result.
        val safeId = requestId.get()
        try {
            executor.execute {
                // Stays IgnoredLaunch when the package has no launch intent; becomes Launched only
                // after startActivity returns without throwing.
                var outcome: LaunchResult = IgnoredLaunch
                val error = runCatching {
                    val intent = safeContext.packageManager.getLaunchIntentForPackage(pkgName)
                    if (intent != null) {
                        // NEW_TASK is required because safeContext is an application context, not
                        // an Activity; setLaunchDisplayId sends the activity to the virtual
                        // display.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        safeContext.startActivity(
                            intent,
                            ActivityOptions.makeBasic().setLaunchDisplayId(id).toBundle()
                        )
                        outcome = Launched
                    }
                }.exceptionOrNull()
                // The result is handled on the main thread; a thrown error becomes a LaunchFailure
                // carrying its message, or its class name when there is no message.
                mainHandler.post {
                    val stale = isStale(safeId, pkgName)
                    // Finished as a launch through the core is: the flag is cleared, a queued
                    // request goes on, launched and the opening label follow the outcome and
                    // onOutcome hears it.
                    MultiTaskRunnable(this, safeId, pkgName, safeContext, id,
                        error?.let { LaunchFailure(it.message ?: it.javaClass.simpleName) } ?: outcome).run()
                    // The error overlay is shown only for a result that is still current.
                    if (error != null && !stale) {
                        showError(safeContext, error.message)
                    }
                }
            }
        } catch (e: Throwable) {
            launching.set(false)
            mainHandler.post {
                if (!isStale(safeId, pkgName)) showOverlay()
            }
        }
    }

    // ========= 状态刷新 =========
    /** 请求已过期：已释放、已被新请求取代或包名已变。 */
    fun isStale(safeId: Int, pkgName: String?) =
        destroyed.get() || safeId != requestId.get() || packageName != pkgName

    /**
     * Turns the title into a non-clickable status label: "opening" with the app label from
     * PackageManager, or the plain launching text when the package is blank or its label cannot be
     * read, such as an uninstalled package. It sets touchBlocked so taps on the label do not start
     * another launch.
     */
    fun showAppLabel() {
        if (destroyed.get()) return
        touchBlocked = true
        val view = titleView ?: return
        val context = appContext ?: view.context
        val pkg = packageName ?: MotionInjector.slotLink(context, slot)
        val name = pkg
            ?.trim()
            .orEmpty()
            .takeIf(String::isNotEmpty)
            ?.let { target ->
                runCatching {
                    val packageManager = context.packageManager
                    packageManager.getApplicationLabel(packageManager.getApplicationInfo(target, 0))
                        .toString().trim()
                }.getOrNull()
            }
            ?.takeIf(String::isNotEmpty)
        view.text = if (name.isNullOrBlank()) context.getString(R.string.pip_launching)
        else context.getString(R.string.pip_opening, name)
        view.isClickable = false
        view.visibility = View.VISIBLE
        textureView?.visibility = View.VISIBLE
    }

    /** Hides the hint/action view at once and drops its pending auto-hide. */
    fun hideHint() {
        mainHandler.removeCallbacks(hideHintRunnable)
        actionView?.let { hideActionView(it) }
    }

    /**
     * Always clears touchBlocked. true shows the clickable hint (fs_desc when a package is set,
     * fs_add_app_tip otherwise), keeps the action button without an auto-hide, and hides the
     * texture when there is no package. false hides the title, shows the texture and lets
     * toggleHint schedule the button's hide.
     */
    fun setHintShown(isShow: Boolean) {
        touchBlocked = false
        val view = titleView ?: return
        view.isClickable = isShow
        view.visibility = if (isShow) View.VISIBLE else View.GONE
        if (isShow) {
            fadeActionView(false)
            mainHandler.removeCallbacks(hideHintRunnable)
            val context = appContext ?: view.context
            val target = context?.let { packageName ?: MotionInjector.slotLink(it, slot) }
            val hasPackage = !target.isNullOrBlank()
            view.setText(if (hasPackage) R.string.fs_desc else R.string.fs_add_app_tip)
            textureView?.visibility = if (hasPackage) View.VISIBLE else View.INVISIBLE
        } else {
            textureView?.visibility = View.VISIBLE
            toggleHint()
        }
    }

    /**
     * Cancels any pending hide first; the overlay is not shown while the title is visible, so the
     * hint stays uncovered.
     */
    fun showOverlay() {
        if (destroyed.get()) return
        mainHandler.removeCallbacks(reshowRunnable)
        if (titleView?.visibility == View.VISIBLE) return
        overlayView?.visibility = View.VISIBLE
    }

    /** 把 TextureView 固定为当前像素尺寸并居中，buffer 与之一致，避免被父布局拉伸。 */
    fun centerTexture() {
        showOverlay()
        val view = textureView ?: return
        val childWidth = view.width
        val childHeight = view.height
        // Before layout the view is under 16 px, so only the overlay is shown and nothing is
        // locked.
        if (childWidth < 16 || childHeight < 16) return
        // Once the size is recorded, onSurfaceTextureSizeChanged keeps restoring this buffer size
        // on every resize.
        hasBufferSize = true
        bufferWidth = childWidth
        bufferHeight = childHeight
        view.surfaceTexture?.setDefaultBufferSize(childWidth, childHeight)
        val lp = view.layoutParams as? FrameLayout.LayoutParams ?: return
        lp.width = childWidth
        lp.height = childHeight
        lp.gravity = Gravity.CENTER
        view.layoutParams = lp
        (view.parent as? ViewGroup)?.clipChildren = true
        (view.parent as? ViewGroup)?.clipToPadding = true
    }

    /** 恢复 TextureView 填满父布局。 */
    fun resetTextureLayout() {
        val textureView = textureView
        // Without a texture view, the only thing left to do is schedule the overlay to hide.
        if (textureView == null) {
            scheduleReshow()
            return
        }
        hasBufferSize = false
        bufferWidth = 0
        bufferHeight = 0
        textureView.scaleX = 1f
        textureView.scaleY = 1f
        (textureView.layoutParams as? FrameLayout.LayoutParams)?.let { lp ->
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT
            textureView.layoutParams = lp
        }
        (textureView.parent as? ViewGroup)?.clipChildren = false
        // Posted so that the invalidate and the overlay hide run after the new MATCH_PARENT params
        // are applied.
        textureView.post {
            if (destroyed.get()) return@post
            textureView.invalidate()
            if (overlayView?.visibility == View.VISIBLE) hideOverlay()
        }
    }

    /** 加载层还在显示时，稍后再隐藏它。 */
    fun scheduleReshow() {
        if (destroyed.get()) return
        val overlay = overlayView ?: return
        if (overlay.visibility == View.VISIBLE) {
            mainHandler.removeCallbacks(reshowRunnable)
            val textureView = textureView
            if (textureView == null) {
                mainHandler.postDelayed(reshowRunnable, 220L)
                return
            }
            // With a texture view, the 220 ms timer starts only after the view's queued work has
            // run, and it is dropped if the overlay was hidden in the meantime.
            textureView.post {
                if (destroyed.get() || overlayView?.visibility != View.VISIBLE) return@post
                mainHandler.removeCallbacks(reshowRunnable)
                mainHandler.postDelayed(reshowRunnable, 220L)
            }
        }
    }

    fun hideOverlay() {
        if (destroyed.get()) return
        overlayView?.visibility = View.GONE
    }

    // ========= Surface 回调 =========
    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        if (destroyed.get()) return
        updateSize(width, height)
        val view = textureView
        if (view == null) {
            createPipDisplay(surface)
            return
        }
        view.post {
            if (!destroyed.get()) createPipDisplay(surface)
        }
    }

    /**
     * Frees the display so it stops drawing into the texture; returning true tells TextureView
     * that it releases the SurfaceTexture itself.
     */
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        releaseDisplay()
        return true
    }

    /**
     * When centerTexture has locked a buffer size, the new size is overridden. Example: locked at
     * 640x360, resized to 800x600, the buffer stays 640x360. A display that failed earlier is
     * tried again here.
     */
    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        updateSize(width, height)
        if (hasBufferSize && bufferWidth > 0 && bufferHeight > 0) {
            surface.setDefaultBufferSize(bufferWidth, bufferHeight)
        }
        if (virtualDisplay == null) createPipDisplay(surface)
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
    }

    /**
     * Values under 16 are ignored, so a collapsed layout pass keeps the last usable size. Example:
     * (0, 480) keeps the old width and sets the height to 480.
     */
    fun updateSize(width: Int, height: Int) {
        if (width >= 16) minWidth = width
        if (height >= 16) minHeight = height
    }

    // ========= 假屏触摸注入 =========
    /** 提示层显示时按点击处理；否则把触摸注入到假屏幕。 */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        val titleView = titleView
        if (titleView?.visibility == View.VISIBLE) {
            if (!touchBlocked) {
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        downX = event.x; downY = event.y; pressed = true
                    }
                    MotionEvent.ACTION_UP -> {
                        if (pressed) {
                            pressed = false; val sl = ViewConfiguration.get(view.context).scaledTouchSlop
                            val dx = event.x - downX; val dy = event.y - downY
                            // Squared distances are compared, so no square root is needed.
                            // Example: with a slop of 8, a move of (5, 6) gives 61 ≤ 64 and counts
                            // as a tap.
                            if (dx * dx + dy * dy <= sl.toFloat() * sl.toFloat()) handleTap()
                        }
                    }
                    MotionEvent.ACTION_CANCEL -> pressed = false
                }
            } else pressed = false
            // While the title is visible, every event is consumed and none reaches the display.
            return true
        }
        pressed = false
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            // On ACTION_DOWN the parent is stopped from intercepting the rest of the gesture, and
            // the action button is shown.
            view.parent?.requestDisallowInterceptTouchEvent(true)
            toggleHint()
        }
        val targetDisplayId = displayId
        // With no display the event is still consumed, but nothing is injected.
        if (targetDisplayId < 0) return true
        val injected = run {
            // A copy is injected and recycled in finally; the original event stays with the
            // framework.
            val copy = MotionEvent.obtain(event)
            try {
                val client = AcCoreServiceClient.getInstance()
                if (client.isConnected) {
                    val accepted = client.injectPipMotion(targetDisplayId, copy)
                    if (!accepted) PipNotice.reportFailure("shell 通道未收下")
                    accepted
                } else {
                    PipNotice.disconnectedWarned.compareAndSet(false, true)
                    false
                }
            } catch (e: Throwable) {
                PipNotice.reportFailure(e.message ?: e.javaClass.simpleName)
                false
            } finally {
                copy.recycle()
            }
        }
        // The toast appears at most once per controller, and only on ACTION_DOWN, so a failing
        // gesture does not raise a toast for each move.
        if (!injected && event.actionMasked == MotionEvent.ACTION_DOWN) {
            val context = view.context
            if (injectWarned.compareAndSet(false, true)) {
                ToastHelper.show(context, false, R.string.pip_touch_unavailable)
            }
        }
        return true
    }

    /** 显示操作按钮并在超时后隐藏；提示层显示时不自动隐藏。 */
    fun toggleHint() {
        if (destroyed.get()) return
        if (titleView?.visibility == View.VISIBLE) {
            fadeActionView(false)
            mainHandler.removeCallbacks(hideHintRunnable)
        } else {
            fadeActionView(true)
            scheduleHintHide()
        }
    }

    /**
     * With no package set, the slot goes to onOpen; otherwise the package is started through
     * startPip.
     */
    fun handleTap() {
        if (touchBlocked) return
        val context = appContext ?: rootView?.context ?: return
        val targetPackage = packageName ?: MotionInjector.slotLink(context, slot)
        if (targetPackage.isNullOrBlank()) {
            onOpen(slot)
            return
        }
        startPip(context, targetPackage)
    }

    /** 启动本槽位应用。 */
    fun startPip(context: Context, packageName: String?) {
        appContext = context.applicationContext
        mainHandler.removeCallbacks(launchRunnable)
        // Makes the result of any earlier launch stale.
        requestId.incrementAndGet()
        pendingPackage = null
        this.packageName = packageName
        forceLaunch = false
        // With hasTarget set, later startLaunch calls, such as after the display is created again,
        // launch at once instead of following the auto-launch rules.
        hasTarget = !packageName.isNullOrBlank()
        pendingPackage = null
        if (packageName.isNullOrBlank()) {
            setHintShown(true)
            return
        }
        showAppLabel()
        val disId = displayId
        // Without a display only the label is shown; createPipDisplay later calls startLaunch,
        // which launches at once because hasTarget is set.
        if (disId < 0) return
        launchApp(disId, context.applicationContext, packageName.trim())
    }

    /** 3 秒后隐藏操作按钮。 */
    fun scheduleHintHide() {
        mainHandler.removeCallbacks(hideHintRunnable)
        if (destroyed.get() || titleView?.visibility == View.VISIBLE) return
        mainHandler.postDelayed(hideHintRunnable, 3000L)
    }

    /** 显示操作按钮，可选淡入。 */
    fun fadeActionView(isShow: Boolean) {
        val buttonView = actionView ?: return
        val animation = buttonView.animate()
        // The running animation is cancelled first. With isShow true and alpha below 0.99, alpha
        // animates to 1 over 180 ms; otherwise it jumps to 1. This method never hides the button.
        animation.cancel()
        buttonView.visibility = View.VISIBLE
        if (isShow && buttonView.alpha < 0.99f) {
            animation
                .alpha(1f)
                .setDuration(180L)
                .start()
        } else {
            buttonView.alpha = 1f
        }
    }

    /** 释放 Handler/TextureView Surface/VirtualDisplay。调用后本对象不再复用。 */
    fun release() {
        // Set first so that callbacks already queued see it and return.
        destroyed.set(true)
        revision++
        requestId.incrementAndGet()
        pendingPackage = null
        mainHandler.removeCallbacks(launchRunnable)
        mainHandler.removeCallbacks(hideHintRunnable)
        mainHandler.removeCallbacks(reshowRunnable)
        actionView?.animate()?.cancel()
        actionView = null
        overlayView = null
        hasBufferSize = false
        bufferWidth = 0
        bufferHeight = 0
        packageName = null
        pendingPackage = null
        hasTarget = false
        forceLaunch = false
        touchBlocked = false
        // Listeners are cleared before releaseDisplay, so later surface or touch callbacks no
        // longer reach this object.
        textureView?.surfaceTextureListener = null
        textureView?.setOnTouchListener(null)
        releaseDisplay()
        rootView = null
        textureView = null
        titleView = null
        appContext = null
        // After shutdown, launchApp returns at once because executor.isShutdown is true.
        executor.shutdownNow()
    }
}
