package app.boot

import android.content.Context
import app.util.LauncherUtils

/**
 * Look of the launcher's nav bar: light or dark (following the desktop theme), its background
 * alpha (the desktop card alpha), the halo style, and whether its climate block may show.
 */
object CoverUtils {

    /** Light bar with dark icons in the day theme; dark bar with light icons at night. */
    fun isLightMode(context: Context): Boolean = !LauncherHelper.isNightMode(context)

    fun isNightMode(context: Context): Boolean = LauncherHelper.isNightMode(context)

    fun isLightNav(context: Context): Boolean = isLightMode(context)

    /** Background alpha in percent, 0..100. */
    fun getBackgroundAlpha(context: Context): Int =
        LauncherUtils.getPrefs(context).getInt("card_alpha_percent", 100).coerceIn(0, 100)

    fun navAlpha(context: Context): Int = getBackgroundAlpha(context)

    fun isHaloMode(context: Context): Boolean = HaloStyler.isHaloEnabled(context)

    /** The climate block needs the vehicle control to be activated. */
    fun isClimateEnabled(context: Context): Boolean = VehicleControlGate.isApplied(context)

    // ---- the launcher's nav bar as a cover over the OEM bar ----

    /** The custom nav bar switch of the settings panel ("nav_bar_cover_enabled"). */
    fun isEnabled(context: Context): Boolean =
        LauncherUtils.getPrefs(context).getBoolean("nav_bar_cover_enabled", false)

    fun isCoverEnabled(context: Context): Boolean = isEnabled(context)

    /** Set while the cover was requested over the current window, until [reset]. */
    @Volatile private var active = false

    /** A level forced by a pending sync; 100 keeps the cover away. Cleared by [reset]. */
    @Volatile @JvmField var forcedLevel: Int? = null

    fun isActive(): Boolean = active

    /** How far the cover is held back, 0..100; at 100 it does not show. */
    fun getLevel(context: Context): Int = forcedLevel ?: 0

    /** The nav-bar window is actually up. */
    fun isShowing(): Boolean =
        com.fenvevia.qiangu.launcher.LauncherNavBarAccessibilityService.instance?.navBar?.isOverlayShown() == true

    /** Forgets the request and the forced level; the next refresh decides anew. */
    fun reset() {
        active = false
        forcedLevel = null
    }

    /** Requests the cover over the current window; [onShown] runs once the bar was synced. */
    fun show(context: Context, onShown: () -> Any?) {
        active = true
        val service = com.fenvevia.qiangu.launcher.LauncherNavBarAccessibilityService.instance
        if (service == null) {
            updateNavBarState(context)
            return
        }
        service.handler.post {
            service.refreshOverlays()
            onShown()
        }
    }

    /** The bar takes the desktop's current look (light/dark, alpha, halo). */
    fun applyNavBarStyle() = requestNavInit()
}
