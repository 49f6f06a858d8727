/*
 * Reads and writes the seat ventilation level for one side, in the same way as seat heating but
 * with SeatVentSide commands and SeatVentValues. On top of readLevel and setLevel it offers
 * readOn, which maps the level to a boolean; setOn, which writes fixed levels; and cycleNext, with
 * toggle as an alias, which computes and writes the next level. The synchronous methods block on
 * service round trips, so a cycle with no current level costs one read and one write.
 */
package com.fenvevia.qiangu.launcher.setting

import app.launcher.ui.CoreCommands

import android.content.Context
import android.util.Log

import com.fenvevia.qiangu.launcher.ac.AcCoreServiceClient

import org.json.JSONObject

/** 座椅通风 OP 封装（semantics=level，档位语义）。 */
object SeatVentRepository {

    private const val TAG = "SeatVentRepo"

    fun ensureCore(context: Context) {
        SettingCoreBridge.ensureCore(context)
    }

    fun readLevel(context: Context, side: SeatVentSide): Int? {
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
            // A missing or non-numeric level falls back to the marker and returns null.
            val level = data.optInt("level", Int.MIN_VALUE)
            if (level == Int.MIN_VALUE) null else level
        } catch (t: Throwable) {
            Log.w(TAG, "readLevel ${side.name}", t)
            null
        }
    }

    fun readOn(context: Context, side: SeatVentSide): Boolean? {
        val level = readLevel(context, side) ?: return null
        return SeatVentValues.isOn(level)
    }

    fun setLevel(context: Context, side: SeatVentSide, level: Int): Boolean {
        return try {
            val params = JSONObject()
                .put("level", level)
                .put("on", SeatVentValues.isOn(level))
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

    fun setOn(context: Context, side: SeatVentSide, on: Boolean): Boolean {
        // On always writes level 3 and off writes level 1, whatever the current level is.
        return setLevel(context, side, if (on) 3 else 1)
    }

    /** 显式目标档位，不读状态。 */
    fun setLevelAsync(context: Context, side: SeatVentSide, level: Int, onResult: (Any?) -> Any) {
        val params = JSONObject()
            .put("level", level)
            .put("on", SeatVentValues.isOn(level))
        CoreCommands.sendCommand(context, side.setCommand, params, null, onResult)
    }

    /** 显式 currentLevel 或读状态，计算下一档并写入。返回写入的目标档位（失败返回 null）。 */
    fun cycleNext(context: Context, side: SeatVentSide, currentLevel: Int? = null): Int? {
        // The current level comes first from the explicit argument, then from a device read, then
        // from 1, and the first two are normalised. For example, with no argument and a failed
        // read, nextLevel(1) is written.
        val fallback = currentLevel?.let { SeatVentValues.normalizeLevel(it) }
            ?: (readLevel(context, side)?.let { SeatVentValues.normalizeLevel(it) } ?: 1)
        val targetLevel = SeatVentValues.nextLevel(fallback)
        // Returns the target only if the write succeeded, and null otherwise.
        return if (setLevel(context, side, targetLevel)) targetLevel else null
    }

    fun toggle(context: Context, side: SeatVentSide, currentLevel: Int? = null): Int? =
        cycleNext(context, side, currentLevel)
}
