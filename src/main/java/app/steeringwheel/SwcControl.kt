package app.steeringwheel

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.boot.LauncherHelper
import app.boot.NavBarAcBridge

/**
 * 方向盘按键映射（launcher_prefs 中的 swc_mapping_<按键码> = 动作 id）与语音键长按空调面板、
 * 音量滚轮按下控制音乐两个开关。
 */
object SwcControl {
    private const val TAG = "SwcControl"
    private const val PREF_VOICE_LONG_AC_PANEL = "swc_voice_long_ac_panel"
    private const val PREF_VOLUME_WHEEL_PRESS_MUSIC = "swc_volume_wheel_press_music"

    private val mainHandler = Handler(Looper.getMainLooper())

    /** Bumped for each climate action; a wait from an older action gives up. */
    @Volatile @JvmField var actionGeneration = 0

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)

    @JvmStatic
    fun getMapping(context: Context, key: SteeringWheelKey): SteeringWheelAction =
        SteeringWheelAction.actionForId(prefs(context).getString("swc_mapping_" + key.key, null))

    /** Number of bindable keys that carry an action. */
    @JvmStatic
    fun countMappedKeys(context: Context): Int =
        SteeringWheelKey.listAssistKeysExcluded().count { getMapping(context, it) != SteeringWheelAction.NONE }

    /** Drops stored mappings whose action id no longer exists, so they read as unbound. */
    @JvmStatic
    fun migrateLegacyPrefs(context: Context) {
        val sp = prefs(context)
        val editor = sp.edit()
        var changed = false
        for (key in SteeringWheelKey.entries) {
            val name = "swc_mapping_" + key.key
            val id = sp.getString(name, null) ?: continue
            if (SteeringWheelAction.entries.none { it.id == id }) {
                editor.remove(name)
                changed = true
            }
        }
        if (changed) {
            editor.apply()
            Log.i(TAG, "dropped unknown mappings")
        }
    }

    @JvmStatic
    fun isVoiceLongAcPanelEnabled(context: Context): Boolean =
        prefs(context).getBoolean(PREF_VOICE_LONG_AC_PANEL, false)

    /** Saves the switch; switching off also hides an open panel. The nav bar is relaid out. */
    @JvmStatic
    fun setVoiceLongAcPanel(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(PREF_VOICE_LONG_AC_PANEL, enabled).apply()
        if (!enabled && (SwcVoiceAcPanel.attached || SwcVoiceAcPanel.overlayView != null)) {
            SwcVoiceAcPanel.hide()
        }
        Log.i(TAG, "voice long AC panel=$enabled")
        LauncherHelper.requestNavRelayout()
    }

    /** Pressing the volume wheel plays or pauses the music. */
    @JvmStatic
    fun isVolumeWheelPressMusic(context: Context): Boolean =
        prefs(context).getBoolean(PREF_VOLUME_WHEEL_PRESS_MUSIC, false)

    @JvmStatic
    fun setVolumeWheelPressMusic(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(PREF_VOLUME_WHEEL_PRESS_MUSIC, enabled).apply()
        Log.i(TAG, "volume wheel press music=$enabled")
    }

    /**
     * Runs [action] on the main thread once the climate bridge is connected, checking every 350 ms
     * at most [attempts] times. A newer action (another generation) cancels this one.
     */
    @JvmStatic
    fun runAcAction(generation: Int, attempts: Int, action: () -> Unit) {
        if (generation != actionGeneration) {
            Log.i(TAG, "ac action superseded gen=$generation")
            return
        }
        if (NavBarAcBridge.isConnected()) {
            mainHandler.post { if (generation == actionGeneration) action() }
            return
        }
        if (attempts <= 1) {
            Log.w(TAG, "ac action dropped: climate not connected gen=$generation")
            return
        }
        mainHandler.postDelayed({ runAcAction(generation, attempts - 1, action) }, 350L)
    }
}
