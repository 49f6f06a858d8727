/*
 * Keeps three voice switches (gear, park brake, AVH) in a private SharedPreferences file and gates
 * GearVoiceAudio playback on them. Each setter writes its flag and then calls applyFromPrefs. That
 * method stops queued or playing cues of every disabled category, then starts GearVoiceMonitor if
 * any flag is on, or else stops it and resets the audio. The announce methods re-read the flags on
 * every event, so an event is dropped as soon as its switch is off. The playTest methods skip the
 * switches.
 */
package com.fenvevia.qiangu.launcher.gearvoice

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.fenvevia.qiangu.launcher.R
import com.fenvevia.qiangu.launcher.avh.AvhValues
import com.fenvevia.qiangu.launcher.gearbox.GearboxValues
import app.launcher.task.GearState
import gear.voice.GearCue
import gear.voice.GearVoiceAudio

/**
 * 挡位/电子手刹/AVH 语音播报独立模块。
 *
 * 开关保存在 SharedPreferences。
 */
object GearVoiceModule {
    private const val TAG = "GearVoice"

    /**
     * Using applicationContext means any Context reaches the same file; every flag defaults to
     * false when it is absent.
     */
    private fun prefs(context: Context): SharedPreferences {
        return context.applicationContext
            .getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
    }

    fun isGearAnnounceEnabled(context: Context): Boolean {
        return prefs(context).getBoolean("gear_voice_announce_enabled", false)
    }

    fun isParkAnnounceEnabled(context: Context): Boolean {
        return prefs(context).getBoolean("park_brake_voice_announce_enabled", false)
    }

    fun isAvhAnnounceEnabled(context: Context): Boolean {
        return prefs(context).getBoolean("avh_voice_announce_enabled", false)
    }

    fun setGearAnnounceEnabled(context: Context, enabled: Boolean) {
        // apply writes to disk asynchronously but updates the in-memory value at once, so the
        // applyFromPrefs call below already reads the new flag.
        prefs(context).edit()
            .putBoolean("gear_voice_announce_enabled", enabled)
            .apply()
        Log.i(TAG, "gearAnnounce=$enabled")
        applyFromPrefs(context)
    }

    fun setParkAnnounceEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit()
            .putBoolean("park_brake_voice_announce_enabled", enabled)
            .apply()
        applyFromPrefs(context)
    }

    fun setAvhAnnounceEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit()
            .putBoolean("avh_voice_announce_enabled", enabled)
            .commit()
        applyFromPrefs(context)
    }

    /** 根据当前开关启动/停止最小运行时和音频队列。 */
    fun applyFromPrefs(context: Context) {
        val appContext = context.applicationContext
        if (!isGearAnnounceEnabled(appContext)) {
            // gear disabled 路径需要停止正在播放/排队的挡位语音，而不仅是不新增事件。
            GearVoiceAudio.stopWhen { it != null && !GearVoiceAudio.isPark(it) && !GearVoiceAudio.isAvh(it) }
        }
        if (!isParkAnnounceEnabled(appContext)) {
            GearVoiceAudio.stopWhen(GearVoiceAudio::isPark)
        }
        if (!isAvhAnnounceEnabled(appContext)) {
            GearVoiceAudio.stopWhen(GearVoiceAudio::isAvh)
        }
        if (needsRuntime(appContext)) {
            // 任一语音功能启用才注册总线监听；关闭后完全释放 GearboxStateBus。
            GearVoiceMonitor.apply(appContext)
        } else {
            GearVoiceMonitor.stop()
            // reset 在播放锁内清队列、停当前播放和置空 appContext，不会与 announce 交错。
            GearVoiceAudio.reset()
        }
    }

    /**
     * This is true when at least one of the three switches is on.
     */
    fun needsRuntime(context: Context): Boolean =
        isGearAnnounceEnabled(context) || isParkAnnounceEnabled(context) || isAvhAnnounceEnabled(context)

    fun announceGear(context: Context, gear: Int) {
        if (!isGearAnnounceEnabled(context)) return
        // Only gears 1 through 6 are spoken; for example, 0 or 7 is dropped silently.
        if (!isSupportedGear(gear)) return
        GearVoiceAudio.playGear(context, gear)
    }

    fun announceParkBrake(context: Context, status: Int) {
        if (!isParkAnnounceEnabled(context)) return
        // Negative status values are dropped; the others are reduced to an on/off flag by
        // isParkBrakeOn.
        if (status < 0) return
        GearVoiceAudio.playPark(context, GearboxValues.isParkBrakeOn(status))
    }

    fun announceAvh(context: Context, runningStatus: Int, sysStatus: Int) {
        if (!isAvhAnnounceEnabled(context)) return
        // Speech happens only when sysStatus is active and runningStatus is not; if both are
        // active, or sysStatus is inactive, nothing plays.
        if (!AvhValues.isActive(sysStatus)) return
        if (AvhValues.isActive(runningStatus)) return
        GearVoiceAudio.play(context, GearCue(GearState.AVH, R.raw.avh_enabled), false)
    }

    /**
     * The test methods call the audio layer directly, so they play even while the matching switch
     * is off.
     */
    fun playTestGear(context: Context) {
        GearVoiceAudio.playGear(context, 4)
    }

    fun playTestPark(context: Context) {
        GearVoiceAudio.playPark(context, true)
    }

    fun playTestAvh(context: Context) {
        GearVoiceAudio.play(context, GearCue(GearState.AVH, R.raw.avh_enabled), false)
    }

    private fun isSupportedGear(gear: Int): Boolean = gear in 1..6
}
