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
}
