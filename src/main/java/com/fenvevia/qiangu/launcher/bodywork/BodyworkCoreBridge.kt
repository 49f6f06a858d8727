/*
 * Passes body commands to the core service: the VIN read goes through
 * CoreCommandBridge.readCommand, and any other command goes through sendCommandWithRetry, with the
 * Response returned as is.
 */
package com.fenvevia.qiangu.launcher.bodywork

import android.content.Context

import com.fenvevia.qiangu.launcher.ac.AcCoreServiceClient
import com.fenvevia.qiangu.launcher.ac.CoreCommandBridge

import org.json.JSONObject

/**
 * 车身命令桥接，经 [CoreCommandBridge] 与 [AcCoreServiceClient] 通信。
 */
object BodyworkCoreBridge {

    fun readAutoVin(context: Context): AcCoreServiceClient.Response =
        CoreCommandBridge.readCommand(context, "getAutoVIN")

    fun sendCommand(
        context: Context,
        command: String,
        params: JSONObject? = null,
    ): AcCoreServiceClient.Response =
        CoreCommandBridge.sendCommandWithRetry(context, command, params)
}
