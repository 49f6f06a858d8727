/*
 * Reads and writes the energy feedback setting through the core service. Reads ensure the core
 * connection, then send getEnergyFeedback directly on AcCoreServiceClient. They take the first key
 * present among value, energyFeedbackLevel and level, record it with EnergyFeedbackValues, and
 * convert it to a level or a strong flag. Writes send setEnergyFeedback, either synchronously
 * through SettingCoreBridge's retrying send or asynchronously through CoreCommands. Int.MIN_VALUE
 * serves throughout as the marker for a missing or invalid raw value.
 */
package com.fenvevia.qiangu.launcher.setting

import app.launcher.ui.CoreCommands

import android.content.Context
import android.util.Log

import com.fenvevia.qiangu.launcher.ac.AcCoreServiceClient

import org.json.JSONObject

/**
 * 能量反馈 OP 封装。
 */
object EnergyFeedbackRepository {

    private const val TAG = "EnergyFeedbackRepo"

    fun ensureCore(context: Context) {
        SettingCoreBridge.ensureCore(context)
    }

    /** 读取当前档位；失败返回 null。 */
    fun readLevel(context: Context): Int? {
        // Each read makes its own device round trip, so readLevel and readStrong do not share a
        // result.
        val raw = readDeviceRaw(context) ?: return null
        return EnergyFeedbackValues.normalizeRead(raw)
    }

    /** 读取是否强反馈；失败返回 null。 */
    fun readStrong(context: Context): Boolean? {
        val raw = readDeviceRaw(context) ?: return null
        return EnergyFeedbackValues.isStrongDeviceRaw(raw)
    }

    /** 写入档位原始值；成功返回 true。 */
    fun setLevel(context: Context, raw: Int): Boolean {
        return try {
            // Int.MIN_VALUE is the marker parseDeviceRaw uses for no value, so it is refused
            // instead of written.
            if (raw == Int.MIN_VALUE) {
                Log.w(TAG, "set ignored invalid raw=$raw")
                return false
            }
            val params = buildParams(raw)
            val resp = SettingCoreBridge.sendCommand(context, "setEnergyFeedback", params)
            if (!resp.success) {
                Log.w(TAG, "set raw=$raw failed: ${resp.error}")
                return false
            }
            // True means only that the command succeeded; the value is not read back.
            true
        } catch (t: Throwable) {
            Log.w(TAG, "setLevel", t)
            false
        }
    }

    /** 异步写入档位原始值。 */
    fun setLevelAsync(context: Context, raw: Int, onResult: (Any?) -> Any) {
        // The marker value is reported through the callback as false, and no command is sent.
        if (raw == Int.MIN_VALUE) {
            onResult(false)
            return
        }
        CoreCommands.sendCommand(context, "setEnergyFeedback", buildParams(raw), null, onResult)
    }

    /** 异步切换强/标准。 */
    fun setStrongAsync(context: Context, strong: Boolean, onResult: (Any?) -> Any) {
        setLevelAsync(
            context,
            if (strong) EnergyFeedbackValues.sdkStrongForWrite() else EnergyFeedbackValues.sdkStandardForWrite(),
            onResult,
        )
    }

    private fun buildParams(raw: Int): JSONObject {
        // The same raw value goes under three keys, and the on flag is derived from that raw
        // value.
        return JSONObject()
            .put("value", raw)
            .put("level", raw)
            .put("energyFeedbackLevel", raw)
            .put("on", EnergyFeedbackValues.isStrongFromWriteValue(raw))
    }

    private fun readDeviceRaw(context: Context): Int? {
        return try {
            SettingCoreBridge.ensureCore(context)
            val client = AcCoreServiceClient.getInstance()
            // If the client still reports no connection after ensureCore, the read gives up with
            // null instead of waiting.
            if (!client.isConnected) return null
            val resp = client.sendCommand("getEnergyFeedback", null, 3000)
            val data = resp.data
            if (resp.success && data != null) {
                parseDeviceRaw(data)
            } else {
                Log.w(TAG, "read failed: ${resp.error}")
                null
            }
        } catch (t: Throwable) {
            Log.w(TAG, "readDeviceRaw", t)
            null
        }
    }

    private fun parseDeviceRaw(data: JSONObject): Int? {
        val raw = when {
            // Keys are checked in order, so {"value":1,"level":2} yields 1. A present key with
            // non-numeric content gives the marker and then null; the next key is not tried.
            data.has("value") -> data.optInt("value", Int.MIN_VALUE)
            data.has("energyFeedbackLevel") ->
                data.optInt("energyFeedbackLevel", Int.MIN_VALUE)
            data.has("level") -> data.optInt("level", Int.MIN_VALUE)
            else -> Int.MIN_VALUE
        }
        if (raw == Int.MIN_VALUE) return null
        // Only valid raw values reach noteDeviceRaw.
        EnergyFeedbackValues.noteDeviceRaw(raw)
        return raw
    }
}
