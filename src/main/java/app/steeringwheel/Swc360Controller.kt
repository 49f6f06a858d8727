/*
 * Stores the 360 view switch in launcher_prefs and names the media keys that the view takes over.
 */
package app.steeringwheel

import android.content.Context
import android.util.Log

/** 用方向盘媒体键切换 360 全景视角的开关；开启时媒体键不能另有绑定。 */
object Swc360Controller {
    private const val PREF_SWC_360 = "swc_360_enabled"

    /** 360 全景占用的媒体键。 */
    @JvmField
    val mediaKeys: List<SteeringWheelKey> = listOf(
        SteeringWheelKey.MEDIA_PREVIOUS,
        SteeringWheelKey.MEDIA_NEXT,
        SteeringWheelKey.MEDIA_PLAY_PAUSE,
    )

    @JvmStatic
    fun setSwc360Enabled(context: Context, enabled: Boolean) {
        // apply() writes to disk in the background, but readers in the same process see the new
        // value at once.
        context.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
            .edit().putBoolean(PREF_SWC_360, enabled).apply()
        Log.i("Swc360Controller", "enabled=$enabled")
    }
}
