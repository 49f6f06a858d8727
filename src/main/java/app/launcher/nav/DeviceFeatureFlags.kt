package app.launcher.nav

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.boot.LanguageManager
import app.boot.LauncherSystemBars
import app.boot.SystemBarPolicy
import app.statusbar.StatusBarCover
import com.fenvevia.qiangu.launcher.LauncherNavBarAccessibilityService

/**
 * Which system bars the launcher takes over on this head unit, and the nav-hide state that follows
 * the foreground app: while a package of the nav-hide list is in front, the custom nav bar and the
 * status-bar cover step aside.
 */
object DeviceFeatureFlags {
    const val FLAG_NAV_BAR = 1
    const val FLAG_STATUS_BAR = 2

    /** Packages whose windows never count as the foreground app. */
    @JvmField
    val systemPackages: Set<String> = setOf(
        "android",
        "com.android.systemui",
        "com.android.settings",
        "com.android.inputmethod.latin",
        "com.fenvevia.autovoice",
    )

    /** The bars the launcher takes over: [FLAG_NAV_BAR] and [FLAG_STATUS_BAR]. */
    @JvmField @Volatile var flags = 0

    /** The last foreground package the accessibility service reported. */
    @get:JvmName("currentPackageValue") @set:JvmName("setCurrentPackageValue")
    @Volatile var currentPackage: String? = null

    /** The context the pending probe runs with. */
    @JvmField @Volatile var context: Context? = null

    /** Set while a probe applies the nav-hide state. */
    @JvmField @Volatile var probing = false

    @JvmField val handler = Handler(Looper.getMainLooper())

    /** The debounced probe that foreground changes post (120 ms after the last one). */
    @JvmField val pendingProbe = Runnable { context?.let { probeNow(it) } }

    val enabled: Boolean get() = flags != 0
    val isEnabled: Boolean get() = enabled
    val navBarEnabled: Boolean get() = flags and FLAG_NAV_BAR != 0

    /** The custom (accessibility) nav bar replaces the OEM one. */
    val customNavMode: Boolean get() = navBarEnabled

    fun getCurrentPackage(): String? = currentPackage

    /** Reads again which bars the launcher takes over. */
    fun refresh(context: Context) {
        var next = 0
        if (LauncherSystemBars.isOemNavBarDisabled(context)) next = next or FLAG_NAV_BAR
        if (StatusBarCover.isCoverAllowed(context)) next = next or FLAG_STATUS_BAR
        flags = next
    }

    /** Refreshes the flags and, while any is on, applies the system-bar policy again. */
    fun enableFlags(context: Context) {
        refresh(context)
        if (enabled) SystemBarPolicy.applyPolicy(context.applicationContext)
    }

    /** Applies the system-bar policy for the app now in front. */
    fun activate(context: Context) {
        refresh(context)
        if (enabled) SystemBarPolicy.applyPolicy(context.applicationContext)
    }

    /** The app in front is on the nav-hide list, so the policy leaves the bars alone. */
    fun isExcluded(context: Context): Boolean = NavHideWhitelist.isPackageWhitelisted(context, currentPackage)

    /** The custom nav bar is hidden because the app in front is on the nav-hide list. */
    fun isHiddenByFeature(context: Context): Boolean = customNavMode && isExcluded(context)

    fun isNavBarSuppressed(context: Context): Boolean = isHiddenByFeature(context)

    fun isSuppressed(context: Context): Boolean = isExcluded(context)

    fun isPortrait(context: Context): Boolean = LanguageManager.isPortraitScreen(context)

    /** Foreground changes are followed only while there is a nav-hide list to apply. */
    fun shouldTrack(context: Context): Boolean {
        if (!customNavMode) return false
        if (!NavHideWhitelist.initialized) NavHideWhitelist.loadWhitelist(context)
        return NavHideWhitelist.whitelist.isNotEmpty()
    }

    /** The OEM-bar probe needs the accessibility service, which reads the window list. */
    fun canProbeNav(context: Context): Boolean = LauncherNavBarAccessibilityService.instance != null

    /** Shows or hides the custom nav bar as the app in front asks. */
    fun applyNavHide(context: Context) {
        val bar = LauncherNavBarAccessibilityService.instance?.navBar ?: return
        if (isHiddenByFeature(context)) bar.hideOverlay() else bar.showOverlay()
    }

    fun probeNow(context: Context) {
        probing = true
        try {
            applyNavHide(context)
        } finally {
            probing = false
        }
    }
}
