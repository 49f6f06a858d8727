/*
 * Lists the steering-wheel keys by key code, each with a label resource. listAssistKeysExcluded
 * gives the keys a user may bind, in declaration order.
 */
package app.steeringwheel

import android.view.KeyEvent
import com.fenvevia.qiangu.launcher.R

/** 方向盘按键；key 是按键码，映射存为 launcher_prefs 中的 swc_mapping_<key>。 */
enum class SteeringWheelKey(val key: Int, val labelRes: Int) {
    VOICE_ASSIST(312, R.string.swc_key_voice_assist),
    VOLUME_WHEEL_PRESS(KeyEvent.KEYCODE_VOLUME_MUTE, R.string.swc_key_volume_wheel_press),
    MEDIA_PREVIOUS(KeyEvent.KEYCODE_MEDIA_PREVIOUS, R.string.swc_key_media_previous),
    MEDIA_NEXT(KeyEvent.KEYCODE_MEDIA_NEXT, R.string.swc_key_media_next),
    MEDIA_PLAY_PAUSE(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, R.string.swc_key_media_play_pause);

    /**
     * Builds a new list on every call, so callers may change it without affecting later calls.
     */
    companion object {
        /** 可绑定动作的按键：排除语音助手与音量滚轮按下。 */
        @JvmStatic
        fun listAssistKeysExcluded(): ArrayList<SteeringWheelKey> =
            entries.filterTo(ArrayList()) { it != VOICE_ASSIST && it != VOLUME_WHEEL_PRESS }
    }
}
