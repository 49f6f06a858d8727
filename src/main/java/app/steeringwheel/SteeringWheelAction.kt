/*
 * Lists the actions a steering-wheel key can be bound to, each pairing its stored id with a label
 * resource.
 */
package app.steeringwheel

import com.fenvevia.qiangu.launcher.R

/** 方向盘按键可绑定的动作；id 存在按键映射里，NONE 为未绑定。 */
enum class SteeringWheelAction(val id: String, val labelRes: Int) {
    NONE("none", R.string.swc_action_none),
    VOICE_AC_PANEL("voice_ac_panel", R.string.swc_action_voice_ac_panel),
    MEDIA_PREVIOUS("media_previous", R.string.swc_action_media_previous),
    MEDIA_NEXT("media_next", R.string.swc_action_media_next),
    MEDIA_PLAY_PAUSE("media_play_pause", R.string.swc_action_media_play_pause);

    companion object {
        /** A null, blank or unknown id gives NONE. */
        @JvmStatic
        fun actionForId(id: String?): SteeringWheelAction {
            if (id == null || id.isBlank()) return NONE
            // Ids must match exactly, including case, so "None" falls back to NONE rather than
            // matching it.
            return entries.firstOrNull { it.id == id } ?: NONE
        }
    }
}
