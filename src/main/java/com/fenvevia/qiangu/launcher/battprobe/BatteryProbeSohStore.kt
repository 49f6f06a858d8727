/*
 * Keeps the last valid battery SOH percentage under one key in LanguageManager's preferences,
 * stored as a Float. Values are rounded to one decimal on both save and read. save ignores values
 * at or below 0 or above 100.5, and last returns null for them.
 */
package com.fenvevia.qiangu.launcher.battprobe

import android.content.Context
import app.boot.LanguageManager

/**
 * 电池 SOH 末次有效值（Float 落盘，展示 0.1 精度）。
 */
object BatteryProbeSohStore {

    private const val KEY_LAST_SOH = "batt_probe_last_soh_percent"

    fun last(context: Context): Double? {
        val prefs = LanguageManager.getPrefs(context)
        if (!prefs.contains(KEY_LAST_SOH)) return null
        val raw = prefs.getFloat(KEY_LAST_SOH, Float.NaN)
        if (raw.isNaN() || raw <= 0f || raw > 100.5f) return null
        // Rounding again after the Float is widened removes its noise. For example, a stored 87.3f
        // widens to about 87.30000305 and reads back as 87.3.
        return Math.round(raw * 10.0).toDouble() / 10.0
    }

    fun save(context: Context, sohPercent: Double) {
        if (sohPercent <= 0 || sohPercent > 100.5) return
        val rounded = Math.round(sohPercent * 10.0).toDouble() / 10.0
        LanguageManager.getPrefs(context)
            .edit()
            .putFloat(KEY_LAST_SOH, rounded.toFloat())
            .apply()
    }
}
