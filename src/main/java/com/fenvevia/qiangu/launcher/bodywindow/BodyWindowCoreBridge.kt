/*
 * Thin internal wrapper that forwards body-window commands and optional JSON payloads to
 * CoreCommandBridge.sendCommandWithRetry and returns its response unchanged.
 */
package com.fenvevia.qiangu.launcher.bodywindow

import android.content.Context

import com.fenvevia.qiangu.launcher.ac.AcCoreServiceClient
import com.fenvevia.qiangu.launcher.ac.CoreCommandBridge

import org.json.JSONObject

internal object BodyWindowCoreBridge {
    fun sendCommand(
        context: Context,
        command: String,
        payload: JSONObject? = null,
    ): AcCoreServiceClient.Response {
        return CoreCommandBridge.sendCommandWithRetry(context, command, payload)
    }
}
