/*
 * Reads the accessibility window list to decide whether the launcher's custom nav bar should be
 * hidden or restored. scanWindows sorts the current windows into a WindowSnap, and scheduleProbe
 * merges probe runnables on one main-thread handler. applyCustomNavHide acts only when its
 * decision differs from lastCustomNav. probeCustomNav restores the custom nav unless the
 * foreground app is on NavHideWhitelist. Delayed show and hide checks sit in their own slots, and
 * the cancel methods remove each one from the handler and clear it.
 */
package app.launcher.nav

import android.accessibilityservice.AccessibilityService
import android.util.Log
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import app.boot.Analytics
import app.boot.LauncherHelper
import app.boot.LauncherSystemBars
import app.boot.SystemBarPolicy
import app.statusbar.StatusBarCover
import app.lyrics.IndexedRunnable

object NavBarProbe {
    val probeHandler = android.os.Handler(android.os.Looper.getMainLooper())

    /**
     * DelayedNavTask clears its own slot when it runs.
     */
    var pendingShowTask: DelayedNavTask? = null

    var pendingHideTask: DelayedNavTask? = null

    var pendingRecheck: IndexedRunnable? = null

    /**
     * Set by every scheduleProbe call; startProbe does nothing while it is still null.
     */
    var probeService: AccessibilityService? = null

    /**
     * Only immediate probes for a non-empty, non-system package other than the launcher or this
     * service update lastPackage and lastClassName.
     */
    var lastPackage: String? = null

    var lastClassName: String? = null

    /**
     * DelayedNavTask sets this to true when a system nav window is seen again; resetFlags returns
     * it to null.
     */
    @Volatile
    var overrideVisible: Boolean? = null

    @Volatile
    var foregroundFlag: Boolean? = null

    /**
     * Holds the last hide decision applied. It is null before the first applyCustomNavHide, so
     * that first call always takes effect.
     */
    @Volatile
    var lastCustomNav: Boolean? = null

    @Volatile
    var navHideLatched = false

    var lastScanTime = 0L

    var pendingRunnable: IndexedRunnable? = null

    fun isSystemPackage(packageName: String?, className: String?): Boolean {
        // A fixed set of package names always counts as system; any other package is left to
        // Analytics.isExcluded.
        return when (packageName) {
            "android",
            "com.fenvevia.autovoice",
            "com.android.systemui" -> true
            else -> Analytics.isExcluded(packageName, className)
        }
    }

    fun cancelPendingShow() {
        pendingShowTask?.let { probeHandler.removeCallbacks(it) }
        pendingShowTask = null
    }

    fun cancelPendingHide() {
        pendingHideTask?.let { probeHandler.removeCallbacks(it) }
        pendingHideTask = null
    }

    fun cancelPendingRecheck() {
        pendingRecheck?.let { probeHandler.removeCallbacks(it) }
        pendingRecheck = null
    }

    /** The probe's main-thread handler. */
    val handler: android.os.Handler get() = probeHandler

    /** A re-probe queued after the system bars were applied again. */
    var pendingTask: Runnable? = null

    fun cancelPending() {
        pendingTask?.let { probeHandler.removeCallbacks(it) }
        pendingTask = null
    }

    /** Forgets what earlier probes decided, so the next probe starts fresh. */
    fun resetFlags() {
        overrideVisible = null
        foregroundFlag = null
        navHideLatched = false
    }

    /** Drops the queued show and hide of the launcher's nav bar. */
    fun resetViews() {
        cancelPendingShow()
        cancelPendingHide()
    }

    /** Probes the windows again at once, through the service of the last probe. */
    fun startProbe() {
        val service = probeService ?: return
        // No package is passed, so lastPackage and lastClassName keep their values.
        scheduleProbe(service, null, null, true)
    }

    // Looks for a system navigation bar window and for a fullscreen app window covering the nav area.
    fun scanWindows(service: AccessibilityService): WindowSnap? {
        // runCatching turns any exception during the scan into null. Because runCatching is
        // inline, the early returns inside it leave scanWindows directly.
        val result = runCatching {
            val metrics = service.resources.displayMetrics
            val screenHeight = metrics.heightPixels
            val screenWidth = metrics.widthPixels
            if (screenHeight <= 0 || screenWidth <= 0) {
                return null
            }
            val density = metrics.density
            // Thresholds scale with density. At density 2.0 a bar is 24 to 280 px thick, a top
            // strip is at most 200 px tall, and the nav area is at least 80 px.
            val minBarHeight = (12f * density).toInt()
            val maxBarHeight = (140f * density).toInt()
            val topThresholdPx = (100f * density).toInt()
            val minBarWidth = (screenWidth * 0.45f).toInt()
            val navHeight = LauncherSystemBars.getNavBarHeight(service)
            val minNavHeight = (40f * density).toInt()
            // A reported nav height below 40 dp is raised to 40 dp, so navTop never sits closer
            // than that to the bottom edge.
            val effectiveNavHeight = if (navHeight >= minNavHeight) navHeight else minNavHeight
            val navTop = screenHeight - effectiveNavHeight

            val windows = service.windows ?: return null
            if (windows.isEmpty()) {
                return null
            }

            var oemNav = false
            var appCoveringNav = false
            var hasTopStrip = false
            try {
                val bounds = android.graphics.Rect()

                for (window in windows) {
                    val type = window.type
                    window.getBoundsInScreen(bounds)
                    val windowHeight = bounds.height()
                    val windowWidth = bounds.width()
                    // Only TYPE_SYSTEM windows can count as a system bar. That means either a
                    // horizontal strip at least 45% of the screen wide reaching within 6 px of the
                    // bottom, or a vertical strip at least 45% of the screen tall touching within
                    // 6 px of the left or right edge.
                    val isBarCandidate = type == AccessibilityWindowInfo.TYPE_SYSTEM
                    val isBottomBar = isBarCandidate &&
                        (windowHeight in minBarHeight..maxBarHeight && windowWidth >= minBarWidth && bounds.bottom >= screenHeight - 6 ||
                            bounds.height() >= (screenHeight * 0.45f).toInt() && minBarHeight <= windowWidth && windowWidth <= maxBarHeight &&
                            (bounds.left <= 6 || bounds.right >= screenWidth - 6))
                    if (isBarCandidate &&
                        windowHeight >= minBarHeight &&
                        windowHeight <= topThresholdPx &&
                        windowWidth >= minBarWidth &&
                        bounds.top <= 6
                    ) {
                        hasTopStrip = true
                    }
                    if (isBottomBar) {
                        oemNav = true
                    }
                    // An active or focused application window covers the nav area when it is at
                    // least 88% of the screen wide and 90% tall and its bottom reaches 2 px past
                    // navTop. For example, on a 2400 px screen with an 80 px nav area, the bottom
                    // must reach 2322 px.
                    if (!appCoveringNav && type == AccessibilityWindowInfo.TYPE_APPLICATION && (window.isActive || window.isFocused)) {
                        val fullWidth = windowWidth >= (screenWidth * 0.88f).toInt()
                        val bottomAligned = bounds.bottom >= navTop + 2
                        val fullHeight = windowHeight >= (screenHeight * 0.9f).toInt()
                        if (fullWidth && bottomAligned && fullHeight) {
                            // The root node is read only for its package and is recycled straight
                            // after, even if reading the package throws.
                            val rootNode = runCatching { window.root }.getOrNull() as? AccessibilityNodeInfo
                            val windowPackage = try {
                                rootNode?.packageName?.toString()
                            } finally {
                                rootNode?.runCatching { recycle() }
                            }
                            // Windows of the launcher, this service and the fixed system packages
                            // never count as covering.
                            if (!windowPackage.isNullOrEmpty() &&
                                windowPackage != "com.fenvevia.qiangu.launcher" &&
                                windowPackage != service.packageName &&
                                windowPackage != "android" &&
                                windowPackage != "com.android.systemui" &&
                                windowPackage != "com.fenvevia.autovoice"
                            ) {
                                appCoveringNav = true
                            }
                        }
                    }
                    // The loop stops once all three signals are found, since no later window can
                    // change the result.
                    if (oemNav && hasTopStrip && appCoveringNav) {
                        break
                    }
                }
                WindowSnap(oemNav, hasTopStrip, appCoveringNav)
            } finally {
                // Every window in the list is recycled whether the scan finished or threw.
                windows.forEach { window -> window.runCatching { recycle() } }
            }
        }.getOrNull()
        // Only failures caught by runCatching reach this branch; lastScanTime advances at most
        // once every 5000 ms.
        if (result == null) {
            val now = android.os.SystemClock.uptimeMillis()
            if (now - lastScanTime >= 5000L) {
                lastScanTime = now
            }
            return null
        }
        return result
    }

    fun isLauncherForeground(service: AccessibilityService): Boolean {
        // Returns false when there is no readable active root or its package is excluded. Only the
        // launcher's package or this service's own package give true. The root is recycled on
        // every path.
        val root = service.runCatching { rootInActiveWindow }.getOrNull() ?: return false
        try {
            val packageName = root.packageName?.toString()
            if (Analytics.isExcluded(packageName, null)) {
                return false
            }
            return packageName == "com.fenvevia.qiangu.launcher" || packageName == service.packageName
        } finally {
            root.runCatching { recycle() }
        }
    }

    fun scheduleProbe(
        service: AccessibilityService,
        packageName: String?,
        className: String?,
        immediate: Boolean,
    ) {
        probeService = service
        if (immediate &&
            !packageName.isNullOrEmpty() &&
            !isSystemPackage(packageName, className) &&
            packageName != "com.fenvevia.qiangu.launcher" &&
            packageName != service.packageName
        ) {
            lastPackage = packageName
            lastClassName = className
        }
        // While a probe runnable is pending, no second one is created. An immediate call moves it
        // to the front by removing and reposting it, and a delayed call leaves it queued as it is.
        val currentPending = pendingRunnable
        if (currentPending != null) {
            if (immediate) {
                probeHandler.removeCallbacks(currentPending)
                probeHandler.post(currentPending)
            }
            return
        }
        val runnable = IndexedRunnable(17)
        pendingRunnable = runnable
        if (immediate) {
            probeHandler.post(runnable)
        } else {
            // Delayed probes wait 160 ms, so a burst of window events during that time reuses this
            // one runnable.
            probeHandler.postDelayed(runnable, 160L)
        }
    }

    fun applyCustomNavHide(service: AccessibilityService, reason: String, shouldHide: Boolean): Boolean {
        // On the desktop the desired state is always shown, whatever shouldHide says. A call that
        // matches lastCustomNav returns false with no side effects.
        val desired = shouldHide && !DisclaimerCallback.onDesktop
        if (lastCustomNav == desired) {
            return false
        }
        lastCustomNav = desired
        Log.i("SysNavBarProbe", "customNavHide=$desired reason=$reason")
        // Hiding expands the nav panel, updates the cover and applies the system bar policy again.
        // Showing collapses the panel, restores the system nav bar, requests a nav init and
        // recheck, and updates the cover only when off the desktop.
        if (desired) {
            LauncherHelper.setNavPanelExpanded(true)
            StatusBarCover.update(service)
            SystemBarPolicy.apply(service)
        } else {
            LauncherHelper.setNavPanelExpanded(false)
            DisclaimerCallback.restoreNavBar(service)
            LauncherHelper.requestNavInit()
            LauncherHelper.requestNavRecheck()
            if (!DisclaimerCallback.onDesktop) {
                StatusBarCover.update(service)
            }
        }
        return true
    }

    fun probeCustomNav(service: AccessibilityService, reason: String, immediate: Boolean) {
        val foregroundPackage = DisclaimerCallback.foregroundPackage
        // A foreground app other than the launcher may require the custom nav to stay hidden.
        val keepHidden = if (!DisclaimerCallback.onDesktop &&
            foregroundPackage != null &&
            foregroundPackage != "com.fenvevia.qiangu.launcher"
        ) {
            NavHideWhitelist.isPackageWhitelisted(service, foregroundPackage)
        } else {
            false
        }
        // lastCustomNav is set to true without the hide side effects, so a later
        // applyCustomNavHide with shouldHide true counts as no change.
        if (keepHidden) {
            lastCustomNav = true
            return
        }
        val changed = applyCustomNavHide(service, reason, shouldHide = false)
        // IndexedRunnable(19) is posted only when this call actually restored the custom nav.
        if (immediate && changed) {
            probeHandler.post(IndexedRunnable(19))
        }
    }
}
