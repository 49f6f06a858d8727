/*
 * Reads and writes the seat heating level for one side, using the command names held by the
 * SeatHeatSide value. readLevel ensures the core connection, sends the side's get command on
 * AcCoreServiceClient with a 3000 ms timeout, and returns the level field, or null on any failure.
 * setLevel sends the level and an on flag from SeatHeatValues.isOn through SettingCoreBridge's
 * retrying path. setLevelAsync sends the same payload through CoreCommands and reports through the
 * callback.
 */
package com.fenvevia.qiangu.launcher.setting

import app.launcher.ui.CoreCommands

import android.content.Context
import android.util.Log

import com.fenvevia.qiangu.launcher.ac.AcCoreServiceClient

import org.json.JSONObject

/** 座椅加热 OP 封装。 */
object SeatHeatRepository {

    private const val TAG = "SeatHeatRepo"

    fun ensureCore(context: Context) {
        SettingCoreBridge.ensureCore(context)
    }

    fun readLevel(context: Context, side: SeatHeatSide): Int? {
        return try {
            SettingCoreBridge.ensureCore(context)
            val client = AcCoreServiceClient.getInstance()
            if (!client.isConnected) return null
            val resp = client.sendCommand(side.getCommand, null, 3000)
            val data = resp.data
            if (!resp.success || data == null) {
                Log.w(TAG, "read ${side.name} failed: ${resp.error}")
                return null
            }
            // A missing or non-numeric level falls back to the marker and returns null. A real 0
            // from the device is kept.
            val level = data.optInt("level", Int.MIN_VALUE)
            if (level == Int.MIN_VALUE) null else level
        } catch (t: Throwable) {
            Log.w(TAG, "readLevel ${side.name}", t)
            null
        }
    }

    /**
     * The level is sent exactly as given; no range check is done here.
     */
    fun setLevel(context: Context, side: SeatHeatSide, level: Int): Boolean {
        return try {
            val params = JSONObject()
                .put("level", level)
                .put("on", SeatHeatValues.isOn(level))
            val resp = SettingCoreBridge.sendCommand(context, side.setCommand, params)
            if (!resp.success) {
                Log.w(TAG, "set ${side.name} level=$level failed: ${resp.error}")
                return false
            }
            true
        } catch (t: Throwable) {
            Log.w(TAG, "setLevel ${side.name}", t)
            false
        }
    }

    fun setLevelAsync(context: Context, side: SeatHeatSide, level: Int, onResult: (Any?) -> Any) {
        val params = JSONObject()
            .put("level", level)
            .put("on", SeatHeatValues.isOn(level))
        CoreCommands.sendCommand(context, side.setCommand, params, null, onResult)
    }
}
