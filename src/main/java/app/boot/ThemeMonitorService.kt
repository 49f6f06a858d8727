package app.boot

import android.content.Context

/**
 * Which theme monitor follows the day/night state, by the stored "theme_mode": 100 the vehicle
 * state ([ThemeState]), 101 the time schedule ([ThemeSchedule]), 1 and 2 fixed light and dark,
 * anything else the system ([ThemeSystem]).
 */
object ThemeMonitorService {

    fun getThemeModePref(context: Context): Int = context.getThemeModePref()
}
