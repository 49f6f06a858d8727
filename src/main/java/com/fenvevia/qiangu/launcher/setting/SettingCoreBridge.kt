/*
 * Gives the setting repositories one entry point for making sure the shell core is connected and
 * for sending commands. sendCommand uses CoreCommandBridge's retrying send and returns the service
 * Response unchanged.
 */
package com.fenvevia.qiangu.launcher.setting

import android.content.Context

import com.fenvevia.qiangu.launcher.ac.AcCoreServiceClient
import com.fenvevia.qiangu.launcher.ac.CoreCommandBridge

import org.json.JSONObject

/**
 * 设置读写 OP 的统一入口。
 * 直接委托给 CoreCommandBridge。
 */
object SettingCoreBridge {

    fun ensureCore(context: Context) {
        CoreCommandBridge.ensureShellCoreConnected(context)
    }

    fun sendCommand(context: Context, command: String, params: JSONObject?): AcCoreServiceClient.Response =
        CoreCommandBridge.sendCommandWithRetry(context, command, params)
}
