/*
 * Reads and writes one on/off light switch in the shell core over the client command channel. A
 * read first makes sure the core is connected, then sends the get command with a 3-second timeout;
 * a failure, a missing on key, an untrusted state or an exception becomes null. A write goes
 * through the bridge's retrying send and reports only success as a boolean. Subclasses supply the
 * log tag and command names.
 */
package com.fenvevia.qiangu.launcher.light

import android.content.Context
import android.util.Log

import com.fenvevia.qiangu.launcher.ac.AcCoreServiceClient
import com.fenvevia.qiangu.launcher.ac.CoreCommandBridge

import org.json.JSONObject

/**
 * 一路灯光开关的 OP 封装（launcher → shell core）：[getCommand] 读、[setCommand] 写。
 * [requireTrusted] 为 true 时，核心未标记可信的状态按未知（null）处理。
 */
open class LightSwitchRepository(
    private val tag: String,
    private val getCommand: String,
    private val setCommand: String,
    private val requireTrusted: Boolean,
) {

    fun ensureCore(context: Context) {
        CoreCommandBridge.ensureShellCoreConnected(context)
    }

    /** 失败或状态未知时返回 null。 */
    fun readOn(context: Context): Boolean? {
        return try {
            ensureCore(context)
            val client = AcCoreServiceClient.getInstance()
            if (!client.isConnected) return null
            val resp = client.sendCommand(getCommand, null, 3000L)
            val data = resp.data
            // Without requireTrusted, a missing on key counts as a failed read and is logged; with
            // it, the next line checks the key and returns null without logging.
            if (!resp.success || data == null || (!requireTrusted && !data.has(LightIpc.KEY_ON))) {
                Log.w(tag, "read failed: ${resp.error}")
                return null
            }
            if (requireTrusted && (!data.optBoolean(LightIpc.KEY_TRUSTED, false) || !data.has(LightIpc.KEY_ON))) return null
            data.optBoolean(LightIpc.KEY_ON)
        } catch (t: Throwable) {
            Log.w(tag, "readOn", t)
            null
        }
    }

    fun setOn(context: Context, on: Boolean): Boolean {
        return try {
            val resp = CoreCommandBridge.sendCommandWithRetry(
                context,
                setCommand,
                JSONObject().put(LightIpc.KEY_ON, on),
            )
            if (!resp.success) {
                Log.w(tag, "set on=$on failed: ${resp.error}")
                return false
            }
            true
        } catch (t: Throwable) {
            Log.w(tag, "setOn", t)
            false
        }
    }
}
