/*
 * Internal wrapper for the rentadex package. readAutoVin sends getAutoVIN through
 * CoreCommandBridge.readCommand, and sendCommand passes any command and optional payload to
 * CoreCommandBridge.sendCommandWithRetry, returning responses unchanged.
 */
package com.fenvevia.qiangu.launcher.rentadex

import android.content.Context

import com.fenvevia.qiangu.launcher.ac.AcCoreServiceClient
import com.fenvevia.qiangu.launcher.ac.CoreCommandBridge

import org.json.JSONObject

internal object RentaDexCoreBridge {
    fun readAutoVin(context: Context): AcCoreServiceClient.Response {
        return CoreCommandBridge.readCommand(context, "getAutoVIN")
    }

    fun sendCommand(
        context: Context,
        command: String,
        payload: JSONObject? = null,
    ): AcCoreServiceClient.Response {
        return CoreCommandBridge.sendCommandWithRetry(context, command, payload)
    }
}
