/*
 * Turns each climate-control setting into a named command with a small JSON payload and sends it
 * asynchronously through an AcCoreServiceClient. Every public writer goes through sendAsync, which
 * refuses to send when the client is disconnected, records the sent command and its outcome in
 * AcDesktopDebugLog, and then passes the result on to the caller's callback. The failLabel
 * argument only tags warning logs. The passenger temperature writer differs from
 * writeSetTemperature only in its type field (2 versus 1).
 */
package com.fenvevia.qiangu.launcher.ac.nav

import android.util.Log

import com.fenvevia.qiangu.launcher.ac.AcCoreServiceClient
import com.fenvevia.qiangu.launcher.ac.AcCoreServiceClient.CommandCallback

import org.json.JSONObject

internal object NavBarAcWrite {

  private const val TAG = "NavBarAcWrite"

  private fun sendAsync(
    client: AcCoreServiceClient,
    command: String,
    payload: JSONObject?,
    failLabel: String,
    callback: CommandCallback,
  ) {
    // When the client is disconnected, nothing is sent: the debug log records a failed write and
    // the caller's onError runs at once on the calling thread.
    if (!client.isConnected) {
      AcDesktopDebugLog.onWriteResult(command, false, "Core 未连接")
      callback.onError("Core 未连接")
      return
    }
    // The attempt is logged before dispatch, so it appears even if no reply ever arrives.
    AcDesktopDebugLog.onWriteSent(command, payload)
    // The wrapper logs the outcome first and then forwards the same data or error to the caller's
    // callback.
    client.sendCommandAsync(command, payload, object : CommandCallback {
      override fun onSuccess(data: JSONObject) {
        AcDesktopDebugLog.onWriteResult(command, true, null)
        callback.onSuccess(data)
      }

      override fun onError(error: String) {
        // failLabel only prefixes this warning and is never sent to Core.
        Log.w(TAG, "$failLabel: $error")
        AcDesktopDebugLog.onWriteResult(command, false, error)
        callback.onError(error)
      }
    })
  }

  fun writeSetCompressorMode(client: AcCoreServiceClient, mode: Int, callback: CommandCallback) {
    sendAsync(
      client,
      "setAcCompressorMode",
      JSONObject().put("mode", mode),
      "setAcCompressorMode",
      callback,
    )
  }

  fun writeSetControlMode(client: AcCoreServiceClient, mode: Int, callback: CommandCallback) {
    sendAsync(
      client,
      "setAcControlMode",
      JSONObject().put("mode", mode),
      "setAcControlMode",
      callback,
    )
  }

  fun writeSetCycleMode(client: AcCoreServiceClient, mode: Int, callback: CommandCallback) {
    sendAsync(
      client,
      "setAcCycleMode",
      JSONObject().put("mode", mode),
      "setAcCycleMode",
      callback,
    )
  }

  /**
   * Area 2 selects setAcRearDefrostState, and any other area, such as 1, selects
   * setAcDefrostState. Both send area and state, and the chosen command also serves as the failure
   * label.
   */
  fun writeSetDefrostState(client: AcCoreServiceClient, area: Int, state: Int, callback: CommandCallback) {
    // 区域 2 走后除霜命令
    val command = if (area == 2) {
      "setAcRearDefrostState"
    } else {
      "setAcDefrostState"
    }
    sendAsync(
      client,
      command,
      JSONObject().put("area", area).put("state", state),
      command,
      callback,
    )
  }

  fun writeSetTemperatureControlMode(client: AcCoreServiceClient, mode: Int, callback: CommandCallback) {
    sendAsync(
      client,
      "setAcTemperatureControlMode",
      JSONObject().put("mode", mode),
      "setAcTemperatureControlMode",
      callback,
    )
  }

  /**
   * The debug log records setAcTemperature, while a failure warning is tagged
   * setAcPassengerTemperature.
   */
  fun writeSetPassengerTemperature(client: AcCoreServiceClient, temp: Int, callback: CommandCallback) {
    sendAsync(
      client,
      "setAcTemperature",
      JSONObject().put("type", 2).put("temp", temp),
      "setAcPassengerTemperature",
      callback,
    )
  }

  fun writeSetTemperature(client: AcCoreServiceClient, temp: Int, callback: CommandCallback) {
    sendAsync(
      client,
      "setAcTemperature",
      JSONObject().put("type", 1).put("temp", temp),
      "setAcTemperature",
      callback,
    )
  }

  fun writeSetVentilationState(client: AcCoreServiceClient, state: Int, callback: CommandCallback) {
    sendAsync(
      client,
      "setAcVentilationState",
      JSONObject().put("state", state),
      "setAcVentilationState",
      callback,
    )
  }

  fun writeSetWindLevel(client: AcCoreServiceClient, level: Int, callback: CommandCallback) {
    sendAsync(
      client,
      "setAcWindLevel",
      JSONObject().put("level", level),
      "setAcWindLevel",
      callback,
    )
  }

  /**
   * Start and stop send a null payload, so only the command name reaches Core.
   */
  fun writeStartAc(client: AcCoreServiceClient, callback: CommandCallback) {
    sendAsync(client, "startAc", null, "startAc", callback)
  }

  fun writeStopAc(client: AcCoreServiceClient, callback: CommandCallback) {
    sendAsync(client, "stopAc", null, "stopAc", callback)
  }
}
