/*
 * Builds a navigation-bar overlay window, adds it through WindowManager as an accessibility
 * overlay sized to the nav bar height, and keeps it in step with theme, layout and user settings.
 * ensureAttached inflates the layout once, adds it to the window, and then either releases it
 * through a deferred refresh or holds it hidden; tearDown undoes all of this and detaches every
 * listener and click handler it set. Several controllers for the climate bar, music card, status
 * panel, spectrum and seat rows are created lazily on the shared root view, and each refresh
 * method updates whichever of them exist. The hidden, pendingShow and token fields gate posted
 * work, so a refresh queued before a hide or tear-down does nothing. ensureAttached and
 * updateVisibility run under lock, and the deferred refreshes run on the main looper or on the
 * root view.
 */
package app.boot

import android.animation.ObjectAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import com.fenvevia.qiangu.launcher.ac.CoreNotificationHub
import com.fenvevia.qiangu.launcher.nav.NavBarReorderRowLayout
import com.google.android.material.card.MaterialCardView

import app.apps.LicenseManager
import app.boot.AppContextHolder.Companion.ContextUtils
import app.fileimport.CustomFontManager
import app.launcher.ActivityLauncher
import app.launcher.nav.DeviceFeatureFlags
import app.launcher.nav.NavBarItem
import app.launcher.nav.NavShortcuts
import app.launcher.nav.ReorderDragController
import app.launcher.nav.SeatBarController
import app.launcher.nav.SwitchBinder
import app.launcher.nav.SystemStatusPanel
import app.launcher.task.ButtonClickListener2
import app.launcher.ui.LongClickHandler
import app.music.DisplayTarget
import app.music.MusicPlaybackHub
import app.velnovik.NavBarSpectrumController
import app.overlay2.ReleaseFlags
import app.pip.NavBarController
import app.settings.PermissionUtils
import app.statusbar.StatusBarListener
import app.tasks.ui.UiActionRunnable
import androidx.core.widget.ImageViewCompat
import overlay.ViewWrapper

import java.lang.ref.WeakReference
import kotlin.math.roundToInt

/**
 * The same context and windowManager are used for every add, layout update and removal of the
 * overlay root. One instance can attach, tear down and attach again, and each tear-down bumps the
 * generation counters below.
 */
class NavBarOverlay(@JvmField val context: Context, @JvmField val windowManager: WindowManager) {
    /**
     * Registered with SystemBarVisibility in inflateOverlay and removed in tearDown, so it is
     * never left in that listener list once the root is gone.
     */
    @JvmField val statusBarListener = StatusBarListener(1, this)
    /**
     * Main-looper handler. refreshRunnable is posted here when there is no root view, and so are
     * the UiActionRunnable after an attach and the ClimateWarmTask retries.
     */
    @JvmField val handler = Handler(Looper.getMainLooper())
    /**
     * Monitor held by ensureAttached and updateVisibility, so attach and show or hide requests
     * coming from different callers do not interleave.
     */
    @JvmField val lock = Any()
    /** The refresh after a deferred show; a later hide or tear-down makes it stale. */
    @JvmField val refreshRunnable = Runnable {
        // Worked case: scheduleDeferredShow sets both tokens to 5, then hideTemporarily raises
        // updateToken to 6 before the 120 ms delay ends. The tokens no longer match, so the
        // runnable skips refreshBackgroundOnly.
        if (scheduledToken == updateToken && !hidden) refreshBackgroundOnly()
    }

    /**
     * The ViewWrapper-wrapped inflated layout. It is null before inflateOverlay and after
     * tearDown, and most methods here return early or skip their work while it is null.
     */
    @JvmField var rootView: ViewGroup? = null
    /**
     * Created in addViewToWindow just before addView. updateWindowPosition and
     * refreshWindowOrientation change its height and y in place and reapply it, and tearDown drops
     * it.
     */
    @JvmField var overlayParams: WindowManager.LayoutParams? = null
    /**
     * These controllers are created lazily once a root exists and are nulled in tearDown. Every
     * caller uses safe calls, so a controller that is still null just skips its part of a refresh.
     */
    @JvmField var navBarController: NavBarAcView? = null
    @JvmField var edgeController: NavCardController? = null
    @JvmField var toggleController: SystemStatusPanel? = null
    @JvmField var spectrumController: NavBarSpectrumController? = null
    @JvmField var extraRowController: SeatBarController? = null
    @JvmField var reorderController: ReorderDragController? = null
    /**
     * Theme cache written by applyNavBarTheme and compared by refreshTheme. tearDown resets it to
     * null and 0, and because null never equals a Boolean, the next refreshTheme always re-themes.
     */
    @JvmField var lastNightMode: Boolean? = null
    @JvmField var lastIconColor: Int = 0

    /**
     * Raised on each tear-down. addViewToWindow hands the value current at posting time to the
     * UiActionRunnable it posts.
     */
    @JvmField var attachGeneration = 0
    /**
     * Lets setupControls run its body once per attach. tearDown clears it, so controllers are
     * rebuilt on the next attach.
     */
    @JvmField var controlsReady = false
    /**
     * Limits the post-attach UiActionRunnable to one post per attach, whichever branch of
     * addViewToWindow runs.
     */
    @JvmField var refreshPosted = false
    /**
     * Cleared by tearDown. While it is false, syncCoreBarVisibility, updateExtraRowState,
     * updateSpectrumState and updateStatusText each hide, detach or cancel their part.
     */
    @JvmField var featureEnabled = false
    /**
     * Counter handed to each ClimateWarmTask. It is raised by scheduleClimateWarmup and by
     * tearDown.
     */
    @JvmField var warmGeneration = 0
    /**
     * Set only after addView succeeds or is recovered. isOverlayShown trusts it before asking the
     * view whether it is attached.
     */
    @JvmField var addedToWindow = false
    /**
     * True between hideTemporarily and the next scheduleDeferredShow or tearDown. While set, the
     * status text, music card, spectrum and fan spin stay paused.
     */
    @JvmField var hidden = false
    /**
     * Set when ReleaseFlags is enabled at show time, which keeps the bar hidden.
     * scheduleDeferredShow refuses to run while it is true.
     */
    @JvmField var pendingShow = false
    /**
     * Holds the last failure from addView or ensureAttached. A successful or recovered addView
     * clears it.
     */
    @JvmField var lastError: Throwable? = null
    /**
     * Raised by every hide, deferred show and tear-down. scheduledToken keeps the value from the
     * moment refreshRunnable was posted, so any later change makes that post stale.
     */
    @JvmField var updateToken = 0
    @JvmField var scheduledToken = 0

    companion object {
        /**
         * Held weakly so this static field does not keep a detached view alive. It is written in
         * inflateOverlay and cleared in tearDown only when it still points at that instance's
         * root.
         */
        @JvmField @Volatile var attachedRootRef: WeakReference<View>? = null

        /** The attached bar's root, as some callers name it. */
        val viewRef: WeakReference<View>? get() = attachedRootRef
        /**
         * Weak reference to the NavCardController built in setupControls. tearDown clears it
         * whenever its referent is still reachable.
         */
        @JvmField @Volatile var edgeBarRef: WeakReference<NavCardController>? = null

        /** The nav-app popup request the bar has open, cleared when the popup state is reset. */
        @JvmField @Volatile var pendingRequest: Any? = null

        /**
         * scheduleClimateWarmup posts one ClimateWarmTask per entry: one immediately and one after
         * 500 ms.
         */
        @JvmField val retryDelaysMs = longArrayOf(0L, 500L)

        @JvmStatic
        fun applyBackgroundAlpha(context: Context) {
            val alpha = CoverUtils.getBackgroundAlpha(context)
            CoverUtils.isLightMode(context)
            alpha.coerceIn(0, 100)
        }

        /**
         * Reuses an existing GradientDrawable so its shape and corners are kept and only the fill
         * changes. Any other kind of background is replaced by a plain GradientDrawable filled
         * with the colour.
         */
        @JvmStatic
        fun tintBackground(view: View, i: Int) {
            val background = view.background as? GradientDrawable
            if (background != null) {
                background.setColor(i)
                if (view.background !== background) {
                    view.background = background
                }
            } else {
                // The replacement drawable has no shape set, so outline clipping is turned off
                // before it is installed.
                view.clipToOutline = false
                view.background = GradientDrawable().apply {
                    setColor(i)
                }
            }
        }

        /**
         * Sizes one cell of the bar: its height and start margin, two square children with equal
         * padding on every side, and a text child's side margins, minimum width and pixel text
         * size. If the cell id is not found, nothing happens; a missing child is skipped.
         * applyDimensions calls it for two seat cells.
         */
        @JvmStatic
        fun applyCellSizes(
            bar: View,
            itemHeight: Int,
            itemSize: Int,
            itemPadding: Int,
            textMargin: Int,
            textMinWidth: Int,
            textSize: Float,
            cellId: Int,
            firstChildId: Int,
            secondChildId: Int,
            textId: Int,
            startMargin: Int,
        ) {
            val cell = bar.findViewById<View>(cellId) ?: return
            setHeight(cell, itemHeight)
            setStartMargin(cell, startMargin)
            for (childId in listOf(firstChildId, secondChildId)) {
                cell.findViewById<View>(childId)?.let {
                    setSize(it, itemSize)
                    it.setPadding(itemPadding, itemPadding, itemPadding, itemPadding)
                }
            }
            cell.findViewById<TextView>(textId)?.let {
                setHorizontalMargins(it, textMargin)
                if (it.minWidth != textMinWidth) {
                    it.minWidth = textMinWidth
                }
                it.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            }
        }

        @JvmStatic
        fun setHorizontalMargins(view: View, i: Int) {
            // Only LinearLayout params carry the margins used here; other params types are left
            // alone.
            val params = view.layoutParams as? LinearLayout.LayoutParams ?: return
            // Writing layoutParams back requests a new layout. Each setter here returns early when
            // the values already match, because applyDimensions calls these setters on every
            // refreshLayout.
            if (params.marginStart == i && params.marginEnd == i) {
                return
            }
            params.marginStart = i
            params.marginEnd = i
            view.layoutParams = params
        }

        @JvmStatic
        fun setHeight(view: View?, height: Int) {
            // Accepts null so callers can pass findViewById results directly; views without layout
            // params are also skipped.
            if (view == null) {
                return
            }
            val layoutParams = view.layoutParams ?: return
            if (layoutParams.height == height) {
                return
            }
            layoutParams.height = height
            view.layoutParams = layoutParams
        }

        @JvmStatic
        fun setSize(view: View?, i: Int) {
            if (view == null) {
                return
            }
            val layoutParams = view.layoutParams ?: return
            if (layoutParams.width == i && layoutParams.height == i) {
                return
            }
            layoutParams.width = i
            layoutParams.height = i
            view.layoutParams = layoutParams
        }

        @JvmStatic
        fun setStartMargin(view: View?, i: Int) {
            if (view == null) {
                return
            }
            // Only the start margin changes; the end margin is kept, unlike setHorizontalMargins,
            // which writes both.
            val params = view.layoutParams as? LinearLayout.LayoutParams ?: return
            if (params.marginStart == i) {
                return
            }
            params.marginStart = i
            view.layoutParams = params
        }
    }

    /**
     * Tokens and generations are raised before anything is removed, so every runnable or warm task
     * already queued sees stale values. refreshRunnable is removed from both the root and the
     * handler because scheduleDeferredShow may have posted it on either.
     */
    fun tearDown() {
        attachGeneration++
        controlsReady = false
        refreshPosted = false
        featureEnabled = false
        warmGeneration++
        hidden = false
        updateToken++

        rootView?.removeCallbacks(refreshRunnable)
        handler.removeCallbacks(refreshRunnable)
        SystemBarVisibility.listeners.remove(statusBarListener)

        // Edit mode is turned off while the reorder row is still attached, before its window is
        // removed.
        reorderController?.setEditMode(false)

        rootView?.let { view ->
            if (view.isAttachedToWindow) {
                // removeViewImmediate is tried first and removeView is the fallback. removed ends
                // up false only when both throw, and the warning is logged only if the view still
                // reports being attached.
                val removed = runCatching {
                    windowManager.removeViewImmediate(view)
                    true
                }.getOrElse {
                    runCatching {
                        windowManager.removeView(view)
                        true
                    }.getOrDefault(false)
                }
                if (!removed && view.isAttachedToWindow) {
                    Log.w("LauncherBarOverlay", "remove overlay view failed; may leave ghost until WM clears")
                }
            }
        }

        // With the flag cleared, isOverlayShown falls back to asking the view whether it is
        // attached.
        addedToWindow = false
        overlayParams = null

        // The fan icon's tag key can hold either a pending Runnable or a running ObjectAnimator.
        // Each kind is stopped in its own way and then the tag is cleared.
        navBarController?.let { bar ->
            bar.spinDisabled = false
            bar.stopSpin()
            val fan = bar.fanIcon
            val tag = fan.getTag(2131297533)
            if (tag is Runnable) {
                fan.removeCallbacks(tag)
                fan.setTag(2131297533, null)
            } else if (tag is ObjectAnimator) {
                tag.cancel()
                fan.setTag(2131297533, null)
            }
            // The registered flag ensures the climate listener is removed from NavBarAcBridge at
            // most once.
            if (bar.climateListenerRegistered) {
                NavBarAcBridge.removeStateListener(bar.climateListener)
                bar.climateListenerRegistered = false
            }
            // Clearing these click listeners drops the references the buttons hold to their
            // handlers, because the controller itself is about to be dropped.
            bar.powerButton.setOnClickListener(null)
            bar.acButton.setOnClickListener(null)
            bar.autoButton.setOnClickListener(null)
            bar.syncButton.setOnClickListener(null)
            bar.windDownButton.setOnClickListener(null)
            bar.windUpButton.setOnClickListener(null)
            bar.modeButton.setOnClickListener(null)
            bar.frontDefrostButton.setOnClickListener(null)
            bar.rearDefrostButton.setOnClickListener(null)
            bar.circulationButton.setOnClickListener(null)
            bar.leftTempDownButton.setOnClickListener(null)
            bar.leftTempUpButton.setOnClickListener(null)
            bar.rightTempDownButton.setOnClickListener(null)
            bar.rightTempUpButton.setOnClickListener(null)
            bar.leftSeatButton.setOnClickListener(null)
            bar.rightSeatButton.setOnClickListener(null)
            bar.windLevelButton.setOnClickListener(null)
            bar.fanButton.setOnClickListener(null)
        }
        navBarController = null

        // Any queued status update is cancelled before the panel is released.
        toggleController?.cancelPending()
        toggleController = null
        edgeController?.let { card ->
            card.unregisterReceiver()
            (card.cardContainer ?: card.cardRoot).setOnClickListener(null)
            card.previousButton.setOnClickListener(null)
            card.nextButton.setOnClickListener(null)
        }
        edgeController = null
        if (edgeBarRef?.get() != null) {
            edgeBarRef = null
        }
        spectrumController?.destroy()
        spectrumController = null
        // released is set first, then the hub listener is removed and every vent and heat button
        // loses its click handler.
        extraRowController?.let { seats ->
            seats.released = true
            seats.listener?.let { CoreNotificationHub.removeListener(it) }
            seats.listener = null
            for (vent in seats.ventItems) {
                vent.button.setOnClickListener(null)
            }
            for (heat in seats.heatItems) {
                heat.button.setOnClickListener(null)
            }
        }
        extraRowController = null
        reorderController = null
        // The shared reference is cleared only if it points at this instance's root, so a root
        // attached by another instance stays recorded.
        if (attachedRootRef?.get() === rootView) {
            attachedRootRef = null
        }
        rootView = null
        addedToWindow = false
        // These resets make the next refreshTheme apply the theme in full.
        lastNightMode = null
        lastIconColor = 0
    }

    /**
     * Recomputes height and y from the current system-bar metrics and reapplies them. A failing
     * updateViewLayout is ignored. Example: content height 1000 and nav height 80 put the window
     * at y = 1000 with height 80.
     */
    fun updateWindowPosition() {
        val root = rootView ?: return
        val params = overlayParams ?: return
        val ctx = context
        params.height = LauncherSystemBars.getNavBarHeight(ctx)
        params.y = LauncherSystemBars.getContentHeight(ctx)
        runCatching { windowManager.updateViewLayout(root, params) }
        ActivityLauncher.prepareView(ctx, root)
        updateItemVisibility()
        // The spectrum side window follows the bar's y. A negative y keeps its previous baseY, but
        // updatePosition still runs.
        spectrumController?.let { spectrum ->
            val y = params.y
            if (!spectrum.destroyed && !spectrum.isVehicleMedia) {
                val side = spectrum.side
                if (y >= 0) {
                    side.baseY = y
                }
                side.updatePosition()
            }
        }
    }

    /**
     * Acts only when the bar is hidden and no held show is pending. It restarts the status text,
     * the music marquee and the fan spin, then posts refreshRunnable with a new token.
     */
    fun scheduleDeferredShow() {
        if (!hidden) {
            return
        }
        if (pendingShow) {
            return
        }
        hidden = false
        updateStatusText()
        edgeController?.let { controller ->
            controller.enabled = true
            if (controller.marqueeRunning) {
                // Setting the current title again restarts marquee display on a card whose marquee
                // was already running.
                controller.setTitle(controller.title)
            }
        }
        navBarController?.let { controller ->
            if (controller.spinDisabled) {
                controller.spinDisabled = false
                if (!controller.powerOn) {
                    controller.stopSpin()
                } else {
                    val level = controller.windLevel
                    // The target level is clamped to the range 1 to 7. Example: windLevel 0 gives
                    // 1, 9 gives 7, and 4 stays 4. A paused spin resumes only at the same target
                    // level; any other case restarts it.
                    val targetLevel = if (level < 1) 1 else level.coerceIn(1, 7)
                    if (controller.spinning && controller.spinPaused && controller.spinTarget == targetLevel) {
                        controller.spinPaused = false
                        controller.enableHardwareLayer()
                        controller.scheduleSpin()
                    } else {
                        controller.startSpin()
                    }
                }
            }
        }
        // An earlier post may sit on either queue, so it is removed from both. The new token is
        // then shared with scheduledToken for the staleness check in refreshRunnable.
        rootView?.removeCallbacks(refreshRunnable)
        handler.removeCallbacks(refreshRunnable)
        scheduledToken = ++updateToken
        val root = rootView
        // Posting on the root ties the callback to the view's queue. The handler is used only when
        // there is no root yet.
        if (root != null) {
            root.postDelayed(refreshRunnable, 120L)
        } else {
            handler.postDelayed(refreshRunnable, 120L)
        }
    }

    /**
     * Returns early when the cached night flag and icon colour both match. Otherwise it re-themes
     * the root through applyNavBarTheme, which refreshes the cache, and asks each controller to
     * recolour itself.
     */
    fun refreshTheme(root: View) {
        val ctx = context
        val night = CoverUtils.isLightMode(ctx)
        val iconColor = if (CoverUtils.isLightMode(ctx)) -14540254 else -1
        if (lastNightMode == night && lastIconColor == iconColor) {
            return
        }
        applyNavBarTheme(root)
        navBarController?.resetColors()
        edgeController?.refreshBackground()
        toggleController?.applyColors()
        spectrumController?.refreshDisplay()
        extraRowController?.refreshAll()
    }

    /**
     * Does nothing unless LauncherSystemBars.isOemNavBarDisabled returns true. The show or hide
     * runs under lock, alongside ensureAttached.
     */
    fun updateVisibility(navBarHidden: Boolean) {
        val ctx = context
        if (!LauncherSystemBars.isOemNavBarDisabled(ctx)) {
            return
        }
        synchronized(lock) {
            if (navBarHidden) {
                hideOverlay()
            } else {
                showOverlay()
            }
        }
    }

    /**
     * A view is shown only if the caller passes true and ActivityLauncher also reports the item as
     * visible. Example: visible = true with the item switched off in settings still gives GONE.
     */
    fun setItemVisible(item: NavBarItem, visible: Boolean) {
        val ctx = context
        val effectiveVisible = visible && ActivityLauncher.isItemVisible(ctx, item)
        val root = rootView
        val view = root?.findViewById<View>(item.viewId)
        view?.visibility = if (effectiveVisible) View.VISIBLE else View.GONE
    }

    /**
     * A feature-flag hide wins over everything else. If the overlay is not yet shown, it tries to
     * attach it, and stops if the attach failed or left the root non-VISIBLE, as happens in
     * portrait with the OEM bar disabled.
     */
    fun showOverlay() {
        val ctx = context
        if (DeviceFeatureFlags.isHiddenByFeature(ctx)) {
            hideOverlay()
            return
        }
        val root = rootView ?: return
        if (!isOverlayShown()) {
            runCatching {
                addViewToWindow()
            }.onFailure { error ->
                Log.e("LauncherBarOverlay", "show nav bar attach failed", error)
            }
            if (!isOverlayShown() || root.visibility != View.VISIBLE) {
                return
            }
        } else {
            root.visibility = View.VISIBLE
            updateWindowPosition()
        }
        // When ReleaseFlags is on, the bar is held hidden with pendingShow set. Otherwise
        // scheduleDeferredShow releases it after its 120 ms refresh.
        if (ReleaseFlags.isEnabled()) {
            pendingShow = true
            hideTemporarily()
        } else {
            pendingShow = false
            scheduleDeferredShow()
        }
    }

    /**
     * The core bar is shown if at least one listed item is visible in settings. Example: only the
     * item at position 4 enabled shows the bar; none enabled hides it. It is always hidden while
     * featureEnabled is false.
     */
    fun syncCoreBarVisibility() {
        val controller = navBarController ?: return
        if (!featureEnabled) {
            controller.setVisible(false)
            return
        }
        // Climate items that live in the core bar, by enum position.
        val shown = NavBarItem.entries.any { item ->
            when (item.ordinal) {
                4, 5, 6, 7, 8, 9, 10, 11, 15, 16 -> ActivityLauncher.isItemVisible(context, item)
                else -> false
            }
        }
        controller.setVisible(shown)
    }

    /**
     * The NavCardController is enabled only if featureEnabled and the music-row setting are both
     * on, and it is unregistered otherwise. While a held show is pending, it is unregistered
     * instead of enabled.
     */
    fun updateSpectrumState() {
        val nav = edgeController ?: return
        if (featureEnabled && ActivityLauncher.isMusicRowEnabled(context)) {
            if (pendingShow) {
                nav.unregisterReceiver()
                return
            }
            nav.enabled = true
            // marqueeRunning acts as a register-once guard: the playback-hub listener, the monitor
            // listener and the receiver are added only on the first enable.
            if (!nav.marqueeRunning) {
                nav.marqueeRunning = true
                nav.refreshBackground()
                MusicPlaybackHub.initialize(nav.appContext)
                MusicPlaybackHub.addListener(nav.receiver, DisplayTarget.NavBar)
                val listeners = PlaybackStateMonitor.listeners
                // The add happens under the monitor of the listener list itself.
                synchronized(listeners) {
                    listeners.add(nav.listener)
                }
                nav.registerReceiver()
            }
            // A hidden bar keeps the card registered but disabled with its marquee stopped, so
            // scheduleDeferredShow only needs to enable it again.
            if (hidden) {
                nav.enabled = false
                nav.updateMarquee(false)
            }
            return
        }
        nav.unregisterReceiver()
    }

    /**
     * Attaches the seat row only when at least one of the four listed items is enabled in
     * settings; it is detached while featureEnabled is false.
     */
    fun updateExtraRowState() {
        val controller = extraRowController ?: return
        if (!featureEnabled) {
            controller.setAttached(false)
            return
        }
        // Seat heating and ventilation items, by enum position.
        val shown = NavBarItem.entries.any { item ->
            when (item.ordinal) {
                17, 18, 19, 20 -> ActivityLauncher.isItemVisible(context, item)
                else -> false
            }
        }
        controller.setAttached(shown)
    }

    fun updateStatusText() {
        val root = rootView
        // Status text is updated only for a root that is VISIBLE, not hidden and not waiting on a
        // held show, with the feature and shortcut-row settings on; in every other case pending
        // work is cancelled.
        val canUpdate = root != null && root.visibility == View.VISIBLE && !hidden && !pendingShow
        if (featureEnabled && canUpdate && ActivityLauncher.isShortcutRowEnabled(context)) {
            val panel = toggleController
            // compareAndSet lets only one update task be queued at a time. Placeholder text is
            // shown and colours are refreshed before the task is posted.
            if (panel != null && panel.pending.compareAndSet(false, true)) {
                panel.cpuText = ""
                panel.memText = ""
                val placeholderText = panel.context.getString(2131820751)
                panel.cpuValue.text = placeholderText
                panel.memValue.text = placeholderText
                panel.refreshTextColors()
                panel.handler.post(panel.updateTask)
            }
        } else {
            toggleController?.cancelPending()
        }
    }

    /**
     * With no separate container, or one that is the root itself, only the root is painted.
     * Otherwise both the root and the container are painted. In halo mode the container, or the
     * root when alone, goes through GearboxStateStore with alpha 0.0f instead of a plain tint.
     */
    fun applyBackground(root: View, bgColor: Int) {
        val haloMode = CoverUtils.isHaloMode(context)
        val navContainer = root.findViewById<View>(2131296967)
        if (navContainer == null || navContainer === root) {
            if (haloMode) {
                GearboxStateStore.applyBackgroundWithAlpha(root, bgColor, 0.0f)
            } else {
                tintBackground(root, bgColor)
            }
        } else {
            tintBackground(root, bgColor)
            if (haloMode) {
                GearboxStateStore.applyBackgroundWithAlpha(navContainer, bgColor, 0.0f)
            } else {
                tintBackground(navContainer, bgColor)
            }
        }
    }

    /**
     * Sets visibility for each item: the divider is always hidden, items turned off in settings
     * are hidden, and the four shortcut slots are skipped here and handled in the slot loop
     * further down.
     */
    fun updateItemVisibility() {
        val root = rootView ?: return
        val ctx = context
        for (item in NavBarItem.entries) {
            // The four app shortcut slots are handled separately below.
            val slotIndex = when (item.ordinal) {
                26 -> 0
                27 -> 1
                28 -> 2
                29 -> 3
                else -> null
            }
            if (slotIndex != null) {
                continue
            }
            val view = root.findViewById<View>(item.viewId) ?: continue
            if (item == NavBarItem.DIVIDER) {
                view.visibility = View.GONE
                continue
            }
            if (!ActivityLauncher.isItemVisible(ctx, item)) {
                view.visibility = View.GONE
                continue
            }
            when (item.ordinal) {
                0, 1, 2, 8, 9, 10, 11, 12, 13, 14, 17, 18, 19, 20, 21, 22, 23, 24, 25 -> Unit
                // For these positions an item that reports it is unavailable is skipped, so its
                // view keeps whatever visibility it already had.
                3, 4, 5, 6, 7, 15, 16, 26, 27, 28, 29 -> {
                    if (!item.isAvailable()) {
                        continue
                    }
                }
            }
            view.visibility = View.VISIBLE
        }

        // Shortcut slots need three conditions: the OEM bar disabled, the app unlocked, and
        // climate enabled.
        val climateAvailable = if (!LauncherSystemBars.isOemNavBarDisabled(ctx) || !LicenseManager.isAppUnlocked(ctx)) {
            false
        } else {
            CoverUtils.isClimateEnabled(ctx)
        }

        val pm = ctx.packageManager
        // A slot whose container or button is missing is skipped untouched. A blank package hides
        // the slot. If the icon cannot be loaded, the stored package is cleared and the slot
        // hidden, so the next pass finds it empty.
        for (index in 0 until 4) {
            val container = root.findViewById<View>(NavShortcuts.shortcutSlots[index].viewId) ?: continue
            val button = root.findViewById<ImageButton>(NavShortcuts.shortcutResIds[index]) ?: continue
            if (!climateAvailable) {
                container.visibility = View.GONE
                continue
            }
            val pkg = NavShortcuts.getShortcutPackage(ctx, index)
            if (pkg == null || pkg.isBlank()) {
                container.visibility = View.GONE
                continue
            }
            val icon = runCatching { pm.getApplicationIcon(pkg) }.getOrNull()
            if (icon == null) {
                NavShortcuts.setShortcutPackage(index, ctx, null)
                container.visibility = View.GONE
            } else {
                button.setImageDrawable(icon)
                // The tint is removed so the app icon keeps its own colours.
                ImageViewCompat.setImageTintList(button, null)
                button.setTag(2131297538, null)
                HaloStyler.applyHalo(button, if (CoverUtils.isLightMode(ctx)) -14540254 else -1, false)
                val appName = runCatching {
                    val info = pm.getApplicationInfo(pkg, 0)
                    pm.getApplicationLabel(info).toString()
                }.getOrNull()
                // When the label lookup fails, a string resource is used as the content
                // description instead.
                button.contentDescription = appName ?: ctx.getString(2131820992)
                container.visibility = View.VISIBLE
            }
        }

        // The shortcut row follows its setting, while the view after it is always hidden.
        root.findViewById<View>(2131297000)?.visibility = if (ActivityLauncher.isShortcutRowEnabled(ctx)) View.VISIBLE else View.GONE
        root.findViewById<View>(2131296970)?.visibility = View.GONE

        root.findViewById<ViewGroup>(2131296966)?.let { reorder ->
            ActivityLauncher.applyGroupMargins(reorder, ctx)
            ActivityLauncher.applyGroupPadding(reorder, ctx)
        }

        // In landscape, every visible child of the reorder row except the last gets middleGap as
        // its end margin. Example: three visible children get gap, gap, 0. The shortcut row gets a
        // trailing gap only when it is visible and the row has visible children.
        if (ActivityLauncher.isLandscapeLayout(ctx)) {
            val middleGap = LanguageManager.getOrientedResources(ctx, true).getDimensionPixelSize(2131165606)
            val shortcutRow = root.findViewById<View>(2131297000)
            val reorderRow = root.findViewById<ViewGroup>(2131296966)
            if (reorderRow != null) {
                val shortcutsVisible = shortcutRow != null && shortcutRow.visibility == View.VISIBLE
                val children = ActivityLauncher.visibleChildren(reorderRow)
                if (shortcutRow != null) {
                    val rowTrailing = if (shortcutsVisible && children.isNotEmpty()) middleGap else 0
                    val lp = shortcutRow.layoutParams as? ViewGroup.MarginLayoutParams
                    if (lp != null && (lp.marginStart != 0 || lp.marginEnd != rowTrailing)) {
                        lp.marginStart = 0
                        lp.marginEnd = rowTrailing
                        shortcutRow.layoutParams = lp
                    }
                }
                children.forEachIndexed { index, child ->
                    val target = if (index < children.lastIndex) middleGap else 0
                    val lp = child.layoutParams as? ViewGroup.MarginLayoutParams
                    if (lp != null && (lp.marginStart != 0 || lp.marginEnd != target)) {
                        lp.marginStart = 0
                        lp.marginEnd = target
                        child.layoutParams = lp
                    }
                }
            }
        }

        // Once item visibility is set, the core bar, seat row, music card and status text are each
        // brought in line with it.
        syncCoreBarVisibility()
        updateExtraRowState()
        updateSpectrumState()
        updateStatusText()
    }

    /**
     * The first group is always made visible. In compact layout, four climate items are gated on
     * the same three conditions as the shortcut slots, still combined with their settings;
     * otherwise five groups are forced visible.
     */
    fun updateClimateVisibility() {
        val ctx = context
        val compact = LanguageManager.isCompactLayout(ctx)
        rootView?.findViewById<View>(2131296964)?.visibility = View.VISIBLE
        if (compact) {
            rootView?.findViewById<View>(2131296969)?.visibility = View.VISIBLE
            var climateShown = false
            if (LauncherSystemBars.isOemNavBarDisabled(ctx) && LicenseManager.isAppUnlocked(ctx)) {
                climateShown = CoverUtils.isClimateEnabled(ctx)
            }
            setItemVisible(NavBarItem.WIND, climateShown)
            setItemVisible(NavBarItem.CYCLE, climateShown)
            setItemVisible(NavBarItem.ZONE, climateShown)
            setItemVisible(NavBarItem.PASSENGER_TEMP, climateShown)
        } else {
            rootView?.findViewById<View>(2131296969)?.visibility = View.VISIBLE
            rootView?.findViewById<View>(2131296974)?.visibility = View.VISIBLE
            rootView?.findViewById<View>(2131296963)?.visibility = View.VISIBLE
            rootView?.findViewById<View>(2131297176)?.visibility = View.VISIBLE
            rootView?.findViewById<View>(2131296971)?.visibility = View.VISIBLE
        }
    }

    /**
     * Reads dimensions from the oriented resources and applies them through the idempotent setters
     * above, so repeated calls only request layout for values that change. In landscape most start
     * and end margins become 0.
     */
    fun applyDimensions() {
        val root = rootView ?: return
        val ctx = context
        val resources = LanguageManager.getOrientedResources(ctx, true)

        val navBarHeight = resources.getDimensionPixelSize(2131165579)
        val buttonSize = resources.getDimensionPixelSize(2131165603)
        val sideMargin = resources.getDimensionPixelSize(2131165602)
        val buttonPadding = resources.getDimensionPixelSize(2131165604)
        val powerSize = resources.getDimensionPixelSize(2131165595)

        val isLandscape = ActivityLauncher.isLandscapeLayout(ctx)
        // These three rows take the full nav bar height, and the three buttons below are made
        // square at that height.
        listOf(2131297160, 2131297164, 2131297167).forEach { id ->
            setHeight(root.findViewById<View>(id), navBarHeight)
        }
        listOf(2131296466, 2131296471, 2131296478).forEach { id ->
            root.findViewById<View>(id)?.let {
                setSize(it, navBarHeight)
                it.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding)
            }
        }
        setStartMargin(root.findViewById(2131297164), if (isLandscape) 0 else sideMargin)
        setStartMargin(root.findViewById(2131297167), if (isLandscape) 0 else sideMargin)
        root.findViewById<View>(2131297167)?.let { centralControl ->
            (centralControl.layoutParams as? LinearLayout.LayoutParams)?.let { layoutParams ->
                val desiredEnd = if (isLandscape) 0 else resources.getDimensionPixelSize(2131165592)
                if (layoutParams.marginEnd != desiredEnd) {
                    layoutParams.marginEnd = desiredEnd
                    centralControl.layoutParams = layoutParams
                }
            }
        }
        listOf(2131296486, 2131296480, 2131296465, 2131296485, 2131296479, 2131296461, 2131296462, 2131296463, 2131296464, 2131296483, 2131296484, 2131296481, 2131296482).forEach { id ->
            root.findViewById<View>(id)?.let {
                setSize(it, buttonSize)
                it.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding)
            }
        }
        // These six buttons share buttonSize but use their own padding dimension instead of
        // buttonPadding.
        val reservedPadding = resources.getDimensionPixelSize(2131165576)
        listOf(2131296467, 2131296468, 2131296459, 2131296455, 2131296477, 2131296476).forEach { id ->
            root.findViewById<View>(id)?.let {
                setSize(it, buttonSize)
                it.setPadding(reservedPadding, reservedPadding, reservedPadding, reservedPadding)
            }
        }
        setSize(root.findViewById(2131296460), buttonSize)
        // This view is buttonSize wide and powerSize high, so it is not square, and it loses its
        // side margins in landscape.
        root.findViewById<View>(2131297176)?.let { steering ->
            steering.layoutParams?.let { layoutParams ->
                if (layoutParams.width != buttonSize || layoutParams.height != powerSize) {
                    layoutParams.width = buttonSize
                    layoutParams.height = powerSize
                    steering.layoutParams = layoutParams
                }
                if (layoutParams is LinearLayout.LayoutParams) {
                    val startMargin = if (isLandscape) 0 else resources.getDimensionPixelSize(2131165575)
                    val endMargin = if (isLandscape) 0 else resources.getDimensionPixelSize(2131165560)
                    if (layoutParams.marginStart != startMargin || layoutParams.marginEnd != endMargin) {
                        layoutParams.marginStart = startMargin
                        layoutParams.marginEnd = endMargin
                        steering.layoutParams = layoutParams
                    }
                }
            }
        }
        // Each of these rows is set to powerSize high; missing ids are ignored by setHeight.
        listOf(2131297175, 2131297169, 2131297159, 2131297174, 2131297168, 2131297155, 2131297156, 2131297157, 2131297158, 2131297161, 2131297162, 2131297154, 2131297153, 2131297166, 2131297165, 2131297172, 2131297173, 2131297170, 2131297171).forEach { id ->
            val view = root.findViewById<View>(id)
            setHeight(view, powerSize)
        }
        val touchSize = resources.getDimension(2131166396)
        listOf(2131297856, 2131297857, 2131297854, 2131297855).forEach { id ->
            root.findViewById<TextView>(id)?.setTextSize(TypedValue.COMPLEX_UNIT_PX, touchSize)
        }
        listOf(2131297169, 2131297159, 2131297174, 2131297168, 2131297155, 2131297156, 2131297157, 2131297158, 2131297161, 2131297162, 2131297154, 2131297153, 2131297166, 2131297165).forEach { id ->
            val target = root.findViewById<View>(id)
            setStartMargin(target, if (isLandscape) 0 else sideMargin)
        }
        root.findViewById<View>(2131297163)?.let { switchesView ->
            val metrics = LanguageManager.getOrientedResources(ctx, true).displayMetrics
            // Width is derived from the longer screen side: 1920 px gives 1920 / 19 × 0.2 = 20.2,
            // which rounds to 20. The result never falls below 1.
            val durationPx = (maxOf(metrics.widthPixels, metrics.heightPixels) / 19.0f * 0.2f).roundToInt().coerceAtLeast(1)
            val lp = switchesView.layoutParams
            if (lp.width != durationPx || lp.height != powerSize) {
                lp.width = durationPx
                lp.height = powerSize
                switchesView.layoutParams = lp
            }
        }
        root.findViewById<View>(2131296968)?.let { divider ->
            val dividerWidth = resources.getDimensionPixelSize(2131165578)
            // Example: powerSize 72 gives 72 × 0.4 = 28.8, which toInt truncates to 28; the
            // minimum is 1.
            val dividerHeight = (powerSize * 0.4f).toInt().coerceAtLeast(1)
            val lp = divider.layoutParams
            if (lp.width != dividerWidth || lp.height != dividerHeight) {
                lp.width = dividerWidth
                lp.height = dividerHeight
                divider.layoutParams = lp
            }
        }
        setStartMargin(root.findViewById(2131297163), if (isLandscape) 0 else sideMargin)

        // These music-row sizes are applied only while the music row is enabled.
        if (ActivityLauncher.isMusicRowEnabled(ctx)) {
            val navBar = root.findViewById<View>(2131296999)
            navBar?.let { bar ->
                val lpBar = bar.layoutParams as? LinearLayout.LayoutParams
                // The weight is dropped so the music bar sizes to its content.
                if (lpBar != null && (lpBar.width != ViewGroup.LayoutParams.WRAP_CONTENT || lpBar.weight != 0.0f)) {
                    lpBar.width = ViewGroup.LayoutParams.WRAP_CONTENT
                    lpBar.weight = 0.0f
                    bar.minimumWidth = 0
                    bar.layoutParams = lpBar
                }
                setHeight(bar, powerSize)
                val barStart = if (isLandscape) 0 else resources.getDimensionPixelSize(2131165580)
                setStartMargin(bar, barStart)
                // Only the width of the station view is written; its height is left to the layout.
                val stationWidth = resources.getDimensionPixelSize(2131165589)
                bar.findViewById<View>(2131297852)?.let { station ->
                    station.layoutParams?.takeIf { it.width != stationWidth }?.let { lp ->
                        lp.width = stationWidth
                        station.layoutParams = lp
                    }
                }
                val albumSize = resources.getDimensionPixelSize(2131165587)
                val albumGap = resources.getDimensionPixelSize(2131165586)
                val albumRadius = resources.getDimension(2131165585)
                bar.findViewById<View>(2131297112)?.let { album ->
                    (album.layoutParams as? LinearLayout.LayoutParams)?.let { albumLp ->
                        if (albumLp.width != albumSize || albumLp.height != albumSize || albumLp.marginEnd != albumGap) {
                            albumLp.width = albumSize
                            albumLp.height = albumSize
                            albumLp.marginEnd = albumGap
                            album.layoutParams = albumLp
                        }
                        (album as? MaterialCardView)?.let { card ->
                            if (card.radius != albumRadius) {
                                card.radius = albumRadius
                            }
                        }
                    }
                }
                val playPause = resources.getDimensionPixelSize(2131165583)
                val playPadding = resources.getDimensionPixelSize(2131165582)
                listOf(2131296473, 2131296472).forEach { id ->
                    bar.findViewById<View>(id)?.let {
                        setSize(it, playPause)
                        it.setPadding(playPadding, playPadding, playPadding, playPadding)
                    }
                }
            }
        }

        val seatStartMargin = resources.getDimensionPixelSize(2131165560)
        val ventWidth = resources.getDimensionPixelSize(2131165550)
        val seatActionSize = resources.getDimensionPixelSize(2131165555)
        val seatPadding = resources.getDimensionPixelSize(2131165554)
        val seatMinWidth = resources.getDimensionPixelSize(2131165553)
        val seatTextMargin = resources.getDimensionPixelSize(2131165563)
        val seatTextSize = resources.getDimension(2131165564)

        // Both rows take powerSize height like the other rows of the bar.
        root.findViewById<View>(2131297000)?.let { row ->
            setHeight(row, powerSize)
        }
        root.findViewById<View>(2131296966)?.let { reorder ->
            setHeight(reorder, powerSize)
        }

        // The vent group is ventWidth by powerSize; its label text size and icon size are set
        // inside it.
        root.findViewById<View>(2131296964)?.let { vent ->
            (vent.layoutParams as? LinearLayout.LayoutParams)?.let { layoutParams ->
                if (layoutParams.width != ventWidth || layoutParams.height != powerSize) {
                    layoutParams.width = ventWidth
                    layoutParams.height = powerSize
                    vent.layoutParams = layoutParams
                }
                vent.findViewById<TextView>(2131297850)?.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(2131165551))
                val ventIconSize = resources.getDimensionPixelSize(2131165561)
                setSize(vent.findViewById(2131298085), ventIconSize)
            }
        }
        // The first seat cell gets seatStartMargin in portrait; the second, below, always gets 0
        // and takes an end margin afterwards instead.
        applyCellSizes(
            root,
            powerSize,
            seatActionSize,
            seatPadding,
            seatTextMargin,
            seatMinWidth,
            seatTextSize,
            2131296969,
            2131296469,
            2131296470,
            2131297851,
            if (isLandscape) 0 else seatStartMargin,
        )
        applyCellSizes(
            root,
            powerSize,
            seatActionSize,
            seatPadding,
            seatTextMargin,
            seatMinWidth,
            seatTextSize,
            2131296971,
            2131296474,
            2131296475,
            2131297853,
            0,
        )
        root.findViewById<View>(2131296971)?.let { stateControl ->
            (stateControl.layoutParams as? LinearLayout.LayoutParams)?.let { layoutParams ->
                val stateEnd = if (isLandscape) 0 else resources.getDimensionPixelSize(2131165591)
                if (layoutParams.marginEnd != stateEnd) {
                    layoutParams.marginEnd = stateEnd
                    stateControl.layoutParams = layoutParams
                }
            }
        }
        root.findViewById<View>(2131296974)?.let { heat ->
            setHeight(heat, powerSize)
            setStartMargin(heat, if (isLandscape) 0 else seatStartMargin)
            listOf(2131296487, 2131296488).forEach { id ->
                heat.findViewById<View>(id)?.let {
                    setSize(it, seatActionSize)
                    it.setPadding(seatPadding, seatPadding, seatPadding, seatPadding)
                }
            }
            val heatIconSize = resources.getDimensionPixelSize(2131165558)
            val heatIconPad = resources.getDimensionPixelSize(2131165557)
            heat.findViewById<View>(2131296456)?.let { icon ->
                setSize(icon, heatIconSize)
                icon.setPadding(heatIconPad, heatIconPad, heatIconPad, heatIconPad)
            }
            val heatIndicator = resources.getDimensionPixelSize(2131165572)
            val heatIndicatorHeight = resources.getDimensionPixelSize(2131165571)
            val heatIndicatorMargin = resources.getDimensionPixelSize(2131165567)
            heat.findViewById<View>(2131296892)?.let { indicator ->
                (indicator.layoutParams as? LinearLayout.LayoutParams)?.let { layoutParams ->
                    if (layoutParams.width != heatIndicator || layoutParams.height != heatIndicatorHeight || layoutParams.marginStart != heatIndicatorMargin) {
                        layoutParams.width = heatIndicator
                        layoutParams.height = heatIndicatorHeight
                        layoutParams.marginStart = heatIndicatorMargin
                        indicator.layoutParams = layoutParams
                    }
                }
            }
            val climateSize = resources.getDimensionPixelSize(2131165570)
            heat.findViewById<View>(2131297002)?.let { climate ->
                setHorizontalMargins(climate, climateSize)
                val climateMargin = resources.getDimensionPixelSize(2131165565)
                (climate.layoutParams as? LinearLayout.LayoutParams)?.let { layoutParams ->
                    if (layoutParams.topMargin != climateMargin) {
                        layoutParams.topMargin = climateMargin
                        climate.layoutParams = layoutParams
                    }
                }
            }
            val heatBarWidth = resources.getDimensionPixelSize(2131165569)
            val heatBarMargin = resources.getDimensionPixelSize(2131165568)
            val heatCellSize = resources.getDimensionPixelSize(2131165574)
            val heatCellSpacing = resources.getDimensionPixelSize(2131165573)
            heat.findViewById<View>(2131297004)?.let { heatBar ->
                (heatBar.layoutParams as? LinearLayout.LayoutParams)?.let { layoutParams ->
                    if (layoutParams.width != heatBarWidth || layoutParams.topMargin != heatBarMargin) {
                        layoutParams.width = heatBarWidth
                        layoutParams.topMargin = heatBarMargin
                        heatBar.layoutParams = layoutParams
                    }
                    // Seven cells share heatCellSize height. The first has no start margin and
                    // each later one is offset by heatCellSpacing, so the spacing falls only
                    // between cells.
                    listOf(2131298102, 2131298103, 2131298104, 2131298105, 2131298106, 2131298107, 2131298108).forEachIndexed { index, cellId ->
                        heatBar.findViewById<View>(cellId)?.let { cell ->
                            (cell.layoutParams as? LinearLayout.LayoutParams)?.let { cellLp ->
                                val expectedMargin = if (index == 0) 0 else heatCellSpacing
                                if (cellLp.height != heatCellSize || cellLp.marginStart != expectedMargin) {
                                    cellLp.height = heatCellSize
                                    cellLp.marginStart = expectedMargin
                                    cell.layoutParams = cellLp
                                }
                            }
                        }
                    }
                }
            }
        }
        root.findViewById<View>(2131296963)?.let { stateRow ->
            setHeight(stateRow, powerSize)
            setStartMargin(stateRow, if (isLandscape) 0 else seatStartMargin)
            val stateDotSize = resources.getDimensionPixelSize(2131165559)
            // Only the height of the dot is set; its width stays as inflated.
            stateRow.findViewById<View>(2131296457)?.let { dot ->
                dot.layoutParams?.takeIf { it.height != stateDotSize }?.let { lp ->
                    lp.height = stateDotSize
                    dot.layoutParams = lp
                }
            }
        }
        root.findViewById<TextView>(2131296460)?.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(2131165547))

        if (ActivityLauncher.isMusicRowEnabled(ctx)) {
            root.findViewById<View>(2131296999)?.let { navBar ->
                navBar.findViewById<TextView>(2131297852)?.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(2131165590))
            }
        }

        listOf(2131297859, 2131297861).forEach { id ->
            root.findViewById<TextView>(id)?.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(2131165600))
        }
        listOf(2131297858, 2131297860).forEach { id ->
            root.findViewById<TextView>(id)?.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(2131165601))
        }
    }

    /**
     * With the preference and licence both on, it makes sure a controller exists. If the bar is
     * showing, it refreshes the controller and aligns its side window with the bar's y; if not, it
     * disables it. With either one off, the controller is destroyed and dropped.
     */
    fun refreshSpectrum() {
        val ctx = context
        val enabled = ctx.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE).getBoolean("nav_bar_spectrum_enabled", false)
        if (enabled && LicenseManager.isAppUnlocked(ctx)) {
            ensureSpectrumController()
            if (!hidden && !pendingShow) {
                spectrumController?.refresh()
                spectrumController?.refreshDisplay()
                overlayParams?.let { params ->
                    val y = params.y
                    val controller = spectrumController
                    if (controller != null && !controller.destroyed && !controller.isVehicleMedia) {
                        val side = controller.side
                        if (y >= 0) {
                            side.baseY = y
                        }
                        side.updatePosition()
                    }
                }
                return
            }
            spectrumController?.disable()
            spectrumController?.refresh()
            return
        }
        spectrumController?.destroy()
        spectrumController = null
    }

    fun applyNavBarTheme(root: View) {
        val ctx = context
        // All theming runs inside runCatching, so a failure is only logged and leaves the bar as
        // it was.
        val result = runCatching {
            LauncherHelper.syncDesktopNightMode(ctx)
            applyBackgroundAlpha(ctx)
            val resolvedBg = LauncherHelper.getCardBackgroundColor(ctx)
            applyBackground(root, resolvedBg)
            val iconColor = LauncherHelper.getPrimaryTextColor(ctx)
            // Updates the cache that refreshTheme compares against.
            lastNightMode = CoverUtils.isLightMode(ctx)
            lastIconColor = iconColor
            val colorState = ColorStateList.valueOf(iconColor)
            listOf(
                2131296466,
                2131296471,
                2131296478,
                2131296486,
                2131296480,
                2131296465,
                2131296485,
                2131296479,
                2131296477,
                2131296476,
                2131296473,
                2131296472,
            ).forEach { id ->
                root.findViewById<ImageButton>(id)?.let { button ->
                    ImageViewCompat.setImageTintList(button, colorState)
                    // SRC_IN replaces each icon's colours with iconColor while keeping its alpha
                    // shape.
                    ImageViewCompat.setImageTintMode(button, PorterDuff.Mode.SRC_IN)
                    HaloStyler.applyHalo(button, iconColor, true)
                }
            }

            root.findViewById<View>(2131296968)?.setBackgroundColor(LauncherHelper.getPanelBackgroundColor(ctx))
            root.findViewById<ViewGroup>(2131296966)?.let { container ->
                val panelBg = LauncherHelper.getPanelBackgroundColor(ctx)
                for (childIndex in 0 until container.childCount) {
                    val child = container.getChildAt(childIndex)
                    // Only children carrying this tag have their first child recoloured with the
                    // panel background.
                    if (child?.getTag(2131297546) != null) {
                        val block = child as? ViewGroup
                        block?.getChildAt(0)?.setBackgroundColor(panelBg)
                    }
                }
            }

            NavBarController.refreshButtons()
            // The shortcut buttons get a halo in iconColor but no tint, and false is passed as the
            // last argument, unlike the buttons above.
            for (index in 0 until 4) {
                root.findViewById<ImageButton>(NavShortcuts.shortcutResIds[index])?.let { button ->
                    HaloStyler.applyHalo(button, iconColor, false)
                }
            }
            Log.i(
                "LauncherBarOverlay",
                "navBarTheme light=${CoverUtils.isLightMode(ctx)} alpha=${CoverUtils.getBackgroundAlpha(ctx)} bg=${Integer.toHexString(resolvedBg)}",
            )
        }
        result.onFailure { error ->
            Log.w("LauncherBarOverlay", "applyNavBarTheme failed: ${error.message}")
        }
    }

    /**
     * Runs only while the OEM bar is disabled. Order: nav config, window position, view prep,
     * sizes, climate groups, controller, saved order, and item visibility last, so its GONE
     * choices override the VISIBLE ones set before it.
     */
    fun refreshLayout() {
        val ctx = context
        if (!LauncherSystemBars.isOemNavBarDisabled(ctx)) {
            return
        }
        ActivityLauncher.syncNavConfig(ctx)
        if (isOverlayShown() && rootView != null) {
            updateWindowPosition()
        }
        rootView?.let { root ->
            ActivityLauncher.prepareView(ctx, root)
        }
        applyDimensions()
        updateClimateVisibility()
        if (isOverlayShown() && rootView != null) {
            setupEdgeController()
        }
        reorderController?.applySavedOrder()
        updateItemVisibility()
    }

    /**
     * When the OEM bar is not disabled, the overlay is torn down and true is returned. Otherwise,
     * under lock, it inflates the layout if needed, adds it to the window, applies the show, hold
     * or hide path, and refreshes: background only if the bar was already shown, full theme
     * otherwise.
     */
    fun ensureAttached(): Boolean {
        val ctx = context
        if (!LauncherSystemBars.isOemNavBarDisabled(ctx)) {
            tearDown()
            return true
        }
        return synchronized(lock) {
            runCatching {
                val wasShown = isOverlayShown() && rootView != null
                inflateOverlay()
                if (!addViewToWindow()) {
                    false
                } else {
                    if (DeviceFeatureFlags.isHiddenByFeature(ctx)) {
                        hideOverlay()
                    } else {
                        val root = rootView
                        if (root != null && root.visibility == View.VISIBLE) {
                            if (ReleaseFlags.isEnabled()) {
                                pendingShow = true
                                hideTemporarily()
                            } else {
                                pendingShow = false
                                scheduleDeferredShow()
                            }
                        }
                    }
                    if (wasShown) {
                        refreshBackgroundOnly()
                    } else {
                        refreshAfterConfigChange()
                    }
                    true
                }
            }.getOrElse { error ->
                lastError = error
                Log.e("LauncherBarOverlay", "attach failed", error)
                false
            }
        }
    }

    /**
     * If the bar is already shown, it only updates visibility, position and controls. Otherwise it
     * builds new params, adds the root and then does the same setup. Either way the
     * UiActionRunnable is posted once per attach.
     */
    fun addViewToWindow(): Boolean {
        val root = rootView ?: return false
        val ctx = context
        if (isOverlayShown()) {
            // The root is GONE in portrait while the OEM bar is disabled and VISIBLE otherwise.
            root.visibility = if (LauncherSystemBars.isOemNavBarDisabled(ctx) && DeviceFeatureFlags.isPortrait(ctx)) View.GONE else View.VISIBLE
            updateWindowPosition()
            setupControls()
            if (!refreshPosted) {
                refreshPosted = true
                val gen = attachGeneration
                handler.post(UiActionRunnable(this, gen, 20))
            }
            return true
        }
        val navH = LauncherSystemBars.getNavBarHeight(ctx)
        val shellY = LauncherSystemBars.getContentHeight(ctx)
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            navH,
            WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
            808,
            PixelFormat.TRANSLUCENT,
        ).apply {
            // x and y are offsets from the top-left. y places the bar directly below the content
            // height.
            gravity = Gravity.TOP or Gravity.START
            x = 0
            y = shellY
        }
        // ForceLandscape may adjust the params before they are stored and used for addView.
        ForceLandscape.applyToWindow(ctx, params)
        overlayParams = params

        try {
            windowManager.addView(root, params)
            lastError = null
        } catch (error: Throwable) {
            val message = error.message
            // A failure counts as recovered when its message contains the checked phrase, or when
            // the root is already attached. In that case the layout is updated instead and the
            // method carries on; any other failure returns false.
            if ((message == null || !message.contains("already been added", ignoreCase = false)) && !root.isAttachedToWindow) {
                lastError = error
                Log.w("LauncherBarOverlay", "addView failed: ${error.message}")
                Log.w("LauncherBarOverlay", "attach nav bar failed")
                return false
            }
            Log.w("LauncherBarOverlay", "addView recover already-added: ${error.message}")
            try {
                windowManager.updateViewLayout(root, params)
            } catch (ignored: Throwable) {
            }
            lastError = null
        }

        addedToWindow = true
        root.visibility = if (LauncherSystemBars.isOemNavBarDisabled(ctx) && DeviceFeatureFlags.isPortrait(ctx)) View.GONE else View.VISIBLE

        val realH = LauncherSystemBars.getRealScreenHeight(ctx)
        Log.i(
            "LauncherBarOverlay",
            "attach nav shell type=2032 navH=$navH y=$shellY realH=$realH",
        )
        setupControls()

        if (!refreshPosted) {
            refreshPosted = true
            val gen = attachGeneration
            handler.post(UiActionRunnable(this, gen, 20))
        }
        return true
    }

    /**
     * Runs once per attach. It builds the climate bar, the status panel with its click and
     * long-click handlers, the music card and the seat row, and marks controls ready at the end.
     */
    fun setupControls() {
        if (rootView == null || controlsReady) {
            return
        }
        setupEdgeController()
        val statusRoot = rootView
        if (statusRoot != null && toggleController == null) {
            val panel = SystemStatusPanel(context, statusRoot)
            val desc = context.getString(2131820747)
            val panelView = panel.rootView
            panelView.contentDescription = desc
            panelView.isClickable = true
            panelView.isLongClickable = true
            panelView.setOnClickListener(ButtonClickListener2(12, panel))
            panelView.setOnLongClickListener(LongClickHandler(3, panel))
            panel.applyColors()
            toggleController = panel
            updateStatusText()
        }
        val cardRoot = rootView
        if (cardRoot != null) {
            if (edgeController == null) {
                val card = NavCardController(context, cardRoot)
                edgeController = card
                edgeBarRef = WeakReference(card)
                card.refreshBackground()
            }
            val split = rootView?.findViewById<View>(2131296964)
            val userVisible = split != null && split.visibility == View.VISIBLE
            val musicOn = ActivityLauncher.isMusicRowEnabled(context)
            // 0 and 4 are View.VISIBLE and View.INVISIBLE. Example: if the split view is missing
            // or not VISIBLE, the four views below become INVISIBLE and two more views follow
            // them. If it is VISIBLE, those two views are left as they are.
            val groupVis = if (userVisible) 0 else 4
            rootView?.findViewById<View>(2131296964)?.visibility = groupVis
            rootView?.findViewById<View>(2131296963)?.visibility = groupVis
            rootView?.findViewById<View>(2131297176)?.visibility = groupVis
            rootView?.findViewById<View>(2131296971)?.visibility = groupVis
            if (groupVis != 0) {
                rootView?.findViewById<View>(2131296969)?.visibility = groupVis
                rootView?.findViewById<View>(2131296974)?.visibility = groupVis
            }
            val narrow = musicOn && ActivityLauncher.isMusicRowEnabled(context)
            val navBar = rootView?.findViewById<View>(2131296999)
            // The music bar is shown only while the music row is enabled.
            navBar?.visibility = if (narrow) View.VISIBLE else View.GONE
            updateItemVisibility()
        }
        val seatRoot = rootView
        if (seatRoot != null && extraRowController == null) {
            extraRowController = SeatBarController(context, seatRoot)
            updateExtraRowState()
        }
        updateItemVisibility()
        controlsReady = true
    }

    /**
     * Creates the NavBarAcView only once per attach, then syncs item visibility and colours for
     * it.
     */
    fun setupEdgeController() {
        val root = rootView
        if (root != null && navBarController == null) {
            navBarController = NavBarAcView(context, root)
            updateItemVisibility()
            syncCoreBarVisibility()
            navBarController?.resetColors()
        }
    }

    /**
     * Inflates the layout only once. The configuration context takes its night mode from the
     * desktop setting, the English locale and LTR direction, so the overlay follows launcher
     * settings rather than the system's.
     */
    fun inflateOverlay() {
        if (rootView != null) {
            return
        }
        val ctx = context
        LauncherHelper.syncDesktopNightMode(ctx)
        val desktopUiMode = if (LauncherHelper.isNightMode(ctx)) Configuration.UI_MODE_NIGHT_YES else Configuration.UI_MODE_NIGHT_NO
        val base = ContextUtils.wrapContext(ctx)
        val overlayConfig = Configuration(base.resources.configuration)
        // Night bits are replaced with the desktop's night mode. The other uiMode bits are kept.
        // This makes the overlay theme follow the launcher setting rather than the system one.
        overlayConfig.uiMode = desktopUiMode or (overlayConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK.inv())
        LanguageManager.setEnglishLocale(overlayConfig)
        val overlayContext = base.createConfigurationContext(overlayConfig)
        LauncherHelper.initScreenDensity(overlayContext)
        // Inflated with no parent; the window params set in addViewToWindow decide the root's
        // size.
        val root = LayoutInflater.from(ContextThemeWrapper(overlayContext, 2131886645)).inflate(2131493120, null as ViewGroup?)
        LanguageManager.applyLtrToView(root)

        root.findViewById<ImageButton>(2131296466)?.let { power ->
            power.setOnLongClickListener(null)
            power.isLongClickable = false
            power.setOnClickListener(NavActionClickListener(this, 4))
        }
        root.findViewById<ImageButton>(2131296471)?.setOnClickListener(NavActionClickListener(this, 5))
        root.findViewById<ImageButton>(2131296478)?.setOnClickListener(NavActionClickListener(this, 6))
        root.findViewById<ImageButton>(2131296486)?.setOnClickListener(NavActionClickListener(this, 7))
        root.findViewById<ImageButton>(2131296480)?.setOnClickListener(NavActionClickListener(this, 8))
        root.findViewById<ImageButton>(2131296465)?.setOnClickListener(NavActionClickListener(this, 9))
        root.findViewById<ImageButton>(2131296485)?.setOnClickListener(NavActionClickListener(this, 0))
        root.findViewById<ImageButton>(2131296479)?.setOnClickListener(NavActionClickListener(this, 1))

        val leftTempButton = root.findViewById<ImageButton>(2131296477)
        val rightTempButton = root.findViewById<ImageButton>(2131296476)
        leftTempButton?.setOnClickListener(NavActionClickListener(this, 2))
        rightTempButton?.setOnClickListener(NavActionClickListener(this, 3))
        // NavBarController keeps weak references to the two temperature buttons, plus their
        // application context, before refreshButtons runs.
        NavBarController.leftButtonRef = WeakReference(leftTempButton)
        NavBarController.rightButtonRef = WeakReference(rightTempButton)
        (leftTempButton?.context ?: rightTempButton?.context)?.let { buttonContext ->
            NavBarController.appContext = buttonContext.applicationContext
        }
        NavBarController.refreshButtons()

        for (index in 0 until 4) {
            root.findViewById<ImageButton>(NavShortcuts.shortcutResIds[index])?.setOnClickListener(ShortcutClickListener(this, index))
        }

        val targets = SwitchBinder.targetIds
        // Binds the first 29 switch targets. Identity comparison with boundMarker means a view
        // already marked is not set up again.
        for (index in 0 until 29) {
            val view = root.findViewById<View>(targets[index])
            view?.let { target ->
                val marker = SwitchBinder.boundMarker
                if (target.getTag(2131297545) !== marker) {
                    target.setTag(2131297545, marker)
                    target.isClickable = true
                    target.isFocusable = false
                    target.foreground = PermissionUtils.loadForeground(target.context, 2131230879)
                }
            }
        }

        // The reorder controller gets an order-change action, clipping off and no layout
        // transition. Its saved order is applied, and edit mode starts on exactly when the nav bar
        // is reported hidden.
        val reorderRow = root.findViewById<NavBarReorderRowLayout>(2131296966)
        if (reorderRow != null) {
            val controller = ReorderDragController(context, reorderRow)
            controller.onOrderChanged = OverlayAction(this, 1)
            reorderRow.isClickable = true
            reorderRow.clipChildren = false
            reorderRow.clipToPadding = false
            reorderRow.layoutTransition = null
            reorderRow.reorderController = controller
            LauncherHelper.disableFocusHighlight(reorderRow)
            controller.applySavedOrder()
            controller.setEditMode(SystemBarVisibility.isHidden(SystemBarType.NAV_BAR))
            reorderController = controller
        }
        // Paired with the removal in tearDown.
        SystemBarVisibility.addListener(statusBarListener)
        ActivityLauncher.prepareView(context, root)
        // From here on rootView is the wrapper, so every later lookup and window call goes through
        // it, and attachedRootRef records the same object.
        val overlayRoot = ViewWrapper.wrap(root, true)
        rootView = overlayRoot
        attachedRootRef = WeakReference<View>(overlayRoot)
        CustomFontManager.applyFontOnMainThread(overlayRoot)
        // The same refresh order as refreshLayout. setupControls comes last because it needs
        // rootView to be set.
        reorderController?.applySavedOrder()
        applyDimensions()
        updateClimateVisibility()
        updateItemVisibility()
        setupControls()
    }

    /**
     * Creates a controller only when a root exists, none exists yet, and both the preference and
     * the licence are on. A new controller starts disabled if the bar is hidden or held.
     */
    fun ensureSpectrumController() {
        if (rootView == null || spectrumController != null) {
            return
        }
        val ctx = context
        val enabled = ctx.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE).getBoolean("nav_bar_spectrum_enabled", false)
        if (!enabled || !LicenseManager.isAppUnlocked(ctx)) {
            return
        }
        val controller = NavBarSpectrumController(ctx, rootView!!)
        spectrumController = controller
        if (!hidden && !pendingShow) {
            val root = rootView
            if (root != null && root.visibility == View.VISIBLE) {
                spectrumController?.refresh()
            }
        } else {
            controller.disable()
        }
    }

    /**
     * hideTemporarily returns early if the bar is already hidden, but the root is still set to
     * GONE every time.
     */
    fun hideOverlay() {
        hideTemporarily()
        rootView?.visibility = View.GONE
    }

    /**
     * The flag answers first; otherwise it asks the current root whether it is attached. No root
     * means false.
     */
    fun isOverlayShown(): Boolean {
        if (addedToWindow) {
            return true
        }
        val root = rootView
        return root != null && root.isAttachedToWindow
    }

    /**
     * Only the first call after a show does anything. Raising the token makes any posted
     * refreshRunnable stale. A running fan spin is paused with its elapsed time reset, so
     * scheduleDeferredShow can resume it.
     */
    fun hideTemporarily() {
        if (hidden) {
            return
        }
        hidden = true
        updateToken++
        rootView?.removeCallbacks(refreshRunnable)
        handler.removeCallbacks(refreshRunnable)
        toggleController?.cancelPending()
        edgeController?.let { controller ->
            controller.enabled = false
            controller.updateMarquee(false)
        }
        spectrumController?.disable()
        navBarController?.let { controller ->
            if (!controller.spinDisabled) {
                controller.spinDisabled = true
                if (controller.spinning && !controller.spinPaused) {
                    controller.spinPaused = true
                    controller.spinElapsedMs = 0L
                    controller.handler.removeCallbacks(controller.spinRunnable)
                }
            }
        }
    }

    /**
     * Unlike refreshTheme, this always re-themes the root and recolours every controller.
     */
    fun refreshAfterConfigChange() {
        LauncherHelper.syncDesktopNightMode(context)
        val root = rootView
        if (root != null) {
            applyNavBarTheme(root)
        }
        navBarController?.resetColors()
        edgeController?.refreshBackground()
        toggleController?.applyColors()
        spectrumController?.refreshDisplay()
        extraRowController?.refreshAll()
    }

    /**
     * The alpha percentage is scaled to a byte and placed in the top eight bits over the base
     * colour's low 24 bits. Example: 60 gives 60 × 255 / 100 = 153. A value of 150 is first
     * clamped to 100, which gives 255.
     */
    fun refreshBackgroundOnly() {
        val ctx = context
        val root = rootView ?: return
        runCatching {
            val alpha = CoverUtils.getBackgroundAlpha(ctx)
            val baseColor = if (CoverUtils.isLightMode(ctx)) 15920872 else 1712942
            val bgAlphaInt = ((alpha.coerceIn(0, 100) * 255 / 100) shl 24) or (baseColor and 0xFFFFFF)
            applyBackgroundAlpha(ctx)
            applyBackground(root, bgAlphaInt)
            // After the plain background, refreshTheme may re-theme fully if the cached theme no
            // longer matches.
            refreshTheme(root)
        }.onFailure { error ->
            Log.w("LauncherBarOverlay", "refreshBackgroundOnly failed: ${error.message}")
        }
    }

    /**
     * Builds the climate bar if needed, refreshes its state and colours, then starts a new
     * generation. Each warm task carries that generation, and a later schedule or tearDown raises
     * warmGeneration.
     */
    fun scheduleClimateWarmup() {
        if (rootView == null) {
            return
        }
        setupEdgeController()
        navBarController?.refreshState()
        navBarController?.resetColors()
        val generation = warmGeneration + 1
        warmGeneration = generation
        Log.i("LauncherBarOverlay", "climate warm schedule gen=$generation (vehicle-core-ready)")
        for (delayMs in retryDelaysMs) {
            handler.postDelayed(ClimateWarmTask(generation, this, delayMs), delayMs)
        }
    }

    /**
     * The main window is re-oriented and resized with the same height and y rules as
     * updateWindowPosition, and the spectrum side follows its y. The side window is then
     * re-oriented through its own window manager and its bounds refreshed.
     */
    fun refreshWindowOrientation() {
        val root = rootView
        val params = overlayParams
        if (root != null && params != null && root.isAttachedToWindow) {
            val ctx = context
            ForceLandscape.applyToWindow(ctx, params)
            params.height = LauncherSystemBars.getNavBarHeight(ctx)
            params.y = LauncherSystemBars.getContentHeight(ctx)
            runCatching { windowManager.updateViewLayout(root, params) }.onFailure { error ->
                Log.w("LauncherBarOverlay", "refreshForceLandscapeWindows: ${error.message}")
            }
            spectrumController?.let { controller ->
                val y = params.y
                if (!controller.destroyed && !controller.isVehicleMedia) {
                    val side = controller.side
                    if (y >= 0) {
                        side.baseY = y
                    }
                    side.updatePosition()
                }
            }
        }
        val controller = spectrumController
        if (controller != null && !controller.destroyed && !controller.isVehicleMedia) {
            val side = controller.side
            // Only an attached side window with a view, a window manager and WindowManager params
            // is updated; every other case is skipped.
            if (side.attached) {
                val sideView = side.sideView as View?
                if (sideView != null) {
                    val sideWindowManager = side.windowManager as WindowManager?
                    if (sideWindowManager != null) {
                        val sideParams = sideView.layoutParams as? WindowManager.LayoutParams
                        if (sideParams != null) {
                            ForceLandscape.applyToWindow(side.context as Context, sideParams)
                            side.applyLayout(sideParams)
                            runCatching { sideWindowManager.updateViewLayout(sideView, sideParams) }.onFailure { error ->
                                Log.w("NavBarSpectrumSide", "refreshForceLandscapeOrientation: ${error.message}")
                            }
                            side.refreshBounds()
                        }
                    }
                }
            }
        }
    }
}
