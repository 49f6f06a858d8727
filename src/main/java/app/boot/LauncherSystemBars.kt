/*
 * Styles the system bars of launcher windows and works out bar heights and screen sizes, with
 * state kept in the "launcher_prefs" SharedPreferences. applySystemBarStyle reads two policy flags
 * and skips work when the cached pair and window match; otherwise applyBarFlags makes both bars
 * transparent and edge-to-edge, and hides or shows each bar. Nav-bar height lookups try live root
 * insets, then the cached_nav_bar_height_px preference that cacheNavBarHeight writes, then
 * display-size differences, then platform and app dimens, and each candidate passes through
 * validateNavHeight. isOemNavBarDisabled calls migrateSystemBarPrefs before reading
 * oem_navbar_enabled, so the one-time migration runs before the first read. download fetches an
 * update file into the cache and reports progress as it goes.
 */
package app.boot

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.fenvevia.qiangu.launcher.LauncherNavBarAccessibilityService
import com.fenvevia.qiangu.launcher.R
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.min

object LauncherSystemBars {
    /**
     * Set by getNavigationBarHeight when the platform dimen is missing and cleared by
     * resetNavBarHeightPacketCheck; it is atomic so concurrent callers agree on who flipped it.
     */
    val navBarHeightWarned = AtomicBoolean(false)

    fun applySystemBarStyle(activity: Activity) {
        // A finishing or destroyed activity returns early, so no flags are set on a window being
        // torn down.
        if (activity.isFinishing || activity.isDestroyed) return
        // The policy's enabled flag becomes lightStatus and its active flag becomes lightNav.
        val lightStatus = SystemBarPolicy.isPolicyEnabled(activity)
        val lightNav = SystemBarPolicy.isPolicyActive(activity)
        // The cache holds the last applied pair and window. Flags are reapplied when the policy pair
        // differs or the window is a different one. Both start null, so the first call always applies.
        if (lastWindowRef?.get() === activity.window &&
            lastLightStatus == lightStatus && lastLightNav == lightNav) return
        // The cache is written before the flags are applied. The window is held weakly, and a
        // cleared reference never matches the current window, so the next call reapplies.
        lastLightStatus = lightStatus
        lastLightNav = lightNav
        lastWindowRef = java.lang.ref.WeakReference(activity.window)
        applyBarFlags(activity.window, lightStatus, lightNav)
    }

    // lightStatus hides the navigation bar, lightNav hides the status bar.
    fun applyBarFlags(window: Window, lightStatus: Boolean, lightNav: Boolean) {
        // Drawing bar backgrounds and clearing the translucent flags is what lets the transparent
        // colours set below take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.clearFlags(
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
        )
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        // With decor fitting off, the window draws under both bars, so their space has to come
        // from insets.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Example: lightStatus true and lightNav false give LAYOUT_STABLE, LAYOUT_FULLSCREEN,
        // LAYOUT_HIDE_NAVIGATION, HIDE_NAVIGATION and IMMERSIVE_STICKY. When both are false, only
        // the two layout flags are set.
        var uiFlags = if (lightStatus) {
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        } else {
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
        if (lightNav) uiFlags = uiFlags or View.SYSTEM_UI_FLAG_FULLSCREEN
        // Sticky immersion is added only when at least one bar is hidden.
        if (lightStatus || lightNav) {
            uiFlags = uiFlags or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
        window.decorView.systemUiVisibility = uiFlags
        // The insets controller runs after the legacy visibility flags, so its hide and show calls
        // are the last word on each bar.
        WindowInsetsControllerCompat(window, window.decorView).apply {
            // Light appearance is off for both bars, so bar icons are drawn light on the
            // transparent backgrounds.
            isAppearanceLightStatusBars = false
            isAppearanceLightNavigationBars = false
            if (lightNav) hide(WindowInsetsCompat.Type.statusBars())
            else show(WindowInsetsCompat.Type.statusBars())
            if (lightStatus) hide(WindowInsetsCompat.Type.navigationBars())
            else show(WindowInsetsCompat.Type.navigationBars())
        }
    }

    /**
     * Runs the migration first and does nav-bar work only while the OEM bar is disabled; the
     * policy is applied for the given context on every path at the end.
     */
    fun refreshNavBarState(context: Context) {
        migrateSystemBarPrefs(context)
        if (isOemNavBarDisabled(context)) {
            // The height is cached only from a live main activity, because the insets come from
            // its decor view.
            val activity = LauncherHelper.getActiveMainActivity()?.takeIf { !it.isFinishing && !it.isDestroyed }
            if (activity != null) cacheNavBarHeight(activity)
            LauncherNavBarAccessibilityService.refreshState()
            // Standby state is read before the branch, so the starter runs only when standby is
            // not already active.
            val standbyActive = NavBarStandby.isActive()
            val appContext = context.applicationContext
            LauncherNavBarAccessibilityService.refreshState()
            if (!isOemNavBarDisabled(appContext)) {
                stopNavBarEngine(appContext)
                SystemBarPolicy.applyPolicyForApp(appContext)
            } else {
                // With the OEM bar still disabled, stopNavBarEngine then tears down core standby,
                // but only when NavBarAvailability reports the engine available.
                if (isOemNavBarDisabled(appContext) && !standbyActive) {
                    NavBarStandbyStarter.start(appContext)
                }
                stopNavBarEngine(appContext)
            }
        }
        SystemBarPolicy.applyPolicyForApp(context)
    }

    fun cacheNavBarHeight(activity: Activity) {
        val decorView = activity.window.decorView
        // Returns without writing when the decor view has no root insets yet or the bottom inset
        // fails validateNavHeight, so zero and out-of-range values never reach the cache.
        val insets = ViewCompat.getRootWindowInsets(decorView) ?: return
        val inset = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
        val navBarHeight = validateNavHeight(activity, inset.bottom)
        if (navBarHeight <= 0) {
            return
        }
        val prefs = activity.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
        val previous = prefs.getInt("cached_nav_bar_height_px", 0)
        // Only a changed height is written and announced, so repeated calls with the same inset
        // cost only one preference read.
        if (navBarHeight != previous) {
            prefs.edit().putInt("cached_nav_bar_height_px", navBarHeight).apply()
            LauncherNavBarAccessibilityService.notifyNavBarHeightChanged()
            // The main activity is relaid out only while the OEM bar is enabled; with it disabled,
            // only the accessibility service is notified.
            if (!isOemNavBarDisabled(activity)) {
                LauncherHelper.getActiveMainActivity()
                    ?.takeIf { !it.isFinishing && !it.isDestroyed }
                    ?.refreshLayout("navHeightCache")
            }
        }
    }

    fun isOemNavBarDisabled(context: Context): Boolean {
        val prefs = context.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
        migrateSystemBarPrefs(context)
        // A missing key reads as enabled, so an unset preference returns false.
        return !prefs.getBoolean("oem_navbar_enabled", true)
    }

    /**
     * A display scale at most 1.0 returns the app default straight away. Otherwise the platform
     * navigation_bar_height is used if positive, with no range check, else the default.
     */
    fun getNavBarHeightOrDefault(context: Context): Int {
        LauncherHelper.ensureInitialized(context)
        val fallback = context.resources.getDimensionPixelSize(R.dimen.nav_bar_height_default)
        val DM = LauncherHelper.getDisplayScale(context)
        if (DM <= 1.0f) return fallback
        val measured = getNavigationBarHeight(context)
        return if (measured > 0) measured else fallback
    }

    /**
     * One-shot migration guarded by system_bar_prefs_v2. When custom_system_bars_enabled is not
     * true, oem_navbar_enabled is forced true; when it is true, the stored value is left as is.
     */
    fun migrateSystemBarPrefs(context: Context) {
        val prefs = context.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
        if (prefs.getBoolean("system_bar_prefs_v2", false)) {
            return
        }
        if (!prefs.getBoolean("custom_system_bars_enabled", false)) {
            prefs.edit().putBoolean("oem_navbar_enabled", true).apply()
        }
        // The guard is set on the first pass whichever branch ran, so later calls return at the
        // first check.
        prefs.edit().putBoolean("system_bar_prefs_v2", true).apply()
    }

    /**
     * Prefers the platform status_bar_height dimen. When it is absent or zero, 24 dp at the cached
     * or display density is used (density 2.0 gives 48 px), and the result is never below 1.
     */
    fun getStatusBarHeight(context: Context): Int {
        val resources = context.resources
        val id = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (id > 0) {
            val px = resources.getDimensionPixelSize(id)
            if (px > 0) return px
        }
        val DM = if (LauncherHelper.cachedDensity > 0f) {
            LauncherHelper.cachedDensity
        } else {
            context.resources.displayMetrics.density.coerceAtLeast(0.01f)
        }
        return (DM * 24f).toInt().coerceAtLeast(1)
    }

    fun getScreenHeight(context: Context): Int = getRealDisplaySize(context).second

    fun getNavigationBarHeight(context: Context): Int {
        // Returns the raw platform dimen or 0, without the range check the validated lookups
        // apply.
        val h = getResourceDimenPx(context, "navigation_bar_height")
        if (h <= 0) {
            // Flags the missing size only once.
            navBarHeightWarned.compareAndSet(false, true)
            return 0
        }
        return h
    }

    fun getStatusBarInsetHeight(activity: Activity): Int {
        // Returns 0 when the decor view has no root insets.
        val insets = ViewCompat.getRootWindowInsets(activity.window.decorView) ?: return 0
        return insets.getInsets(WindowInsetsCompat.Type.statusBars())?.top ?: 0
    }

    /**
     * Returns at least 48 dp in pixels. Example: density 3.0 and a 72 px dimen give max(72, 144) =
     * 144; a missing dimen counts as 0.
     */
    fun getStatusBarHeightOrMin(context: Context): Int {
        val px = getResourceDimenPx(context, "status_bar_height")
        val DM = if (LauncherHelper.cachedDensity > 0f) {
            LauncherHelper.cachedDensity
        } else {
            context.resources.displayMetrics.density.coerceAtLeast(0.01f)
        }
        return max(px, (DM * 48f).toInt())
    }

    fun navBarHeight(context: Context): Int = getNavBarHeight(context)

    /**
     * With the OEM bar disabled, the answer comes from getNavBarHeightOrDefault. Otherwise the
     * first candidate that passes validateNavHeight wins: the live bottom inset, the cached
     * preference, real minus app display height, the platform dimen. Failing those, the app
     * default is returned unvalidated.
     */
    fun getNavBarHeight(context: Context): Int {
        if (isOemNavBarDisabled(context)) return getNavBarHeightOrDefault(context)
        val activity = LauncherHelper.getActiveMainActivity()?.takeIf { !it.isFinishing && !it.isDestroyed }
        activity?.let {
            val navHeight = validateNavHeight(context,
                ViewCompat.getRootWindowInsets(it.window.decorView)
                    ?.getInsets(WindowInsetsCompat.Type.navigationBars())?.bottom ?: 0)
            if (navHeight > 0) return navHeight
        }
        val cached = context.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
            .getInt("cached_nav_bar_height_px", 0)
        val valid = validateNavHeight(context, cached)
        if (valid > 0) return valid
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        @Suppress("DEPRECATION")
        val display = wm.defaultDisplay
        val realSize = android.graphics.Point()
        val appSize = android.graphics.Point()
        display.getRealSize(realSize)
        display.getSize(appSize)
        // Example: a real height of 2400 and an app height of 2274 give 126 px, which is kept at
        // density 2.75, where the valid range is 99..264.
        val insetHeight = validateNavHeight(context, realSize.y - appSize.y)
        val androidResHeight = validateNavHeight(context, getResourceDimenPx(context, "navigation_bar_height"))
        val defaultHeight = context.resources.getDimensionPixelSize(R.dimen.nav_bar_height_default)
        return when {
            insetHeight > 0 -> insetHeight
            androidResHeight > 0 -> androidResHeight
            else -> defaultHeight
        }
    }

    fun getContentHeight(context: Context): Int {
        val bottom = getNavBarHeight(context)
        // Subtracts the nav-bar height from the orientation-ordered screen height and clamps the
        // result at 0.
        return (getScreenHeight(context) - bottom).coerceAtLeast(0)
    }

    fun getNavigationBarInset(context: Context): Int {
        // With the OEM bar enabled, this is the raw platform dimen (0 if absent); otherwise it is
        // the full getNavBarHeight chain.
        if (!isOemNavBarDisabled(context)) return getNavigationBarHeight(context)
        return getNavBarHeight(context)
    }

    fun stopNavBarEngine(context: Context) {
        val appContext = context.applicationContext
        // A disabled OEM bar with an available engine tears down core standby, and an enabled OEM
        // bar suspends the started core. A disabled bar without an available engine does nothing.
        if (isOemNavBarDisabled(appContext) && NavBarAvailability.isAvailable(appContext)) {
            NavBarService.runCoreStandbyTeardown(appContext)
        } else if (!isOemNavBarDisabled(appContext)) {
            NavBarService.suspendStartedCoreUntilCoShow(tag = "stop-engine")
        }
    }

    fun getRealScreenSize(context: Context): Pair<Int, Int> {
        @Suppress("DEPRECATION")
        val fromWm = runCatching {
            val wm = context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager ?: return@runCatching null
            val display = wm.defaultDisplay ?: return@runCatching null
            val size = android.graphics.Point()
            display.getRealSize(size)
            if (size.x > 0 && size.y > 0) Pair(size.x, size.y) else null
        }.getOrNull()
        if (fromWm != null) return fromWm
        val dm = context.resources.displayMetrics
        return Pair(dm.widthPixels.coerceAtLeast(1), dm.heightPixels.coerceAtLeast(1))
    }

    fun getRealScreenHeight(context: Context): Int = getRealScreenSize(context).second

    fun getRealDisplaySize(context: Context): Pair<Int, Int> {
        val fromWm = getRealScreenSize(context)
        var width = fromWm.first
        var height = fromWm.second
        val dm = context.resources.displayMetrics
        // A square or non-positive real size is replaced by the display metrics. If those are also
        // square, each side takes the larger of the two sources.
        if (width == height || (width <= 0) || (height <= 0)) {
            width = dm.widthPixels
            height = dm.heightPixels
            if (width == height) {
                width = max(fromWm.first, dm.widthPixels)
                height = max(fromWm.second, dm.heightPixels)
            }
        }
        width = width.coerceAtLeast(1)
        height = height.coerceAtLeast(1)
        // Orders the pair by layout orientation: portrait turns 2400x1080 into (1080, 2400), and
        // landscape gives (2400, 1080).
        return if (LanguageManager.isPortraitLayout(context)) {
            Pair(min(width, height), max(width, height))
        } else {
            Pair(max(width, height), min(width, height))
        }
    }

    /**
     * Last policy pair applied by applySystemBarStyle, null until the first call. Assigning null,
     * directly or through lastStatusState, makes the next call reapply.
     */
    @Volatile
    var lastLightStatus: Boolean? = null

    @Volatile
    var lastLightNav: Boolean? = null

    /**
     * Held weakly so a closed activity's window can be collected.
     */
    @Volatile
    private var lastWindowRef: java.lang.ref.WeakReference<Window>? = null

    fun getResourceDimenPx(context: Context, name: String): Int {
        // Looks up a dimen in the android package. It returns 0 when the id is missing, the lookup
        // throws, or the size is not positive.
        val id = context.resources.getIdentifier(name, "dimen", "android")
        if (id <= 0) return 0
        return runCatching { context.resources.getDimensionPixelSize(id) }
            .getOrDefault(0)
            .takeIf { it > 0 } ?: 0
    }

    /**
     * Keeps a pixel height only inside 36..96 dp at the cached density, else the display density
     * floored at 0.01; anything else becomes 0. Example: density 3.0 gives 108..288 px, so 126 is
     * kept and 300 returns 0.
     */
    fun validateNavHeight(context: Context, piedHeightPx: Int): Int {
        if (piedHeightPx <= 0) return 0
        val DM = if (LauncherHelper.cachedDensity > 0f) {
            LauncherHelper.cachedDensity
        } else {
            context.resources.displayMetrics.density.coerceAtLeast(0.01f)
        }
        val minPx = (36f * DM).toInt()
        val maxPx = (96f * DM).toInt()
        return if (piedHeightPx in minPx..maxPx) piedHeightPx else 0
    }

    // ---- names the callers use ----

    var lastStatusState: Boolean?
        get() = lastLightStatus
        set(value) { lastLightStatus = value }

    /**
     * Reads and writes the same cache as lastLightNav, so clearing it forces the next
     * applySystemBarStyle to reapply.
     */
    var lastNavState: Boolean?
        get() = lastLightNav
        set(value) { lastLightNav = value }

    /** The nav-bar engine (the accessibility service hosting the bar) is running. */
    val engineActive: Boolean
        get() = LauncherNavBarAccessibilityService.instance != null

    fun apply(activity: Activity) = applySystemBarStyle(activity)

    /** The launcher's own nav bar replaces the OEM one. */
    fun isNavBarEnabled(context: Context): Boolean = isOemNavBarDisabled(context)

    fun usesAccessibilityNavBar(context: Context): Boolean = isOemNavBarDisabled(context)

    /** The desktop's system-bar style follows the policy again. */
    fun applyStatusBarStyle(context: Context) {
        // Returns quietly when there is no live main activity.
        val activity = LauncherHelper.mainActivity()?.takeIf { !it.isFinishing && !it.isDestroyed } ?: return
        applySystemBarStyle(activity)
    }

    /** The accessibility overlays are attached again and laid out. */
    fun applyOverlays(context: Context) = LauncherHelper.requestNavRelayout()

    fun refreshAccessibilityBar(context: Context) = LauncherHelper.requestNavInit()

    fun resetNavBarHeightPacketCheck(context: Context) {
        // The next missing-dimen lookup in getNavigationBarHeight sets the flag again.
        navBarHeightWarned.set(false)
    }

    fun isPolicyDisabled(context: Context): Boolean = SystemBarPolicy.isPolicyDisabled(context)

    fun isNavBarHidden(activity: Activity): Boolean = SystemBarPolicy.hidesNavigationBar(activity)

    fun isHidden(activity: Activity): Boolean = SystemBarPolicy.hidesNavigationBar(activity)

    /** Height of the launcher's own nav bar while it is up, else 0. */
    fun accessibilityNavBarHeight(context: Context): Int =
        if (isNavBarVisible) getNavBarHeight(context) else 0

    fun prepare(activity: Activity) = cacheNavBarHeight(activity)

    /** Real screen size in pixels (width, height). */
    fun screenSize(context: Context): Pair<Int, Int> = getRealDisplaySize(context)

    fun screenHeight(context: Context): Int = getRealDisplaySize(context).second

    /**
     * Compares sides after getRealDisplaySize has ordered them by layout orientation, so the
     * result follows isPortraitLayout rather than the raw display dimensions.
     */
    fun isLandscape(context: Context): Boolean = getRealDisplaySize(context).let { it.first > it.second }

    /** Real screen size in dp (width, height). */
    fun canvasSizeDp(context: Context): Pair<Int, Int> {
        // Uses the display density directly, not the cached density the height helpers prefer.
        // Example: 1080x2400 at 2.75 gives (392, 872).
        val density = context.resources.displayMetrics.density.coerceAtLeast(0.01f)
        val (width, height) = getRealDisplaySize(context)
        return Pair((width / density).toInt(), (height / density).toInt())
    }

    /**
     * Downloads [url] into the cache (`update/launcher-update.apk`, replacing an older copy) and
     * reports the percentage done to [onProgress] as it goes (-1 while the size is unknown).
     * Throws on a failed request; runs on the caller's (background) thread.
     */
    fun download(context: Context, url: String, onProgress: (Int) -> Any?): java.io.File {
        // Bytes go to a .part file that is renamed to the target only after a complete read, so an
        // interrupted transfer never leaves a partial file under the final name.
        val dir = java.io.File(context.applicationContext.cacheDir, "update").apply { mkdirs() }
        val target = java.io.File(dir, "launcher-update.apk")
        val partial = java.io.File(dir, "launcher-update.apk.part")
        val connection = java.net.URL(url).openConnection() as java.net.HttpURLConnection
        try {
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            val code = connection.responseCode
            // Non-2xx responses throw before any bytes are written.
            if (code !in 200..299) throw java.io.IOException("HTTP $code for $url")
            val total = connection.contentLengthLong
            var done = 0L
            // Starts at -2, which no computed percent can equal, so the first chunk always
            // reports.
            var lastPercent = -2
            connection.inputStream.use { input ->
                partial.outputStream().use { output ->
                    val buffer = ByteArray(16 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        done += read
                        // Example: 1,250,000 of 5,000,000 bytes gives 25. With no content length,
                        // every chunk computes -1, and that is reported only once.
                        val percent = if (total > 0) (done * 100 / total).toInt() else -1
                        if (percent != lastPercent) {
                            lastPercent = percent
                            onProgress(percent)
                        }
                    }
                }
            }
            // A known length that was not fully read throws; an unknown length skips this check.
            if (total > 0 && done != total) throw java.io.IOException("incomplete download $done/$total")
        } finally {
            // The connection is closed on success and on failure; the rename below runs only after
            // a normal return.
            connection.disconnect()
        }
        // An older target is deleted first, because File.renameTo may not replace an existing
        // file.
        if (target.exists()) target.delete()
        if (!partial.renameTo(target)) throw java.io.IOException("cannot move ${partial.name}")
        // 100 is reported after the rename even if the last chunk already reported it, so callers
        // may see it twice.
        onProgress(100)
        return target
    }
}
