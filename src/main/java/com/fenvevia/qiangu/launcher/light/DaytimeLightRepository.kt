package com.fenvevia.qiangu.launcher.light

import android.content.Context
import android.util.Log

import com.fenvevia.qiangu.launcher.ac.AcCoreServiceClient
import com.fenvevia.qiangu.launcher.ac.CoreCommandBridge

import org.json.JSONObject

/** 日间行车灯 OP 封装（launcher → shell core）。 */
object DaytimeLightRepository {

    private const val TAG = "DaytimeLightRepo"

    fun ensureCore(context: Context) {
        CoreCommandBridge.ensureShellCoreConnected(context)
    }

    /** 失败或状态未知时返回 null。 */
    fun readOn(context: Context): Boolean? {
        return try {
            ensureCore(context)
            val client = AcCoreServiceClient.getInstance()
            if (!client.isConnected) return null
            val resp = client.sendCommand(LightIpc.CMD_GET_DAYTIME_LIGHT, null, 3000L)
            val data = resp.data
            if (!resp.success || data == null || !data.has(LightIpc.KEY_ON)) {
                Log.w(TAG, "read failed: ${resp.error}")
                return null
            }
            data.optBoolean(LightIpc.KEY_ON)
        } catch (t: Throwable) {
            Log.w(TAG, "readOn", t)
            null
        }
    }

    fun setOn(context: Context, on: Boolean): Boolean {
        return try {
            val resp = CoreCommandBridge.sendCommandWithRetry(
                context,
                LightIpc.CMD_SET_DAYTIME_LIGHT,
                JSONObject().put(LightIpc.KEY_ON, on),
            )
            if (!resp.success) {
                Log.w(TAG, "set on=$on failed: ${resp.error}")
                return false
            }
            true
        } catch (t: Throwable) {
            Log.w(TAG, "setOn", t)
            false
        }
    }
}
