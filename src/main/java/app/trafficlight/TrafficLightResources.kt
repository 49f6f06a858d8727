package app.trafficlight

import android.content.Context
import androidx.annotation.DrawableRes
import com.fenvevia.qiangu.launcher.R

object TrafficLightResources {

    /** Compass sectors N, NE, E, SE, S, SW, W, NW (45° each). */
    @JvmField
    val dirStrings = intArrayOf(
        R.string.traffic_light_dir_n,
        R.string.traffic_light_dir_ne,
        R.string.traffic_light_dir_e,
        R.string.traffic_light_dir_se,
        R.string.traffic_light_dir_s,
        R.string.traffic_light_dir_sw,
        R.string.traffic_light_dir_w,
        R.string.traffic_light_dir_nw,
    )

    /** Extra overlay size in percent (0 = natural size, 100 = double). */
    fun getScalePercent(context: Context): Int =
        context.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
            .getInt("traffic_light_overlay_scale_percent", 0)

    /** Arrow for flowDir 1 (left) or 2 (right) in the colour of state 1 green, 2 red, 3/4 yellow. */
    @DrawableRes
    fun iconRes(direction: Int, state: Int): Int {
        val left = direction == 1
        return when (state) {
            1 -> if (left) R.drawable.traffic_light_left_green else R.drawable.traffic_light_right_green
            2 -> if (left) R.drawable.traffic_light_left_red else R.drawable.traffic_light_right_red
            3, 4 -> if (left) R.drawable.traffic_light_left_yellow else R.drawable.traffic_light_right_yellow
            else -> if (left) R.drawable.traffic_light_left_off else R.drawable.traffic_light_right_off
        }
    }
}
