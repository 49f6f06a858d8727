package app.velnovik

import android.content.Context
import android.graphics.Color

/** The nav-bar spectrum settings in "launcher_prefs". */
object NavBarSpectrumPrefs {
    private const val DEFAULT_COLOR = 0xFF4FC3F7.toInt()
    private const val THICKNESS_DP = 3f

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)

    fun isEnabled(context: Context): Boolean = prefs(context).getBoolean("nav_bar_spectrum_enabled", false)

    fun getSpectrumStyle(context: Context): NavBarSpectrumStyle =
        NavBarSpectrumStyle.fromValue(prefs(context).getInt("nav_bar_spectrum_style", NavBarSpectrumStyle.STRIP_LTR.value))

    /** Red, green and blue of the strip colour ("nav_bar_spectrum_color", ARGB). */
    fun getSpectrumColors(context: Context): IntArray {
        val color = prefs(context).getInt("nav_bar_spectrum_color", DEFAULT_COLOR)
        return intArrayOf(Color.red(color), Color.green(color), Color.blue(color))
    }

    fun getThicknessPx(context: Context): Float =
        THICKNESS_DP * context.resources.displayMetrics.density
}
